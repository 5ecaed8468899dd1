/*
 * Renders the network part of a settings screen and writes each change straight into AppPrefs.
 * NetworkSettings copies four preference values into local Compose state, shows one list item per
 * setting, and opens ChoiceDialog or TextDialog when an item is tapped. Each dialog callback
 * updates the local state, then the matching preference, then closes the dialog, so the shown text
 * and the stored value stay in step. MODES and modeLabel supply the mode keys and their labels,
 * and TextDialog is the single-line prompt shared by the three text settings.
 */
package com.renrivio.haku_x.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section

/** Network settings: networking mode, Insignia DNS, LAN peers and KaiEngine override. */
@Composable
fun NetworkSettings(prefs: AppPrefs, onInsignia: () -> Unit) {
    // These copies are read from prefs only on first composition. Only mode is refreshed later, by
    // the resume effect, so outside changes to the other three prefs stay hidden until this
    // composable leaves and re-enters composition.
    var mode by remember { mutableStateOf(prefs.networkMode) }
    var peers by remember { mutableStateOf(prefs.lanPeers) }
    var kai by remember { mutableStateOf(prefs.kaiEngine) }
    var insigniaDns by remember { mutableStateOf(prefs.insigniaDns) }
    // Each flag decides whether one dialog is composed, and only that dialog's own callbacks reset
    // it.
    var modeOpen by remember { mutableStateOf(false) }
    var peersEdit by remember { mutableStateOf(false) }
    var kaiEdit by remember { mutableStateOf(false) }
    var dnsEdit by remember { mutableStateOf(false) }
    // Re-read the mode from prefs on every resume.
    LifecycleResumeEffect(Unit) {
        mode = prefs.networkMode
        // Nothing needs undoing on pause, but the effect block must end with onPauseOrDispose, so
        // an empty one is given.
        onPauseOrDispose {}
    }

    Section(stringResource(R.string.settings_section_network))
    Hint(stringResource(R.string.settings_network_desc))

    ListItem(
        headlineContent = { Text(stringResource(R.string.insignia_title)) },
        supportingContent = { Text(stringResource(R.string.insignia_settings_desc)) },
        modifier = Modifier.clickable(onClick = onInsignia),
    )
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_network_mode)) },
        supportingContent = { Text("${stringResource(modeLabel(mode))}. ${stringResource(R.string.settings_applies_next_start)}") },
        modifier = Modifier.clickable { modeOpen = true },
    )
    // DNS override is only shown in Insignia mode.
    if (mode == "insignia") {
        // A blank insigniaDns shows the formatted default string instead, so an empty preference
        // still displays a value.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_insignia_dns)) },
            supportingContent = {
                val shown = insigniaDns.ifBlank { stringResource(R.string.settings_network_insignia_dns_default, "46.101.64.175") }
                Text("$shown. ${stringResource(R.string.settings_network_insignia_dns_desc)}")
            },
            modifier = Modifier.clickable { dnsEdit = true },
        )
    }
    // At most one of the three mode-specific items appears; "off" or any unmatched value shows
    // none.
    if (mode == "lan") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_peers)) },
            supportingContent = {
                Text((peers.ifBlank { stringResource(R.string.settings_network_peers_none) }) +
                    ". " + stringResource(R.string.settings_network_peers_desc))
            },
            modifier = Modifier.clickable { peersEdit = true },
        )
    }
    if (mode == "kai") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_kai)) },
            supportingContent = {
                Text((kai.ifBlank { stringResource(R.string.settings_network_kai_none) }) +
                    ". " + stringResource(R.string.settings_network_kai_desc))
            },
            modifier = Modifier.clickable { kaiEdit = true },
        )
    }

    // Each key is paired with its label. Selecting writes the key to both state and prefs, so the
    // mode-specific item below switches at once.
    if (modeOpen) ChoiceDialog(
        title = stringResource(R.string.settings_network_mode),
        options = MODES.map { it to stringResource(modeLabel(it)) },
        selected = mode,
        onSelect = { mode = it; prefs.networkMode = it; modeOpen = false },
        onDismiss = { modeOpen = false },
    )
    // Input is trimmed before saving, so entering only spaces stores an empty string, which the
    // list item then shows as the "none" text.
    if (peersEdit) TextDialog(
        title = stringResource(R.string.settings_network_peers),
        hint = stringResource(R.string.settings_network_peers_hint),
        value = peers,
        onDone = { peers = it.trim(); prefs.lanPeers = peers; peersEdit = false },
        onDismiss = { peersEdit = false },
    )
    if (kaiEdit) TextDialog(
        title = stringResource(R.string.settings_network_kai),
        hint = stringResource(R.string.settings_network_kai_hint),
        value = kai,
        onDone = { kai = it.trim(); prefs.kaiEngine = kai; kaiEdit = false },
        onDismiss = { kaiEdit = false },
    )
    if (dnsEdit) TextDialog(
        title = stringResource(R.string.settings_network_insignia_dns),
        hint = "46.101.64.175",
        value = insigniaDns,
        onDone = { insigniaDns = it.trim(); prefs.insigniaDns = insigniaDns; dnsEdit = false },
        onDismiss = { dnsEdit = false },
    )
}

/**
 * This order is the order of options in the mode dialog.
 */
val MODES = listOf("off", "insignia", "lan", "kai")

/**
 * Any key not matched here, including one outside MODES, falls back to the off label.
 */
fun modeLabel(v: String) = when (v) {
    "insignia" -> R.string.settings_network_insignia
    "lan" -> R.string.settings_network_lan
    "kai" -> R.string.settings_network_kai_mode
    else -> R.string.settings_network_off
}

@Composable
fun TextDialog(
    title: String, hint: String, value: String,
    onDone: (String) -> Unit, onDismiss: () -> Unit,
) {
    // The text is seeded from value when the dialog enters composition. Closing removes the
    // dialog, so Cancel or an outside tap discards edits, and reopening starts again from the
    // saved value.
    var text by remember { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                placeholder = { Text(hint) }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        },
        confirmButton = { TextButton(onClick = { onDone(text) }) { Text(stringResource(android.R.string.ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) } },
    )
}
