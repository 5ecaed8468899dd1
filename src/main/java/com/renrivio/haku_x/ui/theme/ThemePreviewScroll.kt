/*
 * Converts linearly between a scroll offset and an item index, in both directions.
 */
package com.renrivio.haku_x.ui.theme

import kotlin.math.roundToInt

object ThemePreviewScroll {
    /**
     * Offset 50 of 100 with 5 items gives 0.5 × 4 = 2.
     */
    fun index(offset: Int, maximum: Int, count: Int): Int? =
        if (count <= 0 || maximum <= 0 || maximum == Int.MAX_VALUE) null
        else (offset.coerceIn(0, maximum).toDouble() / maximum * (count - 1)).roundToInt()

    /**
     * Inverse mapping: index 2 of 5 with maximum 100 gives 50.
     */
    fun offset(index: Int, count: Int, maximum: Int): Int =
        if (count <= 1 || maximum <= 0 || maximum == Int.MAX_VALUE) 0
        else (index.coerceIn(0, count - 1).toDouble() / (count - 1) * maximum).roundToInt()
}
