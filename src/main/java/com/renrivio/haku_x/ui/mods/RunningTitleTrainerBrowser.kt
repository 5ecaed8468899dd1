/*
 * A Compose screen for finding, inspecting and staging trainers for the running title or for a
 * chosen library game. A folder pick or file import feeds `library`, and a scan fills `entries`.
 * The search query filters those entries into the visible list, and tapping one sets the picked id
 * that the details panel shows. The picked trainer's matching library game keys supply the target
 * choices. `commitSelection` sends a selection through `Trainers.commit` and stores the result as
 * the active one. The `writing` and `scanning` flags are shared by every action and gate the
 * buttons, while online identity blocks activation entirely.
 */
package com.renrivio.haku_x.ui.mods

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.TrainerEntry
import com.renrivio.haku_x.data.TrainerLibrary
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.library.LibraryState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Takes its running title, library titles and online flag from `libraryState`, and its folder,
 * scan, import and stored selections from `library`.
 */
@Composable
fun TrainerBrowser(
    libraryState: LibraryState,
    library: TrainerLibrary,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val writing = remember { mutableStateOf(false) }
    val scanning = remember { mutableStateOf(false) }
    val folder = remember { mutableStateOf<Uri?>(null) }
    val entries = remember { mutableStateOf<List<TrainerEntry>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val revision = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<String?>(null) }
    val active = remember { mutableStateOf<TrainerStore.Selection?>(null) }
    // Starts true, so a narrow screen opens on the list; wide layouts ignore it.
    val listOnly = remember { mutableStateOf(true) }
    val loadedKey = remember { mutableStateOf<String?>(null) }
    val detailsScroll = rememberScrollState()

    // The comparison with `true` treats a missing running title, or a null flag, as offline.
    val online = libraryState.runningTitle?.isOnlineIdentity == true
    val gameKey = libraryState.runningTitle?.gameKey
    // Keyed on entries and query, so the filter reruns only when one of them changes. The query is
    // trimmed and lowercased, so " Ammo " matches a name or note containing "ammo" in any case. A
    // blank query returns the entries unchanged.
    val visible = remember(entries.value, query.value) {
        val q = query.value.trim().lowercase()
        if (q.isEmpty()) entries.value
        else entries.value.filter { e ->
            e.trainer.name.lowercase().contains(q) ||
                e.trainer.note.lowercase().contains(q)
        }
    }
    // Looked up by id on every recomposition, so it becomes null if a rescan no longer contains
    // the picked id.
    val selected = entries.value.firstOrNull { it.id == picked.value }
    // Game keys of library titles that have a key and that the selected trainer accepts through
    // `matches`; the list is empty when nothing is selected.
    val matches = remember(selected, libraryState.titles) {
        selected
            ?.let { entry -> libraryState.titles.mapNotNull { it.gameKey }.filter { entry.trainer.matches(it) } }
            .orEmpty()
    }
    // Game key -> display name for the library games this trainer can target.
    val gameChoices = remember(matches) {
        // Falls back to the raw key when `titleByGameKey` finds no title.
        matches.map { key -> key to (libraryState.titleByGameKey(key)?.displayName ?: key) }
    }
    // Compares the trainer of the stored active selection with the selected one; this chooses
    // between the browse-only view and the option toggles below.
    val activeHere = selected != null && active.value?.trainer == selected.trainer
    // Gate for every commit control: online play, a pending write or a running scan disables them.
    val ready = !online && !writing.value && !scanning.value
    // A running title is the target, since the game menu is hidden while it runs.
    val target = remember(gameKey) { mutableStateOf(gameKey) }
    // Expanded flag for the library-game dropdown.
    val gameMenu = remember { mutableStateOf(false) }
    // Keeps the running scan job so that starting another one cancels it first.
    val scanJob = remember { mutableStateOf<Job?>(null) }
    // `OpenDocumentTree` delivers null when the picker is dismissed, and nothing changes in that
    // case. It is launched with the current folder as the starting location.
    val chooseFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Sets the folder on `library` as well as on the local state that the path label
            // reads.
            library.folder = uri
            folder.value = uri
            message.value = "Trainer folder chosen."
        }
    }
    // A dismissed picker yields an empty list, so no import starts.
    val importFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { files ->
        if (files.isNotEmpty()) {
            // Set before the coroutine launches, so the buttons disable and `commitSelection`
            // bails out for the whole import.
            writing.value = true
            scope.launch {
                runCatching {
                    // Returns the count that the message uses: 1 gives "Imported 1 file." and 3
                    // gives "Imported 3 files.".
                    library.importFiles(context, files)
                }.onSuccess { ok ->
                    revision.intValue++
                    message.value = "Imported $ok file" + if (ok == 1) "." else "s."
                }.onFailure { error ->
                    message.value = error.message ?: "Trainer import failed."
                }
                // Reached after both success and failure, because `runCatching` captures the
                // exception instead of letting it escape.
                writing.value = false
            }
        }
    }

    // Stores a selection for the next fresh start (or applies it right away);
    // refused while online play protection is on.
    fun commitSelection(selection: TrainerStore.Selection?, applyNow: Boolean) {
        if (online) {
            message.value = "Online play protection is ON. Trainer activation is blocked."
            return
        }
        // A busy screen drops the request without a message, so taps during a write are ignored
        // rather than queued.
        if (writing.value || scanning.value) return
        // Set synchronously, so a second call in the same frame sees the flag before the coroutine
        // runs.
        writing.value = true
        scope.launch {
            runCatching {
                // A null selection re-commits the currently active one, which is how "Apply
                // controls now" resends the stored options without changing them. The target game
                // is the running title or whatever was last chosen in the menu, and may be null.
                Trainers.commit(context, target.value, selection ?: active.value, applyNow)
            }.onSuccess { saved ->
                active.value = saved
                // Records which game the saved selection was committed for.
                loadedKey.value = target.value
                // The wording follows `applyNow`: an immediate apply or a save for the next fresh
                // start.
                message.value = if (applyNow) "Trainer controls applied." else "Saved for the next fresh start."
            }.onFailure { error ->
                message.value = error.message ?: "Trainer update failed."
            }
            // Cleared on both outcomes, so a failed commit does not leave the controls disabled.
            writing.value = false
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // 600 dp is the width at which the list and the details sit side by side.
        val wide = maxWidth >= 600.dp
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Opens the folder picker, starting at the current folder if there is one.
                TextButton(
                    onClick = { chooseFolder.launch(folder.value) },
                    enabled = !writing.value && !scanning.value,
                ) {
                    Text("Choose folder")
                }
                TextButton(
                    onClick = {
                        importFiles.launch(arrayOf("*/*"))
                    },
                    enabled = !writing.value && !scanning.value,
                ) {
                    Text("Import .etm...")
                }
                // Cancels any previous scan before launching a new one.
                TextButton(
                    onClick = {
                        scanJob.value?.cancel()
                        scanJob.value = scope.launch {
                            // Set inside the coroutine, so it turns true once the job starts
                            // running.
                            scanning.value = true
                            runCatching {
                                // The result replaces the whole entry list. The picked id is kept,
                                // so the details stay open if the same id is found again.
                                library.scan()
                            }.onSuccess { found ->
                                entries.value = found
                                revision.intValue++
                                message.value = "Scan complete."
                            }.onFailure { error ->
                                message.value = error.message ?: "Trainer scan failed."
                            }
                            // Cleared after success or failure, which re-enables the top buttons.
                            scanning.value = false
                        }
                    },
                    enabled = !writing.value && !scanning.value,
                ) {
                    Text("Scan contents")
                }
            }
            Text(
                text = folder.value?.let { uri: Uri ->
                    try {
                        // If `folderPlace` throws, the label falls back to the raw URI string.
                        Storage.folderPlace(context, uri)
                    } catch (_: Throwable) {
                        uri.toString()
                    }
                } ?: "No trainer folder selected",
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 0.dp),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Explains why the commit controls are disabled while `online` is true.
            if (online) {
                Text(
                    text = "Online play protection is ON. Trainer activation is blocked. Choose offline trainer mode in Advanced to use trainers; Xbox networking will be forced off.",
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown during both scans and writes, since either one disables the actions.
            if (scanning.value || writing.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (message.value.isNotBlank()) {
                Text(
                    text = message.value,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only narrow layouts need the toggle between the list and the details.
            if (!wide) {
                TextButton(
                    onClick = { listOnly.value = !listOnly.value },
                ) {
                    Text(if (listOnly.value) "Details >" else "< Back to list")
                }
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Narrow layouts show either the list or the details; wide ones show both.
                if (wide || listOnly.value) {
                    // On wide screens the list takes 42% of the row and the details take 58%.
                    Column(
                        modifier = Modifier
                            .weight(if (wide) 0.42f else 1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each edit updates `query`, which re-runs the `visible` filter.
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = { v -> query.value = v },
                            label = { Text("Search trainers") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().padding(8.dp),
                        )
                        Text(
                            text = "${visible.size} matching trainers",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            content = {
                                items(visible) { entry ->
                                    val isActive = active.value?.trainer == entry.trainer
                                    // Picking switches a narrow layout to the details. Rows stay
                                    // enabled during a scan but not during a write.
                                    TextButton(
                                        onClick = {
                                            picked.value = entry.id
                                            if (!wide) listOnly.value = false
                                        },
                                        enabled = !writing.value,
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        // The "(active)" suffix is hidden while online, because
                                        // activation is blocked then; the selected row uses a
                                        // heavier style.
                                        Text(
                                            text = entry.trainer.name + if (isActive && !online) " (active)" else "",
                                            style = if (entry == selected) MaterialTheme.typography.titleSmall
                                            else MaterialTheme.typography.bodyMedium,
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
                // Divider (only when side-by-side and wide).
                if (wide) {
                    VerticalDivider()
                }
                // Details panel: trainer details unless the narrow list shows.
                if (wide || !listOnly.value) {
                    Column(
                        modifier = Modifier
                            .weight(if (wide) 0.58f else 1f)
                            .fillMaxHeight().verticalScroll(detailsScroll).padding(12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Shown until a trainer is picked, or after a rescan drops the picked id.
                        if (selected == null) {
                            Text(
                                text = "Choose a trainer folder or import .etm files. This game's trainers are matched using embedded title IDs.",
                            )
                        } else {
                            Text(
                                text = selected.trainer.name,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            Text(
                                text = selected.trainer.note,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = selected.sources.joinToString("\n"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Zero title IDs are dropped before display.
                            val ids = selected.trainer.titleIds.filter {
                                it != 0L
                            }
                            // Each ID prints as uppercase hex padded to at least eight digits; 255
                            // shows as "000000FF".
                            Text(
                                text = "Title IDs: ${ids.joinToString(transform = { id -> "%08X".format(id) })}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Shows the first 12 characters of the id, or the whole id if it is
                            // shorter.
                            Text(
                                text = "Trainer ID: ${selected.id.take(12)}",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // With no running title, the user picks the target from the matching
                            // library games. Otherwise the running game key is shown and used as
                            // the target.
                            if (gameKey == null) {
                                Box(contentAlignment = Alignment.TopStart) {
                                    OutlinedButton(
                                        onClick = { gameMenu.value = true },
                                        enabled = !writing.value,
                                    ) {
                                        // Shows the chosen game's name, or a prompt when the
                                        // target is unset or is not among the choices.
                                        Text(
                                            gameChoices.firstOrNull { it.first == target.value }?.second
                                                ?: "Choose library game"
                                        )
                                    }
                                    DropdownMenu(
                                        expanded = gameMenu.value,
                                        onDismissRequest = { gameMenu.value = false },
                                    ) {
                                        // One item per matching game key; with no matches the menu
                                        // opens empty and the target stays as it was.
                                        matches.forEach { option ->
                                            DropdownMenuItem(
                                                text = { Text(libraryState.titleByGameKey(option)?.displayName ?: option) },
                                                onClick = { target.value = option; gameMenu.value = false },
                                            )
                                        }
                                    }
                                }
                            } else {
                                Text(
                                    text = "Game / revision: $gameKey",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            Hint("Title ID matched does not verify the region or executable revision. Options take a fresh start; loading a save state keeps its existing injected code.")
                            // False when no target is set or when the trainer does not accept it;
                            // for example, a running title the trainer does not match disables
                            // staging.
                            val compatible = target.value?.let { selected.trainer.matches(it) } == true
                            if (!activeHere) {
                                // Commits the library's selection for this trainer without
                                // applying it now; on success it becomes `active`, which switches
                                // this panel to the toggles.
                                Button(
                                    onClick = {
                                        commitSelection(library.selectionFor(selected), applyNow = false)
                                    },
                                    enabled = ready && compatible,
                                ) { Text("Stage next clean start") }
                                // Tells the user whether staging is possible or a matching game
                                // must be chosen first.
                                Text(
                                    text = if (compatible) "Browsing only. Select this trainer to edit its remembered options." else "Choose a matching library game to use this trainer.",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Lists the option labels read-only until the trainer becomes
                                // active.
                                selected.trainer.labels.forEach { label ->
                                    Text(text = "\u2022 $label", modifier = Modifier.padding(vertical = 4.dp))
                                }
                            } else {
                                val selection = active.value
                                // `activeHere` already implies a non-null active selection; the
                                // check also gives a smart-cast local.
                                if (selection != null) {
                                    // Toggling commits a copy with only `enabled` changed.
                                    TrainerToggle(
                                        text = "Enabled on next fresh start",
                                        checked = selection.enabled,
                                        enabled = ready,
                                        onCheckedChange = { enabled ->
                                            commitSelection(selection.copy(enabled = enabled), applyNow = false)
                                        },
                                    )
                                    // `options` holds one '0' or '1' character per label, indexed
                                    // by label position. Turning label 2 on in "000" commits
                                    // "001".
                                    selection.trainer.labels.forEachIndexed { index, label ->
                                        TrainerToggle(
                                            text = label,
                                            checked = selection.options[index] == '1',
                                            enabled = ready,
                                            onCheckedChange = { enabled ->
                                                val options = selection.options.toCharArray()
                                                options[index] = if (enabled) '1' else '0'
                                                commitSelection(selection.copy(options = String(options)), applyNow = false)
                                            },
                                        )
                                    }
                                    // Passing null makes `commitSelection` resend the current
                                    // active selection unchanged, with `applyNow` set to true.
                                    TextButton(
                                        onClick = {
                                            commitSelection(null, applyNow = true)
                                        },
                                        enabled = ready,
                                    ) { Text("Apply controls now (save state only)") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
