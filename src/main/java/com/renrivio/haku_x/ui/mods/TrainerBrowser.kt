package com.renrivio.haku_x.ui.mods

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.TrainerCatalog
import com.renrivio.haku_x.data.TrainerEntry
import com.renrivio.haku_x.data.TrainerLibrary
import com.renrivio.haku_x.data.TrainerLookup
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.library.LibraryState
import com.renrivio.haku_x.ui.library.LibraryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun TrainerBrowser(gameKey: String? = null, title: String = "", onBack: () -> Unit) {
    val context = LocalContext.current
    val library = remember { TrainerLibrary(context) }
    val scope = rememberCoroutineScope()
    // The library view model is only used when no game is given up front.
    val liveLibrary = if (gameKey == null) viewModel<LibraryViewModel>() else null
    val libraryState: LibraryState? = liveLibrary?.state?.collectAsStateWithLifecycle()?.value

    var folder by remember { mutableStateOf(library.folder) }
    var entries by remember { mutableStateOf<List<TrainerEntry>>(emptyList()) }
    var message by remember { mutableStateOf<String?>("") }
    var scanning by remember { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    var scanJob by remember { mutableStateOf<Job?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var pickedId by rememberSaveable { mutableStateOf<String?>(null) }
    var target by rememberSaveable { mutableStateOf(gameKey) }
    var gameMenuOpen by remember { mutableStateOf(false) }
    var active by remember { mutableStateOf<TrainerStore.Selection?>(null) }
    var loadedKey by remember { mutableStateOf<String?>(null) }
    var revision by remember { mutableIntStateOf(0) }
    var listOnly by rememberSaveable { mutableStateOf(false) }

    // Any running scan is cancelled first, so only one scan writes entries at a time. Every event
    // bumps revision, which makes the selection reload below run again.
    val refreshNow: (Boolean) -> Unit = { refresh: Boolean ->
        scanJob?.cancel()
        scanJob = scope.launch {
            library.combinedTrainers(library.folder, allowRead = true)
                .collect { event ->
                    when (event) {
                        is TrainerScanEvent.Progress -> {
                            scanning = true
                            entries = event.entries
                            revision++
                        }
                        is TrainerScanEvent.Finished -> {
                            scanning = false
                            entries = event.entries
                            if (refresh) {
                                message = "Scanned ${event.scanned} files. " +
                                    "Catalog has ${event.entries.size} ready trainers."
                            }
                            revision++
                        }
                    }
                }
        }
    }
    // Effects keep their first lambda, so they go through rememberUpdatedState to always call the
    // latest refreshNow.
    val refreshNowUpdated = rememberUpdatedState(refreshNow)
    val writingNow = rememberUpdatedState(writing)
    // This rescans on every resume and whenever the folder changes, without a summary message.
    // Only an explicit folder choice passes true.
    LifecycleResumeEffect(folder) {
        refreshNowUpdated.value(false)
        onPauseOrDispose { }
    }
    DisposableEffect(folder) {
        onDispose {
            scope.launch {
                // Changing the folder or leaving the screen clears the message, but only after any
                // import has finished writing. Polling every 100 ms keeps an import's result from
                // being wiped while it is still being built. writingNow is read instead of writing
                // so the loop sees the current value rather than the one captured at disposal.
                while (writingNow.value) {
                    delay(100)
                }
                message = ""
            }
        }
    }

    val chooseFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri: Uri? ->
        val tree = uri ?: return@rememberLauncherForActivityResult
        // setFolder may throw, so the folder state changes only after it succeeds.
        try {
            library.setFolder(tree)
            folder = tree
            message = "Trainer folder saved."
            refreshNow(true)
        } catch (e: Exception) {
            message = "Cannot use this folder: ${e.message}"
        }
    }
    val importFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            scope.launch {
                // Each file is tried on its own, so one failure does not stop the rest. Only the
                // first two failure messages are shown. For example, copying 1 file with 2 already
                // present reads "Copied 1 trainer file. 2 already installed."
                writing = true
                var copied = 0
                var equivalent = 0
                val failures = mutableListOf<String>()
                try {
                    uris.forEach { source ->
                        try {
                            when (library.copyTrainerIntoFolder(source)) {
                                TrainerImportOutcome.Copied -> copied++
                                TrainerImportOutcome.AlreadyAvailable -> equivalent++
                            }
                        } catch (e: Exception) {
                            failures += e.message ?: "failed to copy"
                        }
                    }
                    // A failure here or in building the message is reported by the outer catch.
                    // The finally block always clears writing.
                    library.updateSnapshotAfterImport(copied)
                    message = buildString {
                        append("Copied $copied trainer file")
                        if (copied != 1) append("s")
                        if (equivalent > 0) {
                            append(". $equivalent already installed")
                        }
                        if (failures.isNotEmpty()) {
                            append(". ${failures.size} failed: ").append(failures.take(2).joinToString())
                        }
                        append(".")
                    }
                    // A rescan runs only when something new was copied.
                    if (copied > 0) refreshNow(false)
                } catch (e: Exception) {
                    message = "Cannot update the trainer database: ${e.message}"
                } finally {
                    writing = false
                }
            }
        }
    }

    // loadedKey stays null while the saved selection loads. ready requires loadedKey == target, so
    // a stale selection is never shown as ready for a new target. On a load failure loadedKey is
    // still set, so ready can become true with no active trainer.
    LaunchedEffect(target, revision) {
        loadedKey = null
        active = null
        val key = target
        if (key != null) {
            try {
                active = withContext(Dispatchers.IO) {
                    loadTrainerSelection(context, key)
                }
            } catch (e: Exception) {
                message = "Saved trainer cannot be loaded: ${e.message}"
            }
        }
        loadedKey = key
    }

    // The saved selection is added as an entry so it still lists when its file is outside the
    // scanned folder. Its id is the file name without ".etm", which is the form compared when
    // choosing the selection and computing activeHere.
    val activeTrainer = active?.let { selection ->
        TrainerEntry(
            selection.file.name.removeSuffix(".etm"), selection.trainer, selection.file,
            listOf("Previously selected for this game")
        )
    }
    val catalog = remember(entries, activeTrainer) {
        TrainerCatalog.merge(entries + listOfNotNull(activeTrainer))
    }
    val lookup = remember(catalog) { TrainerLookup(catalog) }
    // Search text is lowercased to match the lowercased query. %08X only pads to at least eight
    // digits, so longer IDs print in full. For example, 0x1F becomes "0x0000001f".
    val searchText = remember(catalog) {
        catalog.associate { entry ->
            entry.id to listOf(
                entry.trainer.name, entry.trainer.note, entry.sources.joinToString(),
                entry.trainer.titleIds.joinToString { "0x%08X".format(it) }
            ).joinToString("\n").lowercase()
        }
    }
    // With a fixed gameKey the list narrows to that game's trainers, falling back to the whole
    // catalog when the lookup has none. A blank query keeps every entry.
    val filtered = remember(catalog, lookup, gameKey, query, searchText) {
        val needle = query.trim().lowercase()
        (if (gameKey != null) lookup.forGame(gameKey) ?: catalog else catalog)
            .filter { needle.isEmpty() || searchText[it.id]?.contains(needle) == true }
    }
    // Precedence is an explicit pick, then the trainer saved for this game, then the first row. A
    // pick hidden by the search falls through to the next rule.
    val selected = filtered.firstOrNull { it.id == pickedId }
        ?: filtered.firstOrNull { active?.file?.name == "${it.id}.etm" }
        ?: filtered.firstOrNull()
    val detailsScroll = rememberScrollState()
    // Scroll the details back to the top when the selection or the target game changes.
    LaunchedEffect(selected?.id, target) { detailsScroll.scrollTo(0) }

    // Library games with a known Title ID, keyed by their game key and labelled with title and version.
    val gameChoices = remember(libraryState?.visibleGames, libraryState?.info) {
        // Games with Title ID 0 are skipped. Duplicate keys keep their first entry, and labels
        // sort case-insensitively.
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
        // The text before the first '.' is parsed as base 16. Keys whose prefix does not parse go
        // under null, which no Title ID looks up.
        gameChoices.groupBy { (key, _) ->
            key.substringBefore('.').toLongOrNull(16)
        }
    }
    // Games whose Title ID appears in the selected trainer.
    val matchingGames = remember(gamesByTitle, selected?.trainer) {
        // Zero IDs are dropped and each game is listed once, even when the trainer repeats an ID.
        selected?.trainer?.titleIds.orEmpty()
            .filter { it != 0L }
            .distinct()
            .flatMap { gamesByTitle[it].orEmpty() }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
    }

    val onlinePlay = AdvancedStore(context).onlinePlay
    val selected1 = selected
    // Loading is blocked during online play, an import, a scan, or until the selection for the
    // current target has loaded.
    val ready = !onlinePlay && !writing && !scanning && target != null && loadedKey == target
    val activeHere = active?.file?.name?.removeSuffix(".etm") == selected1?.id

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
                    OutlinedButton(onClick = { chooseFolder.launch(null) }) { Text("Folder") }
                    OutlinedButton(onClick = {
                        importFiles.launch(arrayOf("application/octet-stream", "*/*"))
                    }) { Text("Import .etm") }
                }
            }
            // Both null and an empty string hide the message line.
            message?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (!listOnly && selected1 != null) {
                TrainerDetails(selected1, ready, activeHere, target, scrollState = detailsScroll)
            }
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
                        ListPicker(
                            label = "For game", value = targetGameName(target, gameChoices),
                            items = gameChoices.map { it.second },
                            footer = when {
                                // The first matching case wins. A fixed game comes before
                                // everything else, and an already chosen target shows no footer.
                                gameKey != null -> "There is no other game to choose."
                                target != null -> null
                                libraryState == null -> "Open the Library once to list installed games."
                                gameChoices.isEmpty() -> "No installed games were found."
                                matchingGames.isEmpty() -> "Compatible Title ID: " + selected1?.trainer?.titleIds
                                    ?.filter { it != 0L }
                                    ?.joinToString { "0x%016X".format(it) }
                                    .orEmpty() + ". This trainer's Title ID was not found among installed games."
                                else -> "No installed game uses this trainer's Title ID."
                            },
                            expanded = gameMenuOpen,
                            onExpandedChange = { gameMenuOpen = it },
                            readyNames = matchingGames.map { it.second }.toSet(),
                            onSelect = { index ->
                                gameChoices.getOrNull(index)?.first?.let { key ->
                                    target = key
                                    gameMenuOpen = false
                                    message = ""
                                }
                            },
                        )
                    }
                }
                // Rows are keyed by id, so ids must be unique here; LazyColumn rejects duplicate
                // keys.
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

@Composable
private fun TrainerDetails(
    state: TrainerEntry, ready: Boolean, activeHere: Boolean, target: String?,
    scrollState: ScrollState,
) {
    // The status is checked in order. "Active on this game" needs both ready and a matching saved
    // selection.
    val status = when {
        ready && activeHere -> "Active on this game"
        ready && target != null -> "Host-ready"
        target == null -> "Choose a game to load"
        else -> "Choose host to load"
    }
    Column(modifier = Modifier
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

            // Zero Title IDs are not shown.
            val displayTids = state.trainer.titleIds.filter { it != 0L }
            if (displayTids.isNotEmpty()) {
                Text(
                    text = "Compatible Title IDs: " + displayTids.joinToString { "0x%016X".format(it) },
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
        }
    }
}
