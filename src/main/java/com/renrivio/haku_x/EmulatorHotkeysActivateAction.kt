/*
 * Passes each hotkey's EmulatorAction to the activity's activateAction method when the function is
 * invoked.
 */
package com.renrivio.haku_x

import com.renrivio.haku_x.advanced.EmulatorAction

internal class EmulatorHotkeysActivateAction(
    private val activity: NativeCoreActivity,
) : Function1<EmulatorAction, Unit> {
    override fun invoke(action: EmulatorAction) {
        activity.activateAction(action)
    }
}
