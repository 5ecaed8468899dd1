/*
 * Returns true for any index except Int.MAX_VALUE.
 */
package com.renrivio.haku_x.ui.theme

class IndexNotMax {
    suspend operator fun invoke(index: Int): Boolean {
        return index != Int.MAX_VALUE
    }
}
