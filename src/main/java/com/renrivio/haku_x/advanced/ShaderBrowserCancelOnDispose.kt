package com.renrivio.haku_x.advanced

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The shader browser disposable effect's `onDispose { cancel.set(true) }`: flags running
 * work as cancelled when the screen leaves the composition.
 */
private class ShaderBrowserCancelOnDispose(private val cancel: AtomicBoolean) : DisposableEffectResult {
    /**
     * Only raises the flag, and work checks it at its next poll.
     */
    override fun dispose() = cancel.set(true)
}
