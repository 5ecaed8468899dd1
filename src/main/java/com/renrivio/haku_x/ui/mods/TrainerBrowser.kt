/*
 * Runs a Compose screen for browsing trainer files, picking one for a game and switching its
 * options, with all state held in TrainerBrowser and passed to top-level helpers as state objects.
 * A resume or a folder pick runs refresh(), which shows the cached catalog, rescans when needed
 * and bumps a revision counter; that counter and the target game key restart the load of the
 * game's saved TrainerStore selection. The scanned entries plus that selection are merged,
 * filtered by game and search text, and one entry is chosen for the details panel. Every
 * TrainerStore write goes through changeTrainer(), which refuses while online play is on, a write
 * or scan is running, or the target's selection has not finished loading. Imports cache picked
 * files in the catalog and then rescan, and a content observer reports outside changes to the
 * folder.
 */
package com.renrivio.haku_x.ui.mods

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.TrainerCatalog
import com.renrivio.haku_x.data.TrainerEntry
import com.renrivio.haku_x.data.TrainerLibrary
import com.renrivio.haku_x.data.TrainerLookup
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.data.TrainerStore.Selection
import com.renrivio.haku_x.data.readTrainerBytes
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.library.LibraryState
import com.renrivio.haku_x.ui.library.LibraryViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When gameKey is given, the list is limited to trainers the lookup finds for that game and the
 * game picker stays empty and disabled; otherwise games come from the library view model and the
 * user picks the target.
 */
