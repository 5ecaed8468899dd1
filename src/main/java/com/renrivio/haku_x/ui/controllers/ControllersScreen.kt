/*
 * Shows the controller settings screen: the fast-forward key, the four player slots and the
 * connected controllers, with every change saved through Controllers.save. rememberControllers
 * keeps the live device list, and each composition passes it to config.assign, which gives the
 * device-to-slot map that both lists read. A separate capture mode turns on a global input
 * listener through InputCapture and a full-screen overlay; both go away when capturing turns
 * false. Slot choices and key choices all go through update, which can refuse a fast-forward key
 * that another emulator action already uses.
 */
package com.renrivio.haku_x.ui.controllers

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.widget.Toast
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PlayerSlot
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen

@Composable
fun rememberControllers(): List<InputDevice> {
    val context = LocalContext.current
    // The list is read once when first composed; later values come only from the listener below,
    // so a device change while the screen is not composed is picked up on the next first
    // composition.
    val devices = remember { mutableStateOf(Controllers.connected()) }
    // The Unit key registers the listener once per composition lifetime; onDispose unregisters it
    // so the system service does not keep a reference to a screen that has left.
    DisposableEffect(Unit) {
        val im = context.getSystemService(Context.INPUT_SERVICE) as InputManager
        // Refreshes the device list whenever a controller is plugged in, removed or changed.
        val listener = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) {
                // Each callback ignores deviceId and rebuilds the whole list, so add, remove and
                // change share one path.
                devices.value = Controllers.connected()
            }

            override fun onInputDeviceRemoved(deviceId: Int) {
                devices.value = Controllers.connected()
            }

            override fun onInputDeviceChanged(deviceId: Int) {
                devices.value = Controllers.connected()
            }
        }
        // With a null handler, the callbacks run on the looper of the thread that registers, here
        // the main thread, so writing Compose state from them is fine.
        im.registerInputDeviceListener(listener, null)
        onDispose { im.unregisterInputDeviceListener(listener) }
    }
    return devices.value
}

