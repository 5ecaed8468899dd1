/*
 * Compose effect cleanup that does nothing when disposed.
 */
package com.renrivio.haku_x.advanced

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