@Composable
fun TrainerBrowser(gameKey: String? = null, title: String = "", onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so refresh, import and folder choice all work on one TrainerLibrary and its
    // catalog for the life of this composition.
    val library = remember { TrainerLibrary(context) }
    val scope = rememberCoroutineScope()
    // The library view model is only used when no game is given up front.
    val liveLibrary = if (gameKey == null) viewModel<LibraryViewModel>() else null
    val libraryState: LibraryState? = liveLibrary?.state?.collectAsStateWithLifecycle()?.value

    // The states the helpers below change are held as objects and read through delegates here.
    val folderState = remember { mutableStateOf(library.folder) }
    // Seeded once from the library's stored folder; later changes come only from the folder
    // picker.
    var folder by folderState
    val entriesState = remember { mutableStateOf<List<TrainerEntry>>(emptyList()) }
    var entries by entriesState
    val messageState = remember { mutableStateOf<String?>("") }
    var message by messageState
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val writingState = remember { mutableStateOf(false) }
    var writing by writingState
    // Holds the latest refresh job, so a new refresh can cancel it and an import can wait for it
    // to finish.
    val scanJob = remember { mutableStateOf<Job?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    // Saved across recreation; when the picked id is no longer in the filtered list, the selection
    // falls back to another entry.
    var pickedId by rememberSaveable { mutableStateOf<String?>(null) }
    // Starts as gameKey and is saved across recreation; the game picker replaces it with the
    // chosen game's key.
    val targetState = rememberSaveable { mutableStateOf(gameKey) }
    var target by targetState
    var gameMenuOpen by remember { mutableStateOf(false) }
    val activeState = remember { mutableStateOf<TrainerStore.Selection?>(null) }
    var active by activeState
    // Set when the game's saved trainer no longer loads, so it can still be removed.
    var broken by remember { mutableStateOf(false) }
    // The target key the active selection was loaded for. It is null while a load runs, so ready
    // stays false and changeTrainer() refuses writes until it equals target again.
    val loadedKeyState = remember { mutableStateOf<String?>(null) }
    var loadedKey by loadedKeyState
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    // When true the details panel is hidden and only the list is shown.
    val listOnly = rememberSaveable { mutableStateOf(false) }

    // Any running scan is cancelled first, so only one scan writes entries at a time. A finished
    // load bumps revision, which makes the selection reload below run again.
    val refreshNow: (Boolean) -> Unit = { rebuild: Boolean ->
        refresh(scope, scanJob, library, scanningState, entriesState, messageState, revisionState, rebuild)
    }
    // The resume effect and folder observer outlive a single composition, so they read these
    // holders to get the newest refresh lambda and writing flag instead of the ones captured when
    // they started.
    val refreshNowUpdated = rememberUpdatedState(refreshNow)
    val writingNow = rememberUpdatedState(writing)
    // This reloads on every resume, scanning only when the folder needs it. A folder choice
    // rebuilds by itself, so it does not restart this effect (which would cancel that scan).
    LifecycleResumeEffect(Unit) {
        refreshNowUpdated.value(false)
        onPauseOrDispose { }
    }
    // Watches the chosen folder and says when its contents change.
    DisposableEffect(folder) {
        // Keyed on folder, so picking a new tree unregisters the old observer and registers one on
        // the new folder.
        folderObserverEffect(scope, writingNow, messageState, folderState, context)
    }

    val chooseFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        val tree = uri ?: return@rememberLauncherForActivityResult
        // Setting the folder may throw, so the folder state changes only after it succeeds. The
        // grant is kept first, so the folder can still be read after a restart.
        try {
            Storage.persistPermission(context, tree, false)
            library.folder = tree
            folder = tree
            message = "Trainer folder saved."
            // Forces a full scan of the new folder even when the library does not report that a
            // scan is needed.
            refreshNow(true)
        } catch (e: Exception) {
            message = "Cannot use this folder: ${e.message}"
        }
    }
    val importFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // Runs on the composition scope; writing stays true for the whole batch, which
            // disables Refresh and store writes and keeps the folder observer from reporting the
            // copies as outside changes.
            scope.launch {
                writing = true
                var copied = 0
                var equivalent = 0
                val failures = mutableListOf<String>()
                val imported = mutableListOf<TrainerEntry>()
                try {
                    uris.forEach { source ->
                        try {
                            // Parsed and cached under its hash; the catalog keeps "Imported: "
                            // entries across folder scans.
                            val entry = withContext(Dispatchers.IO) {
                                val name = DocumentFile.fromSingleUri(context, source)?.name ?: source.lastPathSegment
                                context.contentResolver.openInputStream(source)?.use {
                                    library.catalog.cache(it.readTrainerBytes(), "Imported: $name")
                                } ?: error("Cannot open $name")
                            }
                            // Counted as already installed when the id matches a scanned entry or
                            // one imported earlier in this batch; for example three files, two
                            // with equal ids and none installed, give copied 2 and equivalent 1.
                            if (entries.any { it.id == entry.id } || imported.any { it.id == entry.id }) equivalent++
                            else { imported += entry; copied++ }
                        } catch (e: Exception) {
                            // One failure message per file, with a trailing full stop dropped so
                            // the summary can join them.
                            failures += (e.message ?: "failed to copy").removeSuffix(".")
                        }
                    }
                    // Only new entries are handed to the library; duplicates and failures are left
                    // out.
                    library.importFiles(imported)
                    // For example copied 1, equivalent 2 and no failures give "Copied 1 trainer
                    // file. 2 already installed."
                    message = buildString {
                        append("Copied $copied trainer file")
                        if (copied != 1) append("s")
                        if (equivalent > 0) {
                            append(". $equivalent already installed")
                        }
                        if (failures.isNotEmpty()) {
                            // All failures are counted but only the first two messages are shown,
                            // joined with commas.
                            append(". ${failures.size} failed: ").append(failures.take(2).joinToString())
                        }
                        append(".")
                    }
                    val summary = message
                    // A rescan only runs when something new was copied.
                    if (copied > 0) refreshNow(false)
                    // The rescan shows the catalog's own message, so the summary is put back after it.
                    scanJob.value?.join()
                    message = summary
                } catch (e: Exception) {
                    message = "Cannot update the trainer database: ${e.message}"
                } finally {
                    writing = false
                }
            }
        }
    }

    // Restarts when the target changes or a refresh completes and bumps revision; a running load
    // for the old key is cancelled.
    LaunchedEffect(target, revision) {
        // Cleared before loading so ready is false and the Remove button and old option switches
        // disappear until the new target's selection is known.
        loadedKey = null
        active = null
        broken = false
        val key = target
        if (key != null) {
            try {
                active = withContext(Dispatchers.IO) {
                    TrainerStore(context, key).load()
                }
            } catch (e: CancellationException) {
                // A restarted load (a new target or a finished scan) is not a load failure.
                throw e
            } catch (e: Exception) {
                message = "Saved trainer cannot be loaded: ${e.message}"
                // Lets the Remove button appear although no selection could be loaded.
                broken = true
            }
        }
        // Set even after a failed load, so Remove becomes usable for a broken selection; with no
        // target it stays null, and ready then fails on the target check anyway.
        loadedKey = key
    }

    // Turns the saved selection into a list entry named after its file without ".etm", so a
    // trainer chosen earlier still shows even when the folder no longer holds it.
    val activeTrainer = active?.let { selection ->
        TrainerEntry(
            selection.file.name.removeSuffix(".etm"), selection.trainer, selection.file,
            listOf("Previously selected for this game")
        )
    }
    // Rebuilt only when the scanned entries or the active selection change.
    val catalog = remember(entries, activeTrainer) {
        TrainerCatalog.merge(entries + listOfNotNull(activeTrainer))
    }
    val lookup = remember(catalog) { TrainerLookup(catalog) }
    // One lowercased text per entry id, built from name, note, sources and hex Title IDs; an ID of
    // 255 is formatted as "0x000000FF" and stored as "0x000000ff", so searching "ff" finds it.
    val searchText = remember(catalog) {
        catalog.associate { entry ->
            entry.id to listOf(
                entry.trainer.name, entry.trainer.note, entry.sources.joinToString(),
                entry.trainer.titleIds.joinToString { "0x%08X".format(it) }
            ).joinToString("\n").lowercase()
        }
    }
    // Filtering uses gameKey, not the picked target, and falls back to the whole catalog when the
    // lookup finds nothing for that game. The query is trimmed and lowercased, so " Foo " matches
    // "foo"; an empty query keeps every entry.
    val filtered = remember(catalog, lookup, gameKey, query, searchText) {
        val needle = query.trim().lowercase()
        (if (gameKey != null) lookup.forGame(gameKey).ifEmpty { catalog } else catalog)
            .filter { needle.isEmpty() || searchText[it.id]?.contains(needle) == true }
    }
    // Picks the entry the user tapped, else the one saved for the target (its id plus ".etm" equal
    // to the selection's file name), else the first filtered entry, else null.
    val selected = filtered.firstOrNull { it.id == pickedId }
        ?: filtered.firstOrNull { active?.file?.name == "${it.id}.etm" }
        ?: filtered.firstOrNull()
    val detailsScroll = rememberScrollState()
    // Scroll the details back to the top when the selection or the target game changes.
    LaunchedEffect(selected?.id, target) { detailsScroll.scrollTo(0) }

    // Library games with a known Title ID, keyed by their game key and labelled with title and version.
    val gameChoices = remember(libraryState?.visibleGames, libraryState?.info) {
        // Only filled when the view model exists, which is when no gameKey was given. Games
        // without info or with Title ID 0 are dropped, the first of equal keys is kept, and the
        // rest are sorted by lowercased label.
        libraryState?.visibleGames.orEmpty()
            .mapNotNull { game ->
                libraryState?.info?.get(game.uri)
                    ?.takeIf { it.titleId != 0L }
                    ?.let { info ->
                        GameOverrides.gameKey(info.titleId, info.version, game.relativePath) to
                            "${game.title} \u00b7 ${info.titleIdText}.${info.version}"
                    }
            }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
    }
    // Game choices grouped by the hexadecimal Title ID at the start of their key.
    val gamesByTitle = remember(gameChoices) {
        // Parses the part of each key before the first '.' as hex; a key starting "1A2B." lands
        // under 6699 (0x1A2B), and a prefix that does not parse lands under null, which no Title
        // ID looks up.
        gameChoices.groupBy { (key, _) ->
            key.substringBefore('.').toLongOrNull(16)
        }
    }
    // Games whose Title ID appears in the selected trainer.
    val matchingGames = remember(gamesByTitle, selected?.trainer) {
        // Zero IDs are skipped and each game is kept once even when several of the trainer's IDs
        // point to it.
        selected?.trainer?.titleIds.orEmpty()
            .filter { it != 0L }
            .distinct()
            .flatMap { gamesByTitle[it].orEmpty() }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
    }

    // Read on every recomposition; when on, the folder and import buttons are hidden and ready is
    // false.
    val onlinePlay = AdvancedStore(context).onlinePlay
    // For example, with online play off, nothing writing or scanning, and target "A" whose
    // selection load has finished so loadedKey is "A", ready is true; during that load loadedKey
    // is null and ready is false.
    val ready = !onlinePlay && !writing && !scanning && target != null && loadedKey == target
    // True only when the selected entry is the trainer saved for the target; with no selection and
    // no active trainer both sides are null and it is also true, but then no details are drawn.
    val activeHere = active?.file?.name?.removeSuffix(".etm") == selected?.id

    SubScreen(
        title = "Trainers", onBack = onBack,
        subtitle = title.takeIf { it.isNotBlank() },
    ) { padding: PaddingValues ->
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(padding)
        ) {
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!onlinePlay) {
                    // Opens the tree picker at the current folder when one is set.
                    OutlinedButton(onClick = { onChooseFolderClick(chooseFolder, folderState) }) { Text("Folder") }
                    OutlinedButton(onClick = {
                        importFiles.launch(arrayOf("application/octet-stream", "*/*"))
                    }) { Text("Import .etm") }
                }
            }
            Row(modifier = Modifier.padding(horizontal = 8.dp)) {
                // Always forces a full rebuild, and is disabled while a scan or an import runs.
                TextButton(onClick = { onRescanClick(scope, scanJob, library, scanningState, entriesState, messageState, revisionState) }, enabled = !scanning && !writing) { Text("Refresh") }
                TextButton(onClick = { onToggleListOnly(listOnly) }) { modeLabel(listOnly, this) }
            }
            // Null or empty messages show nothing.
            message?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Also offered when the saved trainer no longer loads, which no list entry stands for.
            if (target != null && (active != null || broken)) {
                TextButton(
                    onClick = { removeSelection(onlinePlay, scope, writingState, scanningState, loadedKeyState, targetState, context, activeState, messageState) },
                    enabled = ready,
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) { Text("Remove trainer from this game") }
            }
            if (!listOnly.value && selected != null) {
                // The details and the list share the height, the details taking no more than they need.
                TrainerDetails(selected, ready, activeHere, target, scrollState = detailsScroll, modifier = Modifier.weight(1f, fill = false)) {
                    val selection = active
                    val key = target
                    // Offered only for an entry that is not already saved for this game, and
                    // enabled only when the trainer's Title IDs match the target key.
                    if (key != null && !activeHere) {
                        Button(
                            onClick = { selectEntry(library, selected, onlinePlay, scope, writingState, scanningState, loadedKeyState, targetState, context, activeState, messageState) },
                            enabled = ready && selected.trainer.matches(key),
                        ) { Text("Use for this game") }
                    }
                    if (activeHere && selection != null) {
                        // The enabled switch and option switches only appear for the saved
                        // trainer, since they edit the loaded selection.
                        TrainerToggle("Enabled on next fresh start", selection.enabled, ready) { v ->
                            enableSelection(selection, onlinePlay, scope, writingState, scanningState, loadedKeyState, targetState, context, activeState, messageState, v)
                        }
                        // One switch per option label, '1' in the options string meaning on.
                        selection.trainer.labels.forEachIndexed { i, label ->
                            TrainerToggle(label, selection.options[i] == '1', ready) { v ->
                                setSelectionOption(selection, i, onlinePlay, scope, writingState, scanningState, loadedKeyState, targetState, context, activeState, messageState, v)
                            }
                        }
                    }
                }
            }
            // Takes the remaining height after the details panel; the lookup card scrolls with the
            // list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Section("LOOKUP AND SELECTION")
                    Group {
                        Text(
                            "The button below chooses which game the loaded trainer applies to.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = query, onValueChange = { query = it },
                            label = { Text("Search trainers") }, singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(6.dp))
                        // Menu items are built from gameChoices in the same order, so the chosen
                        // index maps straight back to a game key; an index out of range does
                        // nothing.
                        ListPicker(
                            label = "For game", value = targetGameName(target, gameChoices),
                            items = gameChoices.map { it.second },
                            footer = when {
                                // Cases are checked in order, so a fixed gameKey or an already
                                // chosen target wins over the hints about the library.
                                gameKey != null -> "There is no other game to choose."
                                target != null -> null
                                libraryState == null -> "Open the Library once to list installed games."
                                gameChoices.isEmpty() -> "No installed games were found."
                                // For example a trainer with IDs 0 and 255 and no installed match
                                // shows "Compatible Title ID: 0x000000FF. This trainer's Title ID
                                // was not found among installed games."
                                matchingGames.isEmpty() -> "Compatible Title ID: " + selected?.trainer?.titleIds
                                    ?.filter { it != 0L }
                                    ?.joinToString { "0x%08X".format(it) }
                                    .orEmpty() + ". This trainer's Title ID was not found among installed games."
                                else -> "Games marked \u2713 use this trainer's Title ID."
                            },
                            expanded = gameMenuOpen,
                            onExpandedChange = { gameMenuOpen = it },
                            readyNames = matchingGames.map { it.second }.toSet(),
                            onSelect = { index ->
                                gameChoices.getOrNull(index)?.first?.let { key ->
                                    target = key
                                    gameMenuOpen = false
                                    // Clears any message about the previous target.
                                    message = ""
                                }
                            },
                        )
                    }
                }
                // Keyed by id so rows keep their identity when filtering changes the list.
                items(filtered, key = { it.id }) { entry ->
                    OutlinedButton(
                        onClick = { pickedId = entry.id },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(entry.trainer.name) }
                }
            }
        }
    }
}

