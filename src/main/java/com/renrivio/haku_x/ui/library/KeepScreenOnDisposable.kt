/*
 * When Compose disposes the effect, turns the view's keepScreenOn flag off, whatever its value was
 * before.
 */
package com.renrivio.haku_x.ui.library

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val view: View
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
