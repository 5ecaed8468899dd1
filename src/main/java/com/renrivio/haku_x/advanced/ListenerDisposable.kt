package com.renrivio.haku_x.advanced

import androidx.compose.runtime.DisposableEffectResult
import com.renrivio.haku_x.input.InputCapture

/**
 * Holds the exact listener instance it registered, so dispose can compare by identity.
 */
internal class ListenerDisposable(private val listener: Function1<*, *>) : DisposableEffectResult {
    override fun dispose() {
        // Only clear the listener if no other screen has replaced it in the meantime.
        if (InputCapture.listener === listener) {
            // Left untouched when another listener has since taken over.
            InputCapture.listener = null
        }
    }
}
