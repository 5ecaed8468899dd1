/*
 * Drives ControlsEditorScreen with touch events on its OnScreenController and clicks on its
 * TextViews, then reads overlay_layout.json to see what Done saved. It checks that a drag and a
 * size step are saved, and that Cancel goes back to the last saved size. It also checks that
 * Reset, then Done, saves the starting position and radius.
 */
package com.renrivio.haku_x.ui.controls

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.OverlayStore
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ControlsEditorScreenTest {
	private val app = RuntimeEnvironment.getApplication()

	/**
	 * Walks the view tree depth first, each view before its children, so the controller and text
	 * buttons can be found by type.
	 */
	private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

	@Test
	fun movesResizesSavesCancelsAndResets() {
		var closed = 0
		val screen = Screen.host { HakuXTheme(false) { ControlsEditorScreen { closed++ } } }
		val all = { views(screen.activity.window.decorView) }
		// `single` requires exactly one OnScreenController on screen.
		val ctl = all().filterIsInstance<OnScreenController>().single()
		val (w, h) = ctl.width.toFloat() to ctl.height.toFloat()
		// Control A's centre and radius at the start, for this view size. The expected numbers
		// below are derived from them.
		val a = OverlayStore.load(app, w, h)[ControlId.A]
		val (x, y) = a.cx to a.cy
		// A drag is down at `from`, then move and up at `from + dx`, all at A's centre height.
		fun drag(from: Float, dx: Float) = listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx, MotionEvent.ACTION_UP to dx)
			.forEach { (action, d) -> ctl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, from + d, y, 0)) }
		fun tap(text: String) { all().filterIsInstance<TextView>().first { it.text == text }.performClick(); screen.idle() }
		fun shows(text: String) = all().any { it is TextView && it.text == text }
		// Saved values are relative: x is a fraction of the view width, r a fraction of its
		// height.
		fun saved() = JSONObject(File(app.filesDir, "overlay_layout.json").readText()).getJSONObject("controls").getJSONObject("A")

		drag(x, -40f)
		// "+" grows the radius by 10%, so the saved r is radius × 1.1 / h.
		tap("+")
		tap("Done")
		assertEquals(1, closed)
		// Dragged 40 px left, so x = (cx − 40) / w.
		assertEquals((x - 40) / w, saved().getDouble("x").toFloat(), 1e-4f)
		assertEquals(a.radius * 1.1f / h, saved().getDouble("r").toFloat(), 1e-4f)

		drag(x - 40, -10f)
		tap("+")
		// A second "+" builds on the saved 110%: 1.1 × 1.1 = 1.21, shown as 121%.
		assertEquals(true, shows("121%"))
		tap("Cancel")
		// Cancel returns the size to the last saved 110%.
		assertEquals(true, shows("110%"))
		tap("Reset")
		// Reset shows 100%. The Done below saves A's starting centre and radius again.
		assertEquals(true, shows("100%"))
		tap("Done")
		assertEquals(x / w, saved().getDouble("x").toFloat(), 1e-4f)
		assertEquals(a.radius / h, saved().getDouble("r").toFloat(), 1e-4f)
	}
}
