/*
 * Checks two settings on ControllersScreen. First, assigning a connected pad to a player slot: it
 * is stored by the pad's unit key and name and shown again on a new screen. Second, capturing the
 * fast-forward key: a key already bound to another emulator action is refused with a toast and the
 * old key kept.
 */
package com.renrivio.haku_x.ui.controllers

import android.view.KeyEvent
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.advanced.EmulatorAction
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PlayerSlot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ControllersScreenTest {
	private val app = RuntimeEnvironment.getApplication()

	@Test
	fun aConnectedPadIsPinnedToPlayerTwoAndStaysThere() {
		val pad = addPad()
		val screen = hostCapturing { ControllersScreen({}, {}) }
		// Before any choice, player 1 shows the default mapping.
		assertTrue(screen.has("Player 1 · Default mapping"))
		// Player 2 starts Off. Picking Test Pad in the dialog assigns it.
		screen.click("Player 2").untilText("Off").clickLast("Test Pad")
		// Slot index 1 is player 2. The slot holds the pad's unit key and name.
		assertEquals(PlayerSlot("device", Controllers.unitKey(pad), "Test Pad"), Controllers.load(app).slots[1])
		// A new screen reads the stored slot, so the pad stays on player 2.
		val again = hostCapturing { ControllersScreen({}, {}) }
		assertTrue(again.texts().toString(), again.has("Player 2 · Default mapping"))
	}

	@Test
	fun fastForwardTakesAPressedKeyButNotOneBoundElsewhere() {
		// Quick save takes F5 before the screen opens.
		AdvancedStore(app).bind(EmulatorAction.QUICK_SAVE, KeyEvent.KEYCODE_F5)
		val screen = hostCapturing { ControllersScreen({}, {}) }
		// F5 is refused, and the key stays F9, its value before any change.
		screen.click("Fast-forward key").untilText("Press the key").press(1, KeyEvent.KEYCODE_F5)
		assertTrue(ShadowToast.getTextOfLatestToast().contains("another emulator action"))
		assertEquals(KeyEvent.KEYCODE_F9, Controllers.load(app).fastForwardKey)
		// A free key, F6, is accepted and stored.
		screen.click("Fast-forward key").untilText("Press the key").press(1, KeyEvent.KEYCODE_F6)
		assertEquals(KeyEvent.KEYCODE_F6, Controllers.load(app).fastForwardKey)
	}
}
