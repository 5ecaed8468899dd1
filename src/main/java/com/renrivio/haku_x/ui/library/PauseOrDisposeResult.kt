/*
 * Gives a resume/pause lifecycle effect the result object it must return, so the effect has a
 * callback for pause or dispose.
 */
package com.renrivio.haku_x.ui.library

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Pause hook that does nothing. */
private class PauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Compose calls this when the lifecycle pauses or the effect leaves composition.
     */
    override fun runPauseOrOnDisposeEffect() {
        with(scope) {}
    }
}
