/*
 * Clears any theme preview when the owning Compose effect is disposed.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.runtime.DisposableEffectResult

class ThemePreviewReset : DisposableEffectResult {
    override fun dispose() { AppTheme.preview(null) }
}
