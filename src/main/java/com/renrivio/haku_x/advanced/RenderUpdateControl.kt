/*
 * Shows a settings row for the RenderUpdate pre-shader stage and a dialog that edits it, for one
 * game or, when no game is given, for the global defaults. The row's subtitle and the dialog's
 * starting values come from the selection that ShaderStore returns. The dialog's choices live in
 * local Compose state until Apply or "Use global settings" passes them to RenderUpdate.save on the
 * IO dispatcher. A busy flag locks every control and blocks dismissal while a save runs. The
 * dialog closes and onSaved runs only after a save succeeds.
 */
package com.renrivio.haku_x.advanced

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.renrivio.haku_x.ui.common.ActionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null game edits the global defaults, which changes the dialog title and heading and hides the
 * "Use global settings" button; onSaved runs only after a successful save.
 */
@Composable
fun RenderUpdateControl(
    game: String? = null,
    observed: ShaderSelection? = null,
    onSaved: () -> Unit = {},
) {
    val context = LocalContext.current
    val store = remember { ShaderStore(context) }
    val scope = rememberCoroutineScope()
    // Keyed on game, so switching to another game reloads the stored selection instead of keeping
    // the previous game's value.
    var selected by remember(game) { mutableStateOf(store.renderSelected(game)) }
    var open by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // These defaults are only placeholders, because opening the dialog overwrites mode, strength,
    // budget, cubic and subpixel from the stored selection, so edits abandoned with Cancel are
    // dropped on the next open.
    var mode by remember { mutableStateOf(RenderUpdate.Mode.SHARPEN) }
    var strength by remember { mutableFloatStateOf(0.25f) }
    var budget by remember { mutableStateOf(RenderUpdate.Budget.QUALITY) }
    var cubic by remember { mutableStateOf(RenderUpdate.Cubic.BALANCED) }
    var subpixel by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf("") }

    // Re-reads the selection on each resume and on each change of game, so the subtitle picks up
    // changes saved while this screen was paused; the empty pause callback is still required by
    // the effect's API.
    LifecycleResumeEffect(game) {
        selected = store.renderSelected(game)
        onPauseOrDispose { }
    }

    // When RenderUpdate.mode finds no mode in the selection, the subtitle reports a custom preset,
    // and the dialog would open on SHARPEN.
    ActionItem(
        title = "RenderUpdate",
        subtitle = RenderUpdate.mode(selected)?.label ?: "Custom shader preset active",
        null,
        onClick = {
            selected = store.renderSelected(game)
            mode = RenderUpdate.mode(selected) ?: RenderUpdate.Mode.SHARPEN
            strength = RenderUpdate.strength(selected)
            budget = RenderUpdate.budget(selected)
            cubic = RenderUpdate.cubic(selected)
            subpixel = RenderUpdate.subpixel(selected)
            message = ""; open = true
        }
    )

    // Saves off the main thread; the dialog closes only when saving succeeded.
    fun save(useGlobal: Boolean = false) {
        // Repeated taps cannot start a second save, and setting busy also disables every control
        // in the dialog until the save finishes.
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            // Any exception thrown inside the save is caught here and shown as the dialog's error
            // text, so the dialog stays open with the user's choices kept.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    RenderUpdate.save(store, game, useGlobal, mode, strength, budget, subpixel, cubic)
                }
            }
            // Cleared before either branch runs, so the controls come back on after success and
            // after failure alike.
            busy = false
            result
                .onSuccess {
                    // Re-reads the stored selection so the subtitle matches what the save wrote,
                    // rather than the values still held in the dialog.
                    selected = store.renderSelected(game)
                    open = false
                    onSaved()
                }
                .onFailure { message = it.message ?: "Cannot save RenderUpdate settings" }
        }
    }

    if (open) {
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            title = { Text(if (game == null) "RenderUpdate · global defaults" else "RenderUpdate · this game") },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { save() }
                ) { Text("Apply") }
            },
            dismissButton = {
                Row {
                    // Passes useGlobal = true to RenderUpdate.save together with the current
                    // dialog values; it appears only when editing a specific game.
                    if (game != null) {
                        TextButton(enabled = !busy, onClick = { save(useGlobal = true) }) { Text("Use global settings") }
                    }
                    TextButton(enabled = !busy, onClick = { open = false }) { Text("Cancel") }
                }
            },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        if (game == null) "Global graphics" else "Graphics for this game",
                        style = MaterialTheme.typography.labelLarge
                    )
                    Text("Pre-shader stage. Requires Vulkan 1.3. Select CRT/custom Slang separately; opt in to simultaneous use through Pause → Advanced → Experimental rendering stack.", modifier = Modifier.padding(vertical = 8.dp))
                    // The whole row can be tapped, not just the radio button, and both paths set
                    // the same mode.
                    RenderUpdate.Mode.entries.forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !busy) { mode = item },
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            RadioButton(
                                selected = mode == item, onClick = { mode = item }, enabled = !busy)
                            Text(item.label, modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                    // The pass count and description follow the chosen mode, so they update as
                    // soon as another radio button is picked.
                    Text(
                        "${mode.passes} passes · ${mode.description}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The budget, subpixel and bicubic sections appear only when the mode's flags
                    // ask for them, but all three values are still passed to RenderUpdate.save
                    // whatever the mode.
                    if (mode.budgeted) { Text("AA search budget", modifier = Modifier.padding(top = 8.dp)); RenderUpdate.Budget.entries.forEach { item -> Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { budget = item }, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { RadioButton(selected = budget == item, onClick = { budget = item }, enabled = !busy); Text(item.label, modifier = Modifier.padding(top = 12.dp)) } } }
                    if (mode.fxaa) { Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { subpixel = !subpixel }, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { Checkbox(checked = subpixel, onCheckedChange = { subpixel = it }, enabled = !busy); Text("FXAA subpixel smoothing", modifier = Modifier.padding(top = 12.dp)) } }
                    if (mode == RenderUpdate.Mode.BICUBIC) { Text("Bicubic shape", modifier = Modifier.padding(top = 8.dp)); RenderUpdate.Cubic.entries.forEach { item -> Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { cubic = item }, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) { RadioButton(selected = cubic == item, onClick = { cubic = item }, enabled = !busy); Text(item.label, modifier = Modifier.padding(top = 12.dp)) } } }
                    if (mode.sharpens) {
                        Text("Sharpness: ${(strength * 100).toInt()}%", modifier = Modifier.padding(top = 8.dp))
                        // Nineteen steps on 0..1 give 21 stops 0.05 apart, so the default 0.25
                        // shows as "Sharpness: 25%".
                        Slider(value = strength, onValueChange = { strength = it }, valueRange = 0f..1f, steps = 19, enabled = !busy)
                    }
                    Text("Internal resolution scaling still applies. All modes add processing cost; lowering game resolution is a separate tradeoff. With stacking OFF and both stages selected, post-render Slang takes priority. Native FXAA and SGSR remain bypassed by the Slang path.", style = MaterialTheme.typography.bodySmall)
                    // The bar shows only while a save is running and disappears once busy is
                    // cleared.
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    // Holds the message of the last failed save, or the fallback text when the
                    // exception has no message; opening the dialog or starting a new save clears
                    // it.
                    if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.error)
                }
            }
        )
    }
}
