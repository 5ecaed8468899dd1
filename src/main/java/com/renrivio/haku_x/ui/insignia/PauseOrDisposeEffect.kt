package com.renrivio.haku_x.ui.insignia

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause-or-dispose result of the wizard's resume/pause effect; it does nothing. */
private class PauseOrDisposeEffect(scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    private val action = scope

    /**
     * The scope is only referenced, never called, so pausing or disposing has no effect.
     */
    override fun runPauseOrOnDisposeEffect() {
        action
    }
}
