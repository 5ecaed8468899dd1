/*
 * Turns key events into emulator actions, tracking presses per device and key so that each press
 * fires once. In hold mode, fast-forward turns on when the first holding key goes down and off
 * when the last one is released.
 */
package com.renrivio.haku_x.advanced

import android.view.KeyEvent

/** Maps key events to emulator actions; fast-forward can optionally be held instead of triggered. */
class EmulatorHotkeys(
    private val activate: (EmulatorAction) -> Unit,
    private val hold: (Boolean) -> Unit,
) {
    var holdFastForward: Boolean = false

    var bindings: Map<EmulatorAction, Int> = emptyMap()

    /**
     * Keys that are currently down; a press already in this set is a repeat and is ignored.
     */
    private val down = HashSet<Pair<Int, Int>>()
    private val held = HashSet<Pair<Int, Int>>()

    fun handle(
        keyCode: Int,
        deviceId: Int,
        action: Int,
        repeatCount: Int,
        canceled: Boolean,
        enabled: Boolean,
    ): Boolean {
        // Unbound keys return false. Bound keys are consumed even when disabled or canceled.
        val emulatorAction = bindings.entries.firstOrNull { it.value == keyCode }?.key
            ?: return false
        val event = deviceId to keyCode
        when (action) {
            KeyEvent.ACTION_DOWN -> if (down.add(event) && repeatCount == 0 && !canceled && enabled) {
                if (emulatorAction == EmulatorAction.FAST_FORWARD && holdFastForward) {
                    if (held.isEmpty()) hold(true)
                    held += event
                } else {
                    activate(emulatorAction)
                }
            }
            KeyEvent.ACTION_UP -> {
                down -= event
                if (held.remove(event) && held.isEmpty()) hold(false)
            }
        }
        return true
    }

    fun reset() {
        // Turns fast-forward off only if it was on, then forgets all pressed keys.
        if (held.isNotEmpty()) hold(false)
        held.clear()
        down.clear()
    }
}
