package com.renrivio.haku_x.ui.controllers

import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PadMapper
import com.renrivio.haku_x.data.PadProfile
import com.renrivio.haku_x.data.XInput
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
fun ControllerMappingScreen(deviceId: Int, onBack: () -> Unit) {
    val context = LocalContext.current
    val devices = rememberControllers()
    // The controller as it was when the screen opened; its mapping stays editable if it goes.
    val device = remember { InputDevice.getDevice(deviceId)?.takeIf { Controllers.isGameController(it) } }
    val live = devices.any { it.id == deviceId }
    var config by remember { mutableStateOf(Controllers.load(context)) }
    var capture by remember { mutableStateOf<XInput?>(null) }
    var captureKey by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var active by remember { mutableStateOf(emptyList<XInput>()) }
    val profile = device?.let { config.profileFor(it) }
    // The test panel reads the pad through the mapping being edited.
    val tester = remember { profile?.let(::PadMapper) }
    SideEffect { if (profile != null) tester?.profile = profile }

    // A profile is stored under the unit when it has its own, else under its model; null drops it.
    fun store(p: PadProfile?, own: Boolean = device != null && config.hasUnitProfile(device)) {
        val d = device ?: return
        val unit = Controllers.unitKey(d)
        val key = if (own) unit else Controllers.modelKey(d)
        val rest = if (own) config.profiles else config.profiles - unit
        val c = config.copy(profiles = if (p == null) rest - key else rest + (key to p))
        Controllers.save(context, c)
        config = c
    }

    fun bind(x: XInput, b: Binding?) {
        val p = profile ?: return
        store(p.copy(bind = p.bind + (x to listOfNotNull(b))))
        capture = null
        captureKey = null
    }

    // While capturing, every event is consumed and this pad's next key or pushed axis binds the
    // input; otherwise this pad's bound inputs go to the test panel and stay on this screen.
    DisposableEffect(capture) {
        val target = capture
        val listener = { event: InputEvent ->
            val mine = device != null && event.deviceId == deviceId
            if (target == null) {
                val used = mine && tester != null &&
                    (if (event is KeyEvent) tester.key(event) else event is MotionEvent && tester.motion(event))
                if (used) active = XInput.entries.filter { tester.out.active(it) }
                used
            } else {
                if (mine && event is KeyEvent && !event.isCanceled && event.keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                    val source = event.deviceId to event.keyCode
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) captureKey = source
                    // As for the fast-forward key, the release of the key pressed during capture binds it.
                    if (event.action == KeyEvent.ACTION_UP && captureKey == source) bind(target, Binding.Key(event.keyCode))
                }
                if (mine && event is MotionEvent) pushedAxis(device!!, event)?.let { bind(target, it) }
                true
            }
        }
        InputCapture.setListener(listener)
        onDispose { InputCapture.clearListener(listener) }
    }

    BackHandler(capture != null) {
        capture = null
        captureKey = null
    }

    Box(Modifier.fillMaxSize()) {
        SubScreen(
            title = stringResource(R.string.controllers_mapping_title),
            onBack = onBack,
            subtitle = device?.name,
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
                if (device == null || profile == null) EmptyText(stringResource(R.string.controllers_gone))
                else {
                    val own = config.hasUnitProfile(device)
                    SwitchItem(
                        stringResource(R.string.controllers_own),
                        stringResource(R.string.controllers_own_desc),
                        own,
                    ) { on -> store(profile, on) }

                    Section(stringResource(R.string.controllers_test))
                    Hint(
                        when {
                            !live -> stringResource(R.string.controllers_test_off)
                            active.isEmpty() -> stringResource(R.string.controllers_test_idle)
                            else -> active.map { stringResource(labelOf(it)) }.joinToString(" · ")
                        }
                    )

                    Section(stringResource(R.string.controllers_inputs))
                    for (x in XInput.entries) {
                        val bound = profile.bind[x].orEmpty()
                        ListItem(
                            modifier = Modifier.clickable {
                                captureKey = null
                                capture = x
                            },
                            headlineContent = { Text(stringResource(labelOf(x))) },
                            supportingContent = {
                                Text(
                                    if (bound.isEmpty()) stringResource(R.string.controllers_unbound)
                                    else bound.joinToString(", ") { Controllers.label(it) }
                                )
                            },
                        )
                    }

                    Section(stringResource(R.string.controllers_sticks))
                    SliderItem(stringResource(R.string.controllers_deadzone_l), profile.deadzoneL, 0f..0.5f) {
                        store(profile.copy(deadzoneL = it))
                    }
                    SliderItem(stringResource(R.string.controllers_deadzone_r), profile.deadzoneR, 0f..0.5f) {
                        store(profile.copy(deadzoneR = it))
                    }
                    SliderItem(stringResource(R.string.controllers_threshold), profile.threshold, 0.05f..0.95f) {
                        store(profile.copy(threshold = it))
                    }
                    ActionItem(stringResource(R.string.controllers_swap_face), null) {
                        store(profile.swapFaceButtons())
                    }
                    // An own mapping stays own with the defaults; a model mapping is dropped for them.
                    ActionItem(
                        stringResource(R.string.controllers_reset),
                        stringResource(R.string.controllers_reset_desc),
                    ) { store(if (own) Controllers.defaults(device) else null) }
                }
            }
        }

        capture?.let { x ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        capture = null
                        captureKey = null
                    },
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier
                        .padding(24.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {},
                    shape = MaterialTheme.shapes.extraLarge,
                    tonalElevation = 6.dp,
                ) {
                    Column(Modifier.padding(24.dp)) {
                        Text(stringResource(labelOf(x)), style = MaterialTheme.typography.headlineSmall)
                        Text(
                            stringResource(
                                if (x in STICKS) R.string.controllers_capture_stick else R.string.controllers_capture
                            ),
                            modifier = Modifier.padding(vertical = 16.dp),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = {
                                capture = null
                                captureKey = null
                            }) { Text(stringResource(android.R.string.cancel)) }
                            TextButton(onClick = { bind(x, null) }) { Text(stringResource(R.string.controllers_clear)) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SliderItem(title: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // The row follows the finger; the value is stored once the slider is let go.
    var draft by remember(value) { mutableStateOf(value) }
    ListItem(
        headlineContent = { Text("$title · ${(draft * 100).roundToInt()}%") },
        supportingContent = {
            Slider(value = draft, onValueChange = { draft = it }, valueRange = range, onValueChangeFinished = { onChange(draft) })
        },
    )
}

private val STICKS = setOf(XInput.LS_X, XInput.LS_Y, XInput.RS_X, XInput.RS_Y)

// The axis of the pad pushed furthest past half its travel, in the direction it went: push a
// stick right or up to bind its positive side.
private fun pushedAxis(d: InputDevice, e: MotionEvent): Binding.Axis? =
    d.motionRanges.map { it.axis }.distinct()
        .map { it to e.getAxisValue(it) }
        .filter { abs(it.second) >= 0.5f }
        .maxByOrNull { abs(it.second) }
        ?.let { (axis, v) -> Binding.Axis(axis, if (v < 0f) -1 else 1) }

private fun labelOf(x: XInput): Int = when (x) {
    XInput.A -> R.string.xinput_a
    XInput.B -> R.string.xinput_b
    XInput.X -> R.string.xinput_x
    XInput.Y -> R.string.xinput_y
    XInput.BLACK -> R.string.xinput_black
    XInput.WHITE -> R.string.xinput_white
    XInput.START -> R.string.xinput_start
    XInput.BACK -> R.string.xinput_back
    XInput.LTHUMB -> R.string.xinput_lthumb
    XInput.RTHUMB -> R.string.xinput_rthumb
    XInput.DPAD_UP -> R.string.xinput_dpad_up
    XInput.DPAD_DOWN -> R.string.xinput_dpad_down
    XInput.DPAD_LEFT -> R.string.xinput_dpad_left
    XInput.DPAD_RIGHT -> R.string.xinput_dpad_right
    XInput.LT -> R.string.xinput_lt
    XInput.RT -> R.string.xinput_rt
    XInput.LS_X -> R.string.xinput_ls_x
    XInput.LS_Y -> R.string.xinput_ls_y
    XInput.RS_X -> R.string.xinput_rs_x
    XInput.RS_Y -> R.string.xinput_rs_y
}
