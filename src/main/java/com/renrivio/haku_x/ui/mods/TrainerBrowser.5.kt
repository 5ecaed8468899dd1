package com.renrivio.haku_x.ui.mods

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.renrivio.haku_x.data.TrainerEntry
import com.renrivio.haku_x.data.TrainerLibrary
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.ui.library.LibraryState
import kotlinx.coroutines.CoroutineScope

@Composable
private fun RowScope.ChooserLabel(
    gameChoices: List<Pair<String, String>>,
    target: MutableState<String>,
) {
    val value = targetValue(target)
    // A target key that matches no choice, including an empty one, shows the prompt instead of a
    // blank label.
    Text(gameChoices.firstOrNull { it.first == value }?.second ?: "Choose a matching game / revision")
}

private fun dismissGameMenu(gameMenu: MutableState<Boolean>) = setGameMenuOpen(gameMenu, false)

@Composable
private fun ColumnScope.MatchMenuItems(
    matches: List<Pair<String, String>>,
    target: MutableState<String>,
    gameMenu: MutableState<Boolean>,
    libraryState: LibraryState?,
) {
    for ((key, label) in matches) {
        DropdownMenuItem(
            text = { Text(label) },
            onClick = { setTarget(target, key); dismissGameMenu(gameMenu) },
        )
    }
    // An empty match list shows a disabled placeholder instead of an empty menu. It reads as
    // loading only while a non-null library state reports loading. A null state falls through to
    // the no-match text.
    if (matches.isEmpty()) {
        DropdownMenuItem(
            text = { Text(if (libraryState?.loading == true) "Reading game library…" else "No matching library game") },
            onClick = {},
            enabled = false,
        )
    }
}

// The actions below hand change() the store update to apply.
private fun selectEntry(
    library: TrainerLibrary,
    selected: TrainerEntry,
    online: Boolean,
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    loadedKey: MutableState<String?>,
    target: MutableState<String>,
    context: Context,
    active: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    change(online, scope, writing, scanning, loadedKey, target, context, active, message) {
        it.select(library.catalog.verifiedBytes(selected))
    }
}

private fun enableSelection(
    s: TrainerStore.Selection,
    online: Boolean,
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    loadedKey: MutableState<String?>,
    target: MutableState<String>,
    context: Context,
    active: MutableState<Boolean>,
    message: MutableState<String?>,
    v: Boolean,
) {
    change(online, scope, writing, scanning, loadedKey, target, context, active, message) {
        it.enable(s, v)
    }
}

private fun setSelectionOption(
    s: TrainerStore.Selection,
    i: Int,
    online: Boolean,
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    loadedKey: MutableState<String?>,
    target: MutableState<String>,
    context: Context,
    active: MutableState<Boolean>,
    message: MutableState<String?>,
    v: Boolean,
) {
    change(online, scope, writing, scanning, loadedKey, target, context, active, message) {
        it.option(s, i, v)
    }
}

private fun removeSelection(
    online: Boolean,
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    loadedKey: MutableState<String?>,
    target: MutableState<String>,
    context: Context,
    active: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // Unlike the other actions, this update yields null after remove() rather than a result from
    // the store call.
    change(online, scope, writing, scanning, loadedKey, target, context, active, message) {
        it.remove()
        null
    }
}

@Composable
fun TrainerToggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // Making the whole row toggleable and leaving the Switch's own handler null gives one tap
    // target and one accessibility node with the Switch role. Otherwise the row and the switch
    // would each handle clicks.
    val interaction = Modifier.toggleable(checked, enabled, role = Role.Switch, onValueChange = onChange)
    ListItem(
        modifier = interaction,
        headlineContent = { Text(label) },
        trailingContent = { Switch(checked, onCheckedChange = null, enabled = enabled) },
    )
}
