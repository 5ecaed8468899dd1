/*
 * A Compose screen that lists stored game patches, evaluates each one against a chosen game, and
 * lets the user import patch files, link a patch folder, search, and switch a patch on or off for
 * that game. All screen state is held in remembered Compose state inside the function. `refresh()`
 * scans the library and evaluates decisions on the IO dispatcher; the import callback does the
 * same scan after importing. A resume effect keyed on the folder and the target calls `refresh()`.
 * The list and the detail pane share `selectedHash`, and each row finds its decision by matching
 * the entry hash.
 */
package com.renrivio.haku_x.ui.mods

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.patches.OnlinePatchRegistry
import com.renrivio.haku_x.patches.PatchDecision
import com.renrivio.haku_x.patches.PatchEntry
import com.renrivio.haku_x.patches.PatchEvaluator
import com.renrivio.haku_x.patches.PatchExecutionBridge
import com.renrivio.haku_x.patches.PatchImporter
import com.renrivio.haku_x.patches.PatchLibrary
import com.renrivio.haku_x.patches.PatchSettingsStore
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.library.LibraryViewModel
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Import, inspect, and toggle game patches without starting an emulator session.
 */
@Composable
fun PatchBrowser(
    gameKey: String? = null,
    title: String = "",
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Created once per composition; the scan, the folder setting and the toggles all go through
    // this instance's store.
    val library = remember { PatchLibrary(context) }
    val scope = rememberCoroutineScope()
    val model: LibraryViewModel = viewModel()
    val libraryState by model.state.collectAsStateWithLifecycle()
    // Saveable, so the chosen game survives configuration changes. Null means no game is chosen,
    // which keeps the enable switch disabled.
    var target by rememberSaveable { mutableStateOf(gameKey) }
    // Mirrors `library.store.folder` as state so the UI and the resume effect react to changes.
    // The store value is read only when this state is first created.
    var folder by remember { mutableStateOf(library.store.folder) }
    // Replaced together with `decisions` on each successful scan. Rows look up their decision by
    // hash and show "Checking…" when none matches.
    var entries by remember { mutableStateOf<List<PatchEntry>>(emptyList()) }
    var decisions by remember { mutableStateOf<List<PatchDecision>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var selectedHash by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var chooserOpen by remember { mutableStateOf(false) }
    // Starts true when no `gameKey` is passed, so an untargeted screen begins with the
    // compatibility filter off.
    var showAllPatchVersions by rememberSaveable { mutableStateOf(gameKey == null) }
    var showingDetails by rememberSaveable { mutableStateOf(false) }
    // These holders let `refresh()` cancel an earlier refresh and skip a refresh while an import
    // is still running.
    val refreshJob = remember { mutableStateOf<Job?>(null) }
    val importJob = remember { mutableStateOf<Job?>(null) }

    fun refresh() {
        // An import rescans when it ends, so a refresh asked for meanwhile (as on returning from
        // the picker) would only race it.
        if (importJob.value?.isActive == true) return
        // Cancelling first stops an older, slower scan from overwriting newer results. Its finally
        // block then sees `isActive` false and leaves `busy` to the new job.
        refreshJob.value?.cancel()
        refreshJob.value = scope.launch {
            busy = true
            try {
                val scan = withContext(Dispatchers.IO) { library.scan() }
                entries = scan.entries
                decisions = withContext(Dispatchers.IO) {
                    // Evaluates against the `target` value read when the coroutine runs, with a
                    // fixed version string that is also used for matching and for the registry
                    // text.
                    PatchEvaluator(PatchSettingsStore(context), PatchExecutionBridge(context))
                        .evaluate(scan, target, "1.3.0-advanced5.19.1-updater")
                }
                // Shows at most ten scan errors; a scan with no errors clears any earlier message.
                message = scan.errors.take(10).joinToString("\n")
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so a superseded refresh is not reported as a read
                // failure.
                throw cause
            } catch (cause: Exception) {
                entries = emptyList()
                decisions = emptyList()
                message = "Cannot read patches: ${cause.message}"
            } finally {
                // Only the job that was not cancelled clears `busy`. A cancelled refresh would
                // otherwise hide the indicator while its replacement is still scanning.
                if (isActive) busy = false
            }
        }
    }
    // Refresh on resume and whenever the folder or target changes.
    val refreshAction by rememberUpdatedState(::refresh)
    // Runs on every resume and restarts whenever `folder` or `target` changes. `refreshAction`
    // comes from `rememberUpdatedState`, so the effect always calls the latest `refresh` closure.
    LifecycleResumeEffect(folder, target) {
        refreshAction()
        // There is nothing to undo on pause.
        onPauseOrDispose { }
    }

    val chooseFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) runCatching {
            // The permission is persisted before the folder is saved, so if that call throws,
            // neither the store nor the state changes and `onFailure` shows the error.
            Storage.persistPermission(context, uri, false)
            library.store.folder = uri.toString()
            // Changing `folder` restarts the resume effect, which rescans the new location.
            folder = uri.toString()
        }.onFailure { message = it.message ?: "Cannot use folder" }
    }

    val importDocuments = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isNotEmpty()) importJob.value = scope.launch {
            busy = true
            try {
                val result = withContext(Dispatchers.IO) {
                    // The inner `result` is returned from the IO block after the rescan, giving
                    // the outer code both the import counts and fresh entries.
                    val result = PatchImporter(context, library.store).importMany(uris)

                    // Re-scan in the same worker so imported patches show up right away.
                    val scan = library.scan()
                    // Entries and decisions are set from the same scan before the block returns,
                    // so the list shows the imported patches even though refresh requests were
                    // skipped meanwhile.
                    entries = scan.entries
                    decisions = PatchEvaluator(
                        PatchSettingsStore(context),
                        PatchExecutionBridge(context)
                    ).evaluate(scan, target, "1.3.0-advanced5.19.1-updater")
                    result
                }
                // For example, 3 new files and 1 already stored produce "Imported: 3" and "Stored
                // duplicates: 1". The "Rejected:" heading and one line per reason appear only if
                // something was refused.
                message = buildString {
                    appendLine("Imported: ${result.imported.size}")
                    appendLine("Stored duplicates: ${result.duplicates.size}")
                    if (result.rejected.isNotEmpty()) {
                        appendLine("Rejected:")
                        result.rejected.forEach { appendLine(it) }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                message = "Cannot import patches: ${cause.message}"
            } finally {
                if (isActive) busy = false
            }
        }
    }

    // Games are keyed by disc identity; games sharing a key are listed once.
    val selectableGames = remember(libraryState.games, libraryState.info) {
        // A game is dropped when it has no info entry or its titleId is 0. `distinctBy` keeps the
        // first game for each key, and the list is sorted by lowercased title.
        libraryState.games.mapNotNull { game ->
            val info = libraryState.info[game.uri] ?: return@mapNotNull null
            if (info.titleId == 0L) null
            else GameOverrides.gameKey(info.titleId, info.version, game.relativePath) to game.title
        }.distinctBy { it.first }.sortedBy { it.second.lowercase() }
    }

    // With the filter off, or with no target, every entry passes the version check. The search
    // covers name, description, id, author and the titleId as eight uppercase hex digits. For
    // example, titleId 0x1A2B becomes "00001A2B", so the query "1a2b" matches because case is
    // ignored.
    val visible = entries.filter { entry ->
        val patch = entry.pack
        (showAllPatchVersions || target == null || patch.matches(target, "1.3.0-advanced5.19.1-updater")) &&
        (query.isBlank() || "${patch.name} ${patch.description} ${patch.id} ${patch.author} ${"%08X".format(Locale.ROOT, patch.titleId)}"
            .contains(query, ignoreCase = true))
    }
    // Looked up in all entries rather than in `visible`, so details stay shown when search hides
    // the row. It becomes null if a rescan no longer contains that hash.
    val selected = entries.firstOrNull { it.hash == selectedHash }
    SubScreen(
        title = "Game patches",
        onBack = onBack,
        subtitle = title.ifBlank { target ?: "Import and manage patches" }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { importDocuments.launch(arrayOf("*/*")) },
                    enabled = !busy
                ) { Text("Import") }
                TextButton(
                    onClick = { chooseFolder.launch(folder?.let { Uri.parse(it) }) },
                    enabled = !busy
                ) { Text("Folder") }
                TextButton(onClick = ::refresh, enabled = !busy) { Text("Refresh") }
                // Clears the store first and the state second; setting `folder` to null restarts
                // the resume effect and rescans.
                if (folder != null) TextButton(
                    onClick = {
                        runCatching { library.store.folder = null; folder = null }
                            .onFailure { message = it.message ?: "Cannot unlink folder" }
                    },
                    enabled = !busy
                ) { Text("Unlink") }
            }
            TextButton(onClick = { chooserOpen = true }, enabled = !busy) {
                // Shows the game title when the target is in the selectable list, the raw key when
                // it is not, and "Select…" when there is no target.
                Text("Game: " + (selectableGames.find { it.first == target }?.second ?: (target ?: "Select…")))
            }
            OutlinedTextField(
                query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                label = { Text("Search patches") }, singleLine = true
            )
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Start) {
                Checkbox(showAllPatchVersions, { showAllPatchVersions = it })
                Text("Show incompatible patches", Modifier.padding(top = 12.dp))
            }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Long messages, such as many rejections, are capped at 96dp and scroll.
            if (message.isNotBlank()) Text(message, Modifier.padding(horizontal = 12.dp).heightIn(max = 96.dp).verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall)

            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // At 600dp or more, the list and the details share the row (0.42 and 0.58 of the
                // width). Below that, `showingDetails` chooses which one fills it.
                val wide = maxWidth >= 600.dp
                Row(Modifier.fillMaxSize()) {
                    // Narrow windows switch between the list and the details; wide windows show both.
                    if (wide || !showingDetails) LazyColumn(Modifier.weight(if (wide) 0.42f else 1f).fillMaxHeight()) {
                        if (visible.isEmpty()) item {
                            Text(
                                "No imported patches for this title.",
                                Modifier.padding(16.dp)
                            )
                        }
                        // Rows are keyed by hash, so hashes must be unique within `visible`;
                        // LazyColumn rejects duplicate keys.
                        items(visible.size, key = { visible[it].hash }) { index ->
                            val entry = visible[index]
                            val decision = decisions.firstOrNull { it.entry.hash == entry.hash }
                            // Tapping a row selects it and, in a narrow window, switches to the
                            // detail pane.
                            ListItem(
                                {
                                    Text(entry.pack.name)
                                },
                                Modifier.clickable { selectedHash = entry.hash; showingDetails = true },
                                supportingContent = {
                                    Text(
                                        "${entry.pack.version} · ${decision?.status ?: "Checking…"}"
                                    )
                                }
                            )
                            HorizontalDivider()
                        }
                    }
                    if (wide || showingDetails) Column(
                        Modifier.weight(if (wide) 0.58f else 1f).fillMaxHeight()
                            .padding(16.dp).verticalScroll(rememberScrollState())
                    ) {
                        // Only narrow windows need a way back, since wide windows show the list
                        // alongside.
                        if (!wide) TextButton({ showingDetails = false }) { Text("Back to patches") }
                        if (selected != null) {
                            val status = decisions.firstOrNull { it.entry.hash == selected.hash }
                            Text(selected.pack.name, style = MaterialTheme.typography.headlineSmall)
                            Text("${selected.pack.version} · ${selected.pack.author}")
                            Text(selected.pack.description, Modifier.padding(vertical = 12.dp))
                            // Revisions are sorted for display only; the pack itself is not
                            // changed.
                            Text("Title: ${"%08X".format(Locale.ROOT, selected.pack.titleId)} · revisions ${selected.pack.revisions.sorted().joinToString()}")
                            Text("Core: ${selected.pack.emulatorBase} · cold start required")
                            Text("${selected.pack.writes.size} guarded operations · default.xbe")
                            Text(selected.sources.joinToString("\n"), Modifier.padding(vertical = 8.dp))
                            Text(status?.status ?: "Not checked", color = MaterialTheme.colorScheme.primary)
                            Text(OnlinePatchRegistry.description(selected, target, "1.3.0-advanced5.19.1-updater"), Modifier.padding(vertical = 8.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("Enabled for this game", Modifier.weight(1f).padding(top = 12.dp))
                                // The checked state comes from the evaluated decision, not from
                                // local state, so the switch flips only after the store write and
                                // the following `refresh()`.
                                Switch(
                                    status?.enabled == true,
                                    {
                                        runCatching {
                                            // The switch is enabled only when `target` is
                                            // non-null, so the assertion holds when this runs. A
                                            // store failure leaves the decisions as they were and
                                            // shows the error.
                                            library.store.toggle(target!!, selected.hash, it)
                                        }.onSuccess { refresh() }
                                            .onFailure { message = it.message ?: "Cannot save toggle" }
                                    },
                                    enabled = !busy && target != null && (status?.enabled == true || (selected.available && selected.pack.matches(target, "1.3.0-advanced5.19.1-updater")))
                                )
                            }
                            Hint(
                                "Choices are saved per game and patch content. Online protection blocks unreviewed patches. Reviewed compatibility patches may run online; trainers and cheats remain blocked. Source and byte checks run again before launch; replacement versions start disabled. Turning this off takes effect at the next cold start."
                            )
                            Hint(
                                "Imported patches currently support cold starts only. Save-state saving/loading is unavailable in a patched session. Loaded at launch does not prove every native write applied; inspect the patch log."
                            )
                            // The content hash is the identity used for selection, row keys,
                            // decisions and toggles.
                            Text("SHA-256: ${selected.hash}", style = MaterialTheme.typography.bodySmall)
                        } else {
                            // Shown both before any selection and after a rescan drops the
                            // selected hash.
                            Text("Select a patch to view details and configure its toggle.")
                        }
                    }
                }
            }
        }
    }

    // There is no confirm button: choosing a game sets `target` and closes the dialog, which
    // restarts the resume effect and re-evaluates the list for that game.
    if (chooserOpen) AlertDialog({ chooserOpen = false }, confirmButton = { }, dismissButton = { TextButton({ chooserOpen = false }) { Text("Cancel") } }, title = { Text("Select patch target") }, text = {
        LazyColumn(Modifier.heightIn(max = 400.dp)) {
            // Keys are unique because `selectableGames` was deduplicated by game key.
            items(selectableGames.size, key = { selectableGames[it].first }) { index ->
                val option = selectableGames[index]
                ListItem(
                    { Text(option.second) },
                    Modifier.clickable { target = option.first; chooserOpen = false },
                    supportingContent = { if (target == option.first) Text("Selected") },
                    trailingContent = { Text(option.first, style = MaterialTheme.typography.labelSmall) }
                )
            }
            // Appears when every library game lacks info or has a zero titleId.
            if (selectableGames.isEmpty()) item {
                Text(
                    "No library games with verified titles."
                )
            }
        }
    })
}
