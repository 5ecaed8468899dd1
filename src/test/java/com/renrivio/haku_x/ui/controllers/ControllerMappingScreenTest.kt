/*
 * Drives ControllerMappingScreen with a fake pad and checks the bindings it stores in Controllers.
 * It then replays input through PadInput to see how those bindings move the pad. Each capture
 * clicks a target, waits for the prompt and sends the event through CaptureActivity, so
 * InputCapture sees it first.
 */
package com.renrivio.haku_x.ui.controllers

import android.view.KeyEvent
import android.view.MotionEvent
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PadInput
import com.renrivio.haku_x.data.XInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControllerMappingScreenTest {
	private val app = RuntimeEnvironment.getApplication()

	// Player 1's pad after the pad's X button and its right stick pushed left.
	private fun session() = PadInput(Controllers.load(app)).apply {
		// Runs before the events below, which come from device 7, the id addPad gives the pad.
		devices()
		// The inner key builds the KeyEvent (Pads.kt helper). The outer key is PadInput's, and
		// this asserts it returns 0 for the X press.
		assertEquals(0, key(key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)))
		// Pushes RZ to -0.8, the axis the test binds to left stick X.
		motion(stick(7, MotionEvent.AXIS_RZ, -0.8f))
	}.pad(0)!!

	@Test
	fun capturedKeysAndAxesDriveThePad() {
		// Pad id 7. The screen is hosted so its key and motion events reach InputCapture first.
		val pad = addPad()
		val screen = hostCapturing { ControllerMappingScreen(pad.id) {} }
		// Captures the pad's X button as the binding for A.
		screen.click("A").untilText("Press a button").press(pad.id, KeyEvent.KEYCODE_BUTTON_X)
		// The -0.8 push on RZ is stored as Axis(RZ, -1), as asserted below.
		screen.click("Left stick X").untilText("Move the stick").push(pad.id, MotionEvent.AXIS_RZ, -0.8f)
		val profile = Controllers.load(app).profileFor(pad)
		assertEquals(listOf(Binding.Key(KeyEvent.KEYCODE_BUTTON_X)), profile.bind[XInput.A])
		assertEquals(listOf(Binding.Axis(MotionEvent.AXIS_RZ, -1)), profile.bind[XInput.LS_X])
		// Direction -1 turns the -0.8 push into a positive stick value, read back as 26214 on lx.
		session().let { assertTrue(it.active(XInput.A)); assertEquals(26214, it.lx) }

		// Clear in the capture dialog leaves Y with an empty list, not its default.
		screen.click("Y").untilText("Press a button").clickLast("Clear")
		assertEquals(emptyList<Binding>(), Controllers.load(app).profileFor(pad).bind[XInput.Y])
		// Reset mapping stores Controllers.defaults for this pad.
		screen.click("Reset mapping")
		assertEquals(Controllers.defaults(pad), Controllers.load(app).profileFor(pad))
		// With the defaults, the pad's X button drives X, not A, and RZ no longer moves lx, so lx
		// is 0.
		session().let { assertTrue(it.active(XInput.X) && !it.active(XInput.A)); assertEquals(0, it.lx) }
	}
}
