/*
 * Wraps a resume-pause effect scope in a result whose pause-or-dispose step does nothing.
 */
package com.renrivio.haku_x.advanced

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class RenderUpdatePauseOrDispose(val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() = Unit
}