@Composable
fun ControllersScreen(
    onBack: () -> Unit,
    onMap: (deviceId: Int) -> Unit,
) {
    val context = LocalContext.current
    var config by remember { mutableStateOf(Controllers.load(context)) }
    val devices = rememberControllers()
    // Index of the player slot whose choice dialog is open, or null when no dialog is shown.
    var picking by remember { mutableStateOf<Int?>(null) }
    var capturing by remember { mutableStateOf(false) }
    // Pair of (deviceId, keyCode) from the last fresh key press during capture; a release counts
    // only if it matches this pair.
    var captureKey by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Central save path: it checks for a key conflict, then persists, then updates the local
    // state, so the screen never shows a config that was not saved.
    fun update(c: Controllers.Config) {
        c.fastForwardKey?.let { key ->
            val previous = config.fastForwardKey
            // The conflict check runs only when a new, different key is set. Slot edits keep the
            // same fastForwardKey, and clearing gives null, so both skip it; setting F9 when F9 is
            // already the key also skips it.
            if (previous == null || key != previous) {
                val conflicts = AdvancedStore(context)
                    .keys()
                    .values
                    .contains(key)
                // On conflict the method returns before save, so neither the stored config nor the
                // shown config changes; callers still close capture mode afterwards.
                if (conflicts) {
                    Toast.makeText(
                        context,
                        "This key belongs to another emulator action. Clear it in Advanced settings first.",
                        Toast.LENGTH_LONG,
                    ).show()
                    return
                }
            }
        }
        Controllers.save(context, c)
        config = c
    }

    // Keyed on capturing, so the effect is torn down and rebuilt on each toggle; the global
    // listener exists only while capture is on.
    DisposableEffect(capturing) {
        if (!capturing) {
            onDispose {}
        } else {
        // While capturing, every input event is consumed; the key is taken when the pressed key is released.
        val listener = { event: InputEvent ->
            var handled = false
            if (capturing) {
                // Cancelled events and KEYCODE_UNKNOWN are skipped but still count as handled
                // below, so they do not reach the rest of the app either.
                if (event is KeyEvent && !event.isCanceled && event.keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                    val source = event.deviceId to event.keyCode
                    // Only the first down of a press counts; auto-repeat downs (repeatCount > 0)
                    // are ignored. Example: holding button A on device 7 records (7,
                    // KEYCODE_BUTTON_A) once.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        captureKey = source
                    }
                    // Matching on device and key means a release from another pad, or of a key
                    // held before capture began, does not commit. That works because entering
                    // capture resets captureKey to null.
                    if (event.action == KeyEvent.ACTION_UP && captureKey == source) {
                        update(config.copy(fastForwardKey = event.keyCode))
                        captureKey = null
                        capturing = false
                    }
                }
                // Every event is consumed while capturing, including motion events, so stray input
                // does not act on the screen behind the overlay.
                handled = true
            }

            handled
        }
        InputCapture.setListener(listener)
        // The same listener instance is passed to clearListener.
        onDispose { InputCapture.clearListener(listener) }
        }
    }

    // Enabled only while capturing, so Back leaves capture mode instead of the screen; otherwise
    // onBack from SubScreen handles it.
    BackHandler(capturing) {
        capturing = false
        captureKey = null
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SubScreen(
            title = stringResource(R.string.controllers_title),
            onBack = onBack,
        ) { pad ->
            Column(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ListItem(
                    modifier = Modifier.clickable {
                        // The captureKey reset comes before capture turns on, so a release left
                        // over from an earlier attempt cannot match.
                        captureKey = null
                        capturing = true
                    },
                    headlineContent = { Text(stringResource(R.string.fast_forward_key)) },
                    supportingContent = {
                        val key = config.fastForwardKey?.let { Controllers.label(Binding.Key(it)) }
                            ?: stringResource(R.string.controllers_unbound)
                        Text("$key · ${stringResource(R.string.fast_forward_key_desc)}")
                    },
                )
                Hint(stringResource(R.string.controllers_desc))

                // Recomputed on every recomposition from the current config and devices, so
                // plugging in a pad updates the player summaries right away.
                val assignment = config.assign(devices)
                val byId = devices.associateBy { it.id }

                Section(stringResource(R.string.controllers_players))
                // Reads indices 0 to 3 of config.slots; this loop expects the config to hold at
                // least four slots.
                for (slot in 0 until 4) {
                    val s = config.slots[slot]
                    // Reverse lookup on the deviceId-to-slot map; if no device is mapped to this
                    // slot, assigned is null.
                    val assigned = assignment.entries.firstOrNull { it.value == slot }?.key
                    val name = assigned?.let { byId[it]?.name }
                    // Any mode other than "off" or "device" is shown as automatic. A device slot
                    // whose pad is absent shows the stored s.name, not the live device name.
                    val summary = when (s.mode) {
                        "off" -> stringResource(R.string.controllers_off)
                        "device" ->
                            if (name == null) stringResource(
                                R.string.controllers_not_connected,
                                s.name,
                            ) else name
                        else -> name?.let { stringResource(R.string.controllers_auto_is, it) }
                            ?: stringResource(R.string.controllers_auto)
                    }
                    ListItem(
                        modifier = Modifier.clickable { picking = slot },
                        headlineContent = {
                            Text(stringResource(R.string.controllers_player, slot + 1))
                        },
                        supportingContent = { Text(summary) },
                    )
                }

                Section(stringResource(R.string.controllers_connected))
                if (devices.isEmpty()) {
                    EmptyText(stringResource(R.string.controllers_none))
                }
                for (device in devices) {
                    val slot = assignment[device.id]
                    // Precedence: a per-unit profile wins over a per-model profile keyed by
                    // Controllers.modelKey; otherwise the default mapping is reported.
                    val mapping = when {
                        config.hasUnitProfile(device) ->
                            stringResource(R.string.controllers_map_unit)
                        config.profiles.containsKey(Controllers.modelKey(device)) ->
                            stringResource(R.string.controllers_map_model)
                        else ->
                            stringResource(R.string.controllers_map_default)
                    }
                    // Slot indices are zero-based, so slot 0 is shown as Player 1.
                    val playing = slot?.let {
                        stringResource(R.string.controllers_player, it + 1)
                    } ?: stringResource(R.string.controllers_not_playing)
                    ListItem(
                        modifier = Modifier.clickable { onMap(device.id) },
                        headlineContent = { Text(device.name ?: "?") },
                        supportingContent = { Text("$playing · $mapping") },
                    )
                }
            }
        }

        if (capturing) {
            // Semi-transparent scrim over the whole screen; tapping it cancels capture, and
            // indication = null removes the ripple.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        capturing = false
                        captureKey = null
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The empty clickable takes taps on the card so they do not fall through to the
                // scrim and cancel capture.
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
                    Column(
                        modifier = Modifier.padding(24.dp),
                    ) {
                        Text(
                            stringResource(R.string.fast_forward_capture),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Text(
                            stringResource(R.string.fast_forward_capture_desc),
                            modifier = Modifier.padding(vertical = 16.dp),
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(
                                onClick = {
                                    capturing = false
                                    captureKey = null
                                },
                            ) { Text(stringResource(android.R.string.cancel)) }
                            // Clearing saves a null key; update skips the conflict check for null.
                            TextButton(
                                onClick = {
                                    update(config.copy(fastForwardKey = null))
                                    capturing = false
                                    captureKey = null
                                },
                            ) { Text(stringResource(R.string.controllers_clear)) }
                            // Sets KEYCODE_F9 through update, so the conflict check still applies
                            // and can refuse this choice too.
                            TextButton(
                                onClick = {
                                    update(config.copy(fastForwardKey = KeyEvent.KEYCODE_F9))
                                    capturing = false
                                    captureKey = null
                                },
                            ) { Text(stringResource(R.string.fast_forward_restore)) }
                        }
                    }
                }
            }
        }
    }

    picking?.let { slot ->
        val options = buildList {
            // Auto is always first, and options[0] below is the fallback selection.
            add(PlayerSlot() to stringResource(R.string.controllers_auto))
            for (d in devices) {
                add(PlayerSlot("device", Controllers.unitKey(d), d.name ?: "") to (d.name ?: "?"))
            }
            val cur = config.slots[slot]
            // `none` runs on the list being built; the saved device is added as a "not connected"
            // entry only when no live device has the same key, so the current choice stays visible
            // and selectable.
            if (cur.mode == "device" && none { it.first.key == cur.key }) {
                add(cur to stringResource(R.string.controllers_not_connected, cur.name))
            }
            // Only slots after the first offer "off"; Player 1 can be automatic or a device but
            // never switched off.
            if (slot > 0) add(
                PlayerSlot("off") to stringResource(R.string.controllers_off),
            )
        }
        // Selection matches by PlayerSlot equality; a stored slot that is in no option falls back
        // to Auto.
        ChoiceDialog(
            title = stringResource(R.string.controllers_player, slot + 1),
            options = options,
            selected = config.slots[slot].let { cur ->
                options.find { it.first == cur }?.first ?: options[0].first
            },
            onSelect = { choice ->
                val slots = config.slots.mapIndexed { index, current ->
                    when {
                        // Example: Player 1 holds device key K and Player 2 picks K. Player 2 gets
                        // the choice and Player 1 is reset to PlayerSlot(), the automatic default.
                        index == slot -> choice
                        // A physical controller can occupy only one slot.
                        choice.mode == "device" &&
                            current.mode == "device" &&
                            current.key == choice.key -> PlayerSlot()
                        else -> current
                    }
                }
                update(config.copy(slots = slots))
                picking = null
            },
            onDismiss = { picking = null },
        )
    }
}