/**
 * Draws a scrollable card of the entry's name, load status, Title IDs, note and sources, followed
 * by the caller's controls.
 */
@Composable
private fun TrainerDetails(
    state: TrainerEntry, ready: Boolean, activeHere: Boolean, target: String?,
    scrollState: ScrollState, modifier: Modifier, controls: @Composable ColumnScope.() -> Unit,
) {
    // Checked in order: ready with the saved trainer shown gives "Active on this game"; not ready
    // with a target set gives "Choose host to load".
    val status = when {
        ready && activeHere -> "Active on this game"
        ready && target != null -> "Host-ready"
        target == null -> "Choose a game to load"
        else -> "Choose host to load"
    }
    Column(modifier = modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = state.trainer.name,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = status,
                    color = if (ready) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // Zero Title IDs are left out, and the line is skipped when none remain.
            val displayTids = state.trainer.titleIds.filter { it != 0L }
            if (displayTids.isNotEmpty()) {
                Text(
                    text = "Compatible Title IDs: " + displayTids.joinToString { "0x%08X".format(it) },
                    style = MaterialTheme.typography.bodySmall
                )
            }

            if (state.trainer.note.isNotBlank()) {
                Text(text = "Description: " + state.trainer.note, style = MaterialTheme.typography.bodySmall)
            }

            if (state.sources.isNotEmpty()) {
                Text(
                    text = "Catalogs: " + state.sources.joinToString(),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The caller's buttons and switches sit at the end, inside the scrolling area.
            controls()
        }
    }
}

/** Loads the cached trainer catalog, then rescans the library when asked to or when it needs a scan. */
internal fun refresh(
    scope: CoroutineScope,
    scanJob: MutableState<Job?>,
    library: TrainerLibrary,
    scanning: MutableState<Boolean>,
    entries: MutableState<List<TrainerEntry>>,
    message: MutableState<String?>,
    revision: MutableIntState,
    rebuild: Boolean,
) {
    // Cancelling first means only the newest refresh writes entries and messages.
    scanJob.value?.cancel()
    scanJob.value = scope.launch {
        scanning.value = true
        try {
            // The cached catalog is shown first; a full scan only follows when needed.
            val cached = withContext(Dispatchers.IO) { library.cached() }
            // The cached catalog is shown before any scan starts.
            entries.value = cached.entries
            message.value = cached.message
            if (rebuild || library.needsScan) {
                message.value = "Indexing trainer folder…"
                // The scan stops by itself when this job is cancelled.
                val full = withContext(Dispatchers.IO) {
                    library.scan { count -> message.value = "Indexing trainer folder… $count trainer files" }
                }
                entries.value = full.entries
                message.value = full.message
            }
            // Reached only when loading and any scan succeeded; the bump restarts the selection
            // load in TrainerBrowser.
            revision.intValue++
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the job instead of showing as a scan error.
            throw e
        } catch (e: Exception) {
            message.value = "Cannot scan trainer library: ${e.message}"
        } finally {
            // A cancelled job leaves the flag alone, so it does not clear the scanning state that
            // the replacing job has set.
            if (isActive) scanning.value = false
        }
    }
}

/**
 * Registers a content observer on the trainer folder, if one is set, and
 * unregisters it again when the effect is disposed.
 */
internal fun DisposableEffectScope.folderObserverEffect(
    scope: CoroutineScope,
    writingNow: State<Boolean>,
    message: MutableState<String?>,
    folder: MutableState<Uri?>,
    context: Context,
): DisposableEffectResult {
    // The last pending change report; each new change cancels it, so a burst of changes ends in
    // one update.
    var pending: Job? = null
    // Callbacks are delivered on the main thread, where the Compose state below is written.
    val main = Handler(Looper.getMainLooper())
    val observer = object : android.database.ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            pending?.cancel()
            pending = scope.launch {
                // Changes seen while this screen is importing are not reported.
                if (!writingNow.value) message.value = "Trainer folder changed"
            }
        }
    }
    val current = folder.value
    // False when no folder is set or registration throws; notifications cover files under the tree
    // as well.
    val registered = current != null && runCatching {
        context.contentResolver.registerContentObserver(current, true, observer)
    }.isSuccess
    // Unregisters only what was registered, and drops any report still waiting.
    return onDispose {
        if (registered) context.contentResolver.unregisterContentObserver(observer)
        pending?.cancel()
    }
}

