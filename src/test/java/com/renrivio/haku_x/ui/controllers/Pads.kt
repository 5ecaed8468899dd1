/*
 * Test helpers for controller screens. CaptureActivity hosts Compose content, and addPad registers
 * a fake gamepad with Robolectric's input manager. key and stick build events for a device id, and
 * press and push send them. Events go through the activity's dispatch methods, so InputCapture
 * gets them before normal view handling. Each sender idles the screen afterwards so the UI has
 * reacted before assertions run.
 */
package com.renrivio.haku_x.ui.controllers

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

/** Hosts a screen as LauncherActivity does: key and motion events reach InputCapture first. */
class CaptureActivity : ComponentActivity() {
	/**
	 * When InputCapture consumes the event (returns true), `||` skips the activity's own handling;
	 * otherwise it falls through.
	 */
	override fun dispatchKeyEvent(event: KeyEvent): Boolean = InputCapture.dispatch(event) || super.dispatchKeyEvent(event)
	override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean = InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)
}

/**
 * Wraps content in HakuXTheme(false) and idles once, so the first composition is done before the
 * test looks.
 */
fun hostCapturing(content: @Composable () -> Unit): Screen<CaptureActivity> =
	Screen.start(CaptureActivity::class.java).apply { activity.setContent { HakuXTheme(false) { content() } } }.idle()

/** A controller with two sticks, connected through Robolectric's input manager. */
fun addPad(id: Int = 7): InputDevice {
	val app = RuntimeEnvironment.getApplication()
	// The descriptor "pad-id" differs per id. Sources cover gamepad and joystick. Four axes (X, Y,
	// Z, RZ) each range from -1 to 1 with flat, fuzz and resolution 0, giving two sticks.
	val pad = InputDeviceBuilder.newBuilder().setId(id).setName("Test Pad").setDescriptor("pad-$id")
		.setVendorId(0x045e).setProductId(0x02ea).setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
		.apply { for (axis in intArrayOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)) addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f) }
		.build()
	// Registered on the shadow input manager so lookups of this device find it.
	shadowOf(app.getSystemService(Context.INPUT_SERVICE) as InputManager).addInputDevice(pad)
	return pad
}

/**
 * Times, repeat count and meta state are 0. Only the device id, action and key code vary, with a
 * gamepad source.
 */
fun key(device: Int, action: Int, code: Int) = KeyEvent(0, 0, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)

/**
 * One pointer whose coords set only the given axis, so every other axis reads 0. The source is
 * joystick.
 */
fun stick(device: Int, axis: Int, value: Float): MotionEvent = MotionEvent.obtain(
	0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()),
	arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(axis, value) }), 0, 0, 1f, 1f, device, 0, InputDevice.SOURCE_JOYSTICK, 0,
)

/** Presses and releases [code] on [device], through the activity as a phone delivers it. */
fun Screen<CaptureActivity>.press(device: Int, code: Int) = apply {
	activity.dispatchKeyEvent(key(device, KeyEvent.ACTION_DOWN, code))
	activity.dispatchKeyEvent(key(device, KeyEvent.ACTION_UP, code))
	// Idles after both down and up, so the screen has handled the whole press before the caller
	// checks.
	idle()
}

/**
 * Sends a single move for one axis. No return to centre follows, so the axis stays at the value.
 */
fun Screen<CaptureActivity>.push(device: Int, axis: Int, value: Float) = apply {
	activity.dispatchGenericMotionEvent(stick(device, axis, value))
	idle()
}

/** Clicks the last node showing [text], the one in a dialog over the screen. */
fun <A : ComponentActivity> Screen<A>.clickLast(text: String) = apply {
	// Matches clickable nodes whose text equals the given text exactly and picks the last in
	// semantics order. With no match, `last` throws.
	nodes().last { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == text } && SemanticsActions.OnClick in n.config }
		.config[SemanticsActions.OnClick].action!!.invoke()
	idle()
}
