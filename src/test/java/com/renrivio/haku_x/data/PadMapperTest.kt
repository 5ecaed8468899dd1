/*
 * Feeds synthetic joystick events to PadMapper and checks its output state, out. axes builds a
 * one-pointer MotionEvent from the joystick source with only the given axis values set, so any
 * axis not listed reads as 0.
 */
package com.renrivio.haku_x.data

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PadMapperTest {
	private fun axes(vararg values: Pair<Int, Float>): MotionEvent = MotionEvent.obtain(
		0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()),
		arrayOf(MotionEvent.PointerCoords().apply { for ((a, v) in values) setAxisValue(a, v) }), 0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0,
	)

	@Test
	fun deadzoneCutsTheStickAndTheThresholdGatesAxisDrivenButtons() {
		val m = PadMapper(PadProfile(mapOf(
			XInput.LS_X to listOf(Binding.Axis(MotionEvent.AXIS_X, 1)),
			XInput.DPAD_UP to listOf(Binding.Axis(MotionEvent.AXIS_HAT_Y, -1)),
			XInput.LT to listOf(Binding.Axis(MotionEvent.AXIS_LTRIGGER, 1), Binding.Key(KeyEvent.KEYCODE_BUTTON_L2)),
		), deadzoneL = 0.2f, threshold = 0.6f))
		// 0.15 is inside the 0.2 deadzone; the hat's 0.5 in the bound direction is below the 0.6
		// threshold; the trigger is analog and not gated.
		m.motion(axes(MotionEvent.AXIS_X to 0.15f, MotionEvent.AXIS_HAT_Y to -0.5f, MotionEvent.AXIS_LTRIGGER to 0.5f))
		assertEquals(0, m.out.lx)
		assertFalse(m.out.active(XInput.DPAD_UP))
		// Half of the trigger's 0 to 255 range rounds to 128.
		assertEquals(128, m.out.analog[6])
		// Past the deadzone the rest of the travel spans the whole range: 0.6 is half way.
		m.motion(axes(MotionEvent.AXIS_X to 0.6f, MotionEvent.AXIS_HAT_Y to -0.7f))
		// (0.6 − 0.2) / 0.8 = 0.5, and 0.5 × 32768 = 16384.
		assertEquals(16384, m.out.lx)
		// 0.7 passes the 0.6 threshold.
		assertTrue(m.out.active(XInput.DPAD_UP))
		assertTrue(m.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)))
		// The trigger axis now reads 0, but the bound L2 key holds LT at its full 255.
		assertEquals(255, m.out.analog[6])
		// An unbound key is not consumed.
		assertFalse(m.key(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
	}
}