/**
 * Runs a store change for the target game off the main thread and puts its result in active.
 */
internal fun changeTrainer(online: Boolean, scope: CoroutineScope, writing: MutableState<Boolean>, scanning: MutableState<Boolean>, loadedKey: MutableState<String?>, target: MutableState<String?>, context: Context, active: MutableState<Selection?>, message: MutableState<String?>, block: (TrainerStore) -> Selection?) {
    // Same conditions as ready in TrainerBrowser, checked again here so a tap on a stale enabled
    // control does nothing.
    if (online || writing.value || scanning.value || loadedKey.value != target.value) return
    val key = target.value ?: return
    // Set before launching, so a second tap before the coroutine starts is already refused.
    writing.value = true
    scope.launch {
        try {
            val selection = withContext(Dispatchers.IO) {
                block(TrainerStore(context, key))
            }
            // The returned selection replaces the active one; a removal returns null, which clears
            // it. On failure active is left as it was.
            active.value = selection
            message.value = "Saved for the next fresh game start."
        } catch (e: Exception) {
            message.value = "Cannot save trainer: ${e.message}"
        } finally {
            writing.value = false
        }
    }
}
fun onChooseFolderClick(chooseFolder: ManagedActivityResultLauncher<Uri?, Uri?>, folder: MutableState<Uri?>) {
    // Starts the picker at the current folder, or at the system default when none is set.
    chooseFolder.launch(folder.value)
}
fun onRescanClick(scope: CoroutineScope, scanJob: MutableState<Job?>, library: TrainerLibrary, scanning: MutableState<Boolean>, entries: MutableState<List<TrainerEntry>>, message: MutableState<String?>, revision: MutableIntState) {
    // Always a full rescan, unlike the resume refresh.
    refresh(scope, scanJob, library, scanning, entries, message, revision, true)
}
fun onToggleListOnly(listOnly: MutableState<Boolean>) {
    listOnly.value = !listOnly.value
}
@Composable
fun modeLabel(listOnly: MutableState<Boolean>, textButton: RowScope) {
    Text(if (listOnly.value) "Show trainer options" else "Show trainer list")
}

