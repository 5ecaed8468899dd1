package com.renrivio.haku_x.ui.controllers

import androidx.compose.runtime.DisposableEffectResult

/** No-op disposable for the controllers screen effect. */
class NoOpDisposable : DisposableEffectResult {
    /**
     * Nothing is registered by this effect, so there is nothing to undo.
     */
    override fun dispose() {
    }
}
