/*
 * Checks InputCapture's single listener slot. Dispatch returns what the current listener returns,
 * and false when none is set. Clearing with a listener that is no longer current leaves the newer
 * one in place.
 */
package com.renrivio.haku_x.input

import android.view.InputEvent
import android.view.KeyEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputCaptureTest {
    @Test
    fun clearListenerLeavesANewerScreensListener() {
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        val mine: (InputEvent) -> Boolean = { true }
        val newer: (InputEvent) -> Boolean = { true }
        InputCapture.setListener(mine)
        assertTrue(InputCapture.dispatch(key))
        InputCapture.setListener(newer)
        // `mine` was replaced by `newer`, so this clear must not remove `newer`. The slot is
        // matched against the listener passed in.
        InputCapture.clearListener(mine)
        assertSame(newer, InputCapture.listener)
        InputCapture.clearListener(newer)
        assertFalse(InputCapture.dispatch(key))
    }
}
