/*
 * Builds the settings screen for a per-game or global startup profile, emulator-action hotkeys,
 * the online-play policy and record export. The screen reads its starting values from
 * AdvancedStore and Controllers once, when it enters composition, and keeps them in remembered
 * state. Each edit writes to storage first and updates the shown state only if that write
 * succeeds, so a failed save leaves the old value on screen and shows a toast. Key capture works
 * like this: choosing an action sets captureAction, which installs an InputCapture listener and
 * draws an overlay; a matching press and release then calls bind, which ends capture on success.
 * The pool-mode, GPU-quirk and quick-save-slot dialogs each have their own flag and are drawn
 * after the main Box.
 */
package com.renrivio.haku_x.advanced

import android.view.InputEvent
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.SwitchItem
import kotlinx.coroutines.launch

/** Advanced, experimental emulator controls. Startup settings apply at the next game start. */
@Composable
fun AdvancedScreen(game: String?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember has no keys, so the store is built once for this composition and is not rebuilt if
    // game changes.
    val store = remember { AdvancedStore(ctx) }
    var profile by remember { mutableStateOf(store.profile(game)) }
    // owned is always false when game is null, because the global profile has no per-game owner.
    var owned by remember { mutableStateOf(game != null && store.hasProfile(game)) }
    var keys by remember { mutableStateOf(store.keys()) }
    // The fast-forward key is stored in Controllers settings, not in the store's key map. It is
    // held as a MutableState object so bind and the capture listener always read its current value
    // through .value.
    val ffKeyState = remember { mutableStateOf(Controllers.load(ctx).fastForwardKey) }
    var onlinePlay by remember { mutableStateOf(store.onlinePlay) }
    var fastForwardHold by remember { mutableStateOf(store.holdFastForward) }
    var quickSlotIndex by remember { mutableStateOf(store.quickSlot) }
    var poolPickerVisible by remember { mutableStateOf(false) }
    var quirkPicker by remember { mutableStateOf<String?>(null) }
    var slotPicker by remember { mutableStateOf(false) }
    // A non-null value means capture mode is on. It keys the DisposableEffect below and controls
    // whether the overlay is drawn.
    var captureAction by remember { mutableStateOf<EmulatorAction?>(null) }
    // Pairs deviceId with keyCode, so a release binds only when it matches the last fresh press on
    // the same device.
    var candidateKey by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val scope = rememberCoroutineScope()
    var exporting by remember { mutableStateOf(false) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        exporting = true
        // exporting is set true before the coroutine starts and is handed to exportRecords as a
        // setter. The export button stays disabled while it is true.
        scope.launch { exportRecords(ctx, uri) { exporting = it } }
    }

    // On success owned becomes true for any non-null game, since saving writes that game's own
    // profile.
    fun save(updated: AdvancedProfile) {
        runCatching { store.saveProfile(game, updated) }
            .onSuccess { profile = updated; owned = game != null }
            .onFailure { showMessage(ctx, it.message ?: "Could not save") }
    }

    // A key already used by another emulator action is rejected; a null code clears the binding.
    fun bind(action: EmulatorAction, code: Int?) {
        // A null code skips both conflict checks, so clearing a binding always reaches the write
        // below.
        if (code != null) {
            // The fast-forward key is checked on its own because it lives outside the keys map.
            // For example, if F9 is the fast-forward key, binding another action to F9 is rejected
            // here, but binding fast forward to F9 again passes.
            if (action != EmulatorAction.FAST_FORWARD && ffKeyState.value == code) {
                showMessage(ctx, "That key is assigned to another emulator action. Clear it there first.")
                // The early return leaves captureAction set, so the overlay stays open and another
                // key can be pressed.
                return
            }
            // The action's own entry is excluded, so binding an action to the key it already has
            // is allowed.
            if (keys.any { it.key != action && it.value == code }) {
                showMessage(ctx, "That key is assigned to another emulator action. Clear it there first.")
                return
            }
        }
        // If a write throws, captureAction and candidateKey are left unchanged and the overlay
        // stays up.
        runCatching {
            if (action == EmulatorAction.FAST_FORWARD) {
                // Loads the current Controllers settings and copies only fastForwardKey, so the
                // other controller settings are written back unchanged.
                Controllers.save(ctx, Controllers.load(ctx).copy(fastForwardKey = code))
                ffKeyState.value = code
            } else {
                store.bind(action, code)
                // The map is reloaded from the store rather than edited locally, so the list shows
                // exactly what was stored.
                keys = store.keys()
            }
            captureAction = null
            candidateKey = null
        }.onFailure { showMessage(ctx, it.message ?: "Could not save key") }
    }

    // Because the effect is keyed on captureAction, switching actions disposes the old listener
    // before a new one is installed. A null action installs nothing.
    DisposableEffect(captureAction) {
        if (captureAction == null) return@DisposableEffect onDispose { }
        // Consumes every input event while capturing; a key is bound when the pressed key is released.
        val listener: (InputEvent) -> Boolean = { event ->
            if (event is KeyEvent && !event.isCanceled && event.keyCode != 0) {
                val candidate = event.deviceId to event.keyCode
                // Only the first down event counts; auto-repeat from a held key does not replace
                // the candidate. Example: press A then B on device 5, and the candidate becomes
                // (5, B); releasing A then binds nothing, and releasing B binds B.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) candidateKey = candidate
                if (event.action == KeyEvent.ACTION_UP && candidateKey == candidate) {
                    // captureAction is read from state at event time rather than captured when the
                    // effect started.
                    val action = captureAction
                    // Only the key code is passed on; deviceId serves only to match the press with
                    // its release.
                    if (action != null) bind(action, event.keyCode)
                }
            }
            true
        }
        InputCapture.setListener(listener)
        // The same lambda instance is passed, so the listener this effect installed is the one
        // removed.
        onDispose { InputCapture.clearListener(listener) }
    }
    val captureActive = captureAction != null
    // While capturing, Back cancels capture instead of leaving the screen. Otherwise this handler
    // is disabled and Back goes to onBack.
    BackHandler(enabled = captureActive) { captureAction = null; candidateKey = null }

    Box(Modifier.fillMaxSize()) {
        SubScreen("Advanced & experimental", onBack, game ?: "Global profile") { inner ->
            Column(
                modifier = Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Hint("CPU, RAM and driver overrides apply at the next game start. Defaults match official 1.2.0. " +
                    "Larger RAM or different precision does not guarantee higher speed.")
                if (game != null) Hint(if (owned) "This game has its own startup profile." else
                    "This game follows the global startup profile. Editing creates its own profile.")
                ActionItem(
                    if (game == null) "Reset startup profile" else "Use global startup profile",
                    "Hotkeys are kept.",
                    null,
                ) {
                    // Key bindings are not touched. The profile is read back from the store after
                    // the reset rather than built locally.
                    runCatching { store.resetProfile(game); profile = store.profile(game); owned = false }
                        .onFailure { showMessage(ctx, it.message ?: "Could not reset") }
                }
                Section("Online play · global session policy")
                SwitchItem(
                    "Online play protection",
                    "Default on: trainers, cheats, gameplay mods, unreviewed imported patches, memory tools are blocked. Save-state loading and reviewed compatibility fixes remain allowed. " +
                        "Off: offline trainer sessions only; all Xbox networking is forced off. Fully exit and start the game again after changing this setting.",
                    onlinePlay,
                ) { desired ->
                    runCatching { store.onlinePlay = desired }
                        .onSuccess { onlinePlay = desired }
                        .onFailure { showMessage(ctx, it.message ?: "Could not save online protection") }
                }
                Hint("Halo revision 8\u2019s built-in compatibility fix remains available online. Imported patches " +
                    "need an exact-content approval in the release registry; no imported game fixes are approved yet.")
                Hint("This global policy cannot be overridden by a game profile. Saved trainer options are retained; " +
                    "this setting controls whether they can run. NAT/Insignia, LAN and Kai are all unavailable in " +
                    "offline trainer mode.")

                Section("CPU & memory · restart required")
                // Every profile switch goes through save with a copied profile, so a failed write
                // leaves profile unchanged.
                SwitchItem("128 MB Xbox RAM", "Off: retail 64 MB. On: development-kit memory size.",
                    profile.ram128) { save(profile.copy(ram128 = it)) }
                Section("Game compatibility · restart required")
                ListItem(
                    headlineContent = { Text("High kernel pool placement · ${profile.poolMode.label}") },
                    supportingContent = { Text(profile.poolDecision(game, NativeCoreActivity.VERSION).summary) },
                    modifier = Modifier.clickable { poolPickerVisible = true },
                )
                Hint("Auto enables this workaround for Halo CE revision 8 (4D530004.8) on the 1.3.0 core. " +
                    "Other revisions stay off. On forces the layout for this startup profile. Fully exit and " +
                    "start fresh; save states retain their recorded pool layout. This layout change is allowed with online protection.")

                Section("CPU precision · restart required")
                SwitchItem("Full 80-bit x87",
                    "Off: existing reduced-precision implementation. Compare per title.", profile.fullX87) {
                    save(profile.copy(fullX87 = it))
                }
                SwitchItem("Honor x87 precision control",
                    "Default on. Applies to reduced x87; full 80-bit mode supersedes it.",
                    profile.precisionControl) { save(profile.copy(precisionControl = it)) }
                SwitchItem("Arm alternate floating-point optimization",
                    "Default on. Supported CPU features are still detected by FEX.", profile.armAfp) {
                    save(profile.copy(armAfp = it))
                }

                Section("GPU driver workarounds · restart required")
                Hint("Auto retains the driver's normal workaround. Force on/off is for a specific rendering problem; " +
                    "restore Auto to undo an experiment.")
                // A missing quirk entry means Auto. The value 1 shows Force on, -1 shows Force
                // off, and any other value shows Auto.
                AdvancedProfile.QUIRKS.forEach { (key, label) ->
                    ListItem(
                        headlineContent = { Text(label) },
                        supportingContent = {
                            val value = profile.quirks[key]
                            Text(when (value) {
                                1 -> "Force on"
                                -1 -> "Force off"
                                else -> "Auto"
                            })
                        },
                        modifier = Modifier.clickable { quirkPicker = key },
                    )
                }

                Section("Emulator actions · global key mappings")
                Hint("Keys are reserved before Xbox input routing. Assign spare buttons. Quick save/load use the selected slot and require savestate support.")
                SwitchItem("Hold to fast forward", "Off: press once to toggle. On: restores the previous mode when released or focus is lost.", fastForwardHold) { desired ->
                    runCatching { store.holdFastForward = desired; fastForwardHold = desired }
                        .onFailure { showMessage(ctx, "Could not save") }
                }
                ListItem(
                    headlineContent = { Text("Quick-save slot: $quickSlotIndex") },
                    supportingContent = { Text("Used by the quick save and quick load actions.") },
                    modifier = Modifier.clickable { slotPicker = true },
                )
                // Fast forward reads ffKeyState; every other action reads the keys map, where a
                // missing entry shows as Unbound.
                EmulatorAction.entries.forEach { action ->
                    val code = if (action == EmulatorAction.FAST_FORWARD) ffKeyState.value else keys[action]
                    ListItem(
                        headlineContent = { Text(action.label) },
                        supportingContent = { Text(code?.let { Controllers.label(Binding.Key(it)) } ?: "Unbound") },
                        modifier = Modifier.clickable { candidateKey = null; captureAction = action },
                    )
                }

                // The button is disabled while exporting. The file name is made unique with the
                // current time in milliseconds.
                ActionItem(if (exporting) "Exporting…" else "Export recorded Advanced files",
                    "Screenshots, benchmark CSVs and renderer dumps; available after leaving a game.",
                    null, !exporting) { exportLauncher.launch("hakuX-advanced-${System.currentTimeMillis()}.zip") }
                Section("During a game")
                Hint("Open the in-game Advanced menu for live filters, a 10-second CSV benchmark, screenshots, texture/render-target dumps and memory search/peek/poke tools. Memory results appear in the tools window; files can be exported from that menu.")
            }
        }
        // The overlay is declared after SubScreen in the same Box, so it draws on top and covers
        // the list.
        captureAction?.let { action ->
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                Surface(Modifier.padding(24.dp), shape = MaterialTheme.shapes.large) {
                    Column(Modifier.padding(24.dp)) {
                        Text(action.label, style = MaterialTheme.typography.headlineSmall)
                        Text("Press and release a keyboard key or controller button.",
                            Modifier.padding(vertical = 16.dp))
                        Row {
                            TextButton(onClick = { captureAction = null; candidateKey = null }) { Text("Cancel") }
                            // Clearing passes a null code, which skips the conflict checks in
                            // bind.
                            TextButton(onClick = { bind(action, null) }) { Text("Clear") }
                            if (action == EmulatorAction.FAST_FORWARD) {
                                // This goes through bind, so it is still rejected if another
                                // action already uses F9.
                                TextButton(onClick = { bind(action, KeyEvent.KEYCODE_F9) }) { Text("Use F9") }
                            }
                        }
                    }
                }
            }
        }
    }
    // The dialogs sit outside the Box and are driven only by their flags.
    if (poolPickerVisible) {
        ChoiceDialog(
            "High kernel pool placement · next start",
            CompatibilityMode.entries.map { it to it.label },
            profile.poolMode,
            { mode ->
                save(profile.copy(poolMode = mode))
                // The dialog closes whether or not save succeeded; a failure is reported by the
                // toast from save.
                poolPickerVisible = false
            },
            { poolPickerVisible = false },
        )
    }
    quirkPicker?.let { key ->
        ChoiceDialog(
            AdvancedProfile.QUIRKS.getValue(key),
            listOf(0 to "Auto", 1 to "Force on", -1 to "Force off"),
            profile.quirks[key] ?: 0,
            { value ->
                save(profile.copy(quirks = if (value == 0) profile.quirks - key else profile.quirks + (key to value)))
                quirkPicker = null
            },
            { quirkPicker = null },
        )
    }
    if (slotPicker) {
        // Offers slots 1 to 10, with the current slot preselected.
        ChoiceDialog("Quick-save slot", (1..10).map { it to "Slot $it" }, quickSlotIndex, { slot ->
            runCatching { store.quickSlot = slot; quickSlotIndex = slot }
                .onFailure { showMessage(ctx, "Could not save") }
            // The dialog closes even when the slot write failed; in that case quickSlotIndex keeps
            // its old value.
            slotPicker = false
        }, { slotPicker = false })
    }
}

/**
 * Internal, so other files in this module can reuse it. It shows a long toast with the given text.
 */
internal fun showMessage(ctx: android.content.Context, message: String) {
    android.widget.Toast.makeText(ctx, message, android.widget.Toast.LENGTH_LONG).show()
}
