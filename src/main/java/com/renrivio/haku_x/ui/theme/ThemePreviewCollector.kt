/*
 * Collects scroll positions and turns each into a live theme preview through AppTheme.preview.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class ThemePreviewCollector(
    private val menuScroll: ScrollState,
    private val choices: List<ThemeSpec>,
    private val focusedTheme: MutableState<ThemeSpec?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val index = ThemePreviewScroll.index(value, menuScroll.maxValue, choices.size)
        // A null index skips the preview entirely.
        if (index != null) {
            val theme = focusedTheme.value
            // A focused theme overrides the scrolled one, so the index only matters while focus is
            // null.
            AppTheme.preview(theme ?: choices[index])
        }
    }
}
