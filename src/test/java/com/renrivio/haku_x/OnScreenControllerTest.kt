/*
 * Drives OnScreenController with hand-built multi-touch MotionEvents aimed at control centres from
 * OverlayStore's layout, and checks each reported PadOut and the menu count. The view is laid out
 * at 800x480, the same size the layout is loaded for, so the coordinates land on the controls.
 */
package com.renrivio.haku_x

import android.view.MotionEvent
import com.renrivio.haku_x.data.PadOut
import com.renrivio.haku_x.data.XInput
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.OverlayStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnScreenControllerTest {
	@Test
	fun touchesPressButtonsPushSticksAndOpenTheMenu() {
		val app = RuntimeEnvironment.getApplication()
		val ctl = OnScreenController(app).apply { layout(0, 0, 800, 480) }
		val at = OverlayStore.load(app, 800f, 480f)
		var sent: PadOut? = null
		var menus = 0
		ctl.onPadChanged = { sent = it }
		ctl.onMenu = { menus++ }
		val a = at[ControlId.A]
		val stick = at[ControlId.LEFT_STICK]
		val dpad = at[ControlId.DPAD]
		// Pointer ids 0 and 1 stay fixed across events, so the controller can follow each finger
		// from down to up.
		val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i } }
		fun touch(action: Int, vararg xy: Float) = ctl.onTouchEvent(MotionEvent.obtain(0, 0, action, xy.size / 2, props,
			Array(xy.size / 2) { i -> MotionEvent.PointerCoords().apply { x = xy[2 * i]; y = xy[2 * i + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0))

		touch(MotionEvent.ACTION_DOWN, a.cx, a.cy)
		// A second finger on the stick, moved past its rim up and to the right, pushes it fully that way.
		val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
		touch(MotionEvent.ACTION_POINTER_DOWN or second, a.cx, a.cy, stick.cx, stick.cy)
		touch(MotionEvent.ACTION_MOVE, a.cx, a.cy, stick.cx + stick.radius * 2, stick.cy - stick.radius * 2)
		// A 45° push gives equal x and y, and y counts as positive although the finger moved to a
		// smaller screen y.
		assertEquals(255, sent!!.analog[0])
		assertEquals(23170, sent!!.lx)
		assertEquals(23170, sent!!.ly)
		touch(MotionEvent.ACTION_POINTER_UP or second, a.cx, a.cy, 0f, 0f)
		touch(MotionEvent.ACTION_UP, a.cx, a.cy)
		touch(MotionEvent.ACTION_DOWN, dpad.cx - dpad.radius * 0.6f, dpad.cy + dpad.radius * 0.6f)
		assertTrue(sent!!.active(XInput.DPAD_LEFT) && sent!!.active(XInput.DPAD_DOWN) && !sent!!.active(XInput.A) && sent!!.lx == 0)
		touch(MotionEvent.ACTION_UP, 0f, 0f)
		val menu = at[ControlId.MENU]
		touch(MotionEvent.ACTION_DOWN, menu.cx, menu.cy)
		touch(MotionEvent.ACTION_UP, menu.cx, menu.cy)
		assertEquals(1, menus)
	}
}
