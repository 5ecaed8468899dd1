package com.renrivio.haku_x.ui.controllers

import androidx.compose.runtime.DisposableEffectResult

import com.renrivio.haku_x.input.InputCapture

/** Clears the capture listener when leaving the mapping screen (only if still ours). */
class ControllerMappingDisposable(private val listener: Function1<*, *>) : DisposableEffectResult {
    override fun dispose() {
        // The identity check ensures a listener installed later by another screen is not cleared.
        if (InputCapture.listener === listener) InputCapture.listener = null
    }
}