// The actions below hand changeTrainer() the store update to apply.
private fun selectEntry(
    library: TrainerLibrary,
    selected: TrainerEntry,
    online: Boolean,
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    loadedKey: MutableState<String?>,
    target: MutableState<String?>,
    context: Context,
    active: MutableState<Selection?>,
    message: MutableState<String?>,
) {
    // Saves the entry's bytes as the game's selection, as returned by the catalog's verifiedBytes.
    changeTrainer(online, scope, writing, scanning, loadedKey, target, context, active, message) {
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
    target: MutableState<String?>,
    context: Context,
    active: MutableState<Selection?>,
    message: MutableState<String?>,
    v: Boolean,
) {
    changeTrainer(online, scope, writing, scanning, loadedKey, target, context, active, message) {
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
    target: MutableState<String?>,
    context: Context,
    active: MutableState<Selection?>,
    message: MutableState<String?>,
    v: Boolean,
) {
    changeTrainer(online, scope, writing, scanning, loadedKey, target, context, active, message) {
        it.option(s, i, v)
    }
}

private fun removeSelection(
    online: Boolean,
    scope: CoroutineScope,
    writing: MutableState<Boolean>,
    scanning: MutableState<Boolean>,
    loadedKey: MutableState<String?>,
    target: MutableState<String?>,
    context: Context,
    active: MutableState<Selection?>,
    message: MutableState<String?>,
) {
    changeTrainer(online, scope, writing, scanning, loadedKey, target, context, active, message) {
        // Returns null after removing, so changeTrainer() clears the active selection.
        it.remove()
        null
    }
}

@Composable
fun TrainerToggle(label: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles and is announced as a switch; the Switch itself takes no clicks, so
    // each tap changes the value once.
    val interaction = Modifier.toggleable(checked, enabled, role = Role.Switch, onValueChange = onChange)
    ListItem(
        modifier = interaction,
        headlineContent = { Text(label) },
        trailingContent = { Switch(checked, onCheckedChange = null, enabled = enabled) },
    )
}

/** A block of related controls on a card. */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), content = content)
    }
}

/**
 * A button showing [value] that opens a menu of [items], marking those in [readyNames]; [footer]
 * explains the choice under it.
 */
@Composable
private fun ListPicker(
    label: String, value: String, items: List<String>, footer: String?, expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit, readyNames: Set<String>, onSelect: (Int) -> Unit,
) {
    Text(label, style = MaterialTheme.typography.labelMedium)
    Box {
        // Disabled when there is nothing to choose.
        OutlinedButton(onClick = { onExpandedChange(true) }, enabled = items.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text(value)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            // Items are marked by label text, so any item whose label is in readyNames gets the
            // check mark.
            items.forEachIndexed { index, item ->
                DropdownMenuItem(text = { Text(if (item in readyNames) "$item \u2713" else item) }, onClick = { onSelect(index) })
            }
        }
    }
    footer?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/** The label of the game [target] names among [choices], else the key itself, else a prompt. */
private fun targetGameName(target: String?, choices: List<Pair<String, String>>): String =
    choices.firstOrNull { it.first == target }?.second ?: target ?: "Choose a matching game / revision"
