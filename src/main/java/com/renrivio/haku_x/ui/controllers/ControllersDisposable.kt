package com.renrivio.haku_x.ui.controllers

import androidx.compose.runtime.DisposableEffectResult

import com.renrivio.haku_x.input.InputCapture

/** Clears the capture listener when leaving the controllers screen (only if still ours). */
class ControllersDisposable(private val listener: Function1<*, *>) : DisposableEffectResult {
    override fun dispose() {
        // The listener is cleared only if it is still this one, so a newer screen's listener
        // survives.
        if (InputCapture.listener === listener) InputCapture.listener = null
    }
}
