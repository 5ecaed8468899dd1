/*
 * Hands a chosen theme and context to AppTheme.select.
 */
package com.renrivio.haku_x.ui.theme

import android.content.Context

class ThemeSelector(
    private val context: Context,
    private val theme: ThemeSpec,
) {
    fun select() {
        AppTheme.select(context, theme)
    }
}
