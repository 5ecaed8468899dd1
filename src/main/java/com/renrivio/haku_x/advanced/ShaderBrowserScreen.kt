/*
 * Renders a shader preset browser that lets the user walk shader packs folder by folder, filter by
 * name, and pick a preset globally or for one game. All state lives in remembered Compose values;
 * the file-level helpers take that state as parameters and change it after store calls succeed.
 * Blocking store work (listing, importing, downloading, deleting) runs on Dispatchers.IO, then
 * results are written back from the screen's coroutine scope. A shared busy flag keeps import,
 * download and delete from overlapping, and an AtomicBoolean lets the user, or leaving the screen,
 * stop a running import or download.
 */
package com.renrivio.haku_x.advanced

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.ui.common.SubScreen
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null game means the global selection is edited; a non-null game edits that game's override,
 * and "Use global" drops it.
 */
@Composable
fun ShaderBrowserScreen(
    game: String?,
    onBack: () -> Unit,
    onKeys: () -> Unit,
    onSelected: () -> Unit,
) {
    val context = LocalContext.current
    // One store per composition; every read and write below goes through it.
    val store = remember { ShaderStore(context) }
    val scope = rememberCoroutineScope()
    // Plain remember, not saveable: after recreation the selection is read again from the store.
    val selected = remember { mutableStateOf(store.selected(game)) }
    val own = remember { mutableStateOf(game != null && store.hasOverride(game)) }
    val presets = remember { mutableStateOf(emptyList<String>()) }
    val roots = remember { mutableStateOf(emptyList<String>()) }
    // Starts in the folder of the current preset and survives configuration changes, so the user
    // comes back to where they were.
    val folder = rememberSaveable { mutableStateOf(ShaderCatalog.parent(selected.value.preset)) }
    val query = rememberSaveable { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val canCancel = remember { mutableStateOf(true) }
    val progress = remember { mutableStateOf("") }
    val packs = remember { mutableStateOf(false) }
    val deleting = rememberSaveable { mutableStateOf<String?>(null) }
    // Atomic because the import and download cancel checks poll it from IO threads while the UI
    // thread sets it.
    val cancel = remember { AtomicBoolean(false) }
    val listState = rememberLazyListState()
    // Runs once per composition; on failure loading is cleared here because reload only clears it
    // after success.
    LaunchedEffect(Unit) {
        runCatching { reload(store, presets, roots, loading) }.onFailure {
            loading.value = false
            message.value = it.message ?: "Could not read shader packs"
        }
    }
    // Any change of folder or search text jumps the list back to its first row.
    LaunchedEffect(folder.value, query.value) { listState.scrollToItem(0) }
    val canGoUp = folder.value.isNotEmpty()
    // Enabled only below the root, so back moves up one folder and clears the search; at the root
    // the system back reaches the caller.
    BackHandler(canGoUp) {
        folder.value = ShaderCatalog.up(folder.value)
        query.value = ""
    }
    // OpenDocument returns null when the user cancels the picker, and then nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importPack(cancel, scope, busy, progress, context, store, presets, roots, loading, folder, query, message, uri)
    }
    // Leaving the screen sets the cancel flag so a running import or download stops polling and
    // fails as cancelled.
    DisposableEffect(Unit) { onDispose { cancel.set(true) } }
    // Recomputed only when the lists, folder or query change.
    val entries = remember(presets.value, roots.value, folder.value, query.value) {
        // At the root each pack root is shown as a directory whose name and path are the same root
        // string.
        val base = if (folder.value.isEmpty()) roots.value.map { ShaderCatalog.Entry(it, it, true) }
            else ShaderCatalog.entries(presets.value, folder.value)
        // contains("") is true, so an empty query keeps every entry.
        base.filter { it.name.contains(query.value, ignoreCase = true) }
    }
    val subtitle = when {
        game == null -> "Global graphics"
        own.value -> "Graphics for this game"
        else -> "This game · using global"
    }
    SubScreen(
        "Shaders",
        onBack = {
            if (folder.value.isNotEmpty()) {
                folder.value = ShaderCatalog.up(folder.value)
                query.value = ""
            } else {
                onBack()
            }
        },
        subtitle = subtitle,
        actions = { TextButton(onKeys) { Text("Keys") } },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // After the control changes the selection, the state is read again from the store, the
            // lists are reloaded in the background, and the caller is told.
            RenderUpdateControl(game, selected.value) {
                selected.value = store.selected(game)
                own.value = game != null && store.hasOverride(game)
                scope.launch {
                    runCatching { reload(store, presets, roots, loading) }.onFailure {
                        loading.value = false
                        message.value = it.message ?: "Could not read shader packs"
                    }
                }
                onSelected()
            }
            Text(
                "Selected: ${selected.value.preset.substringAfterLast('/').ifEmpty { "Off" }}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.SpaceBetween) {
                TextButton({
                    folder.value = ShaderCatalog.up(folder.value)
                    query.value = ""
                }, enabled = folder.value.isNotEmpty()) { Text("Up") }
                // Saves a default ShaderSelection through the same path as picking a preset.
                TextButton({ save(store, game, selected, own, onSelected, message, ShaderSelection()) }, enabled = !busy.value) { Text("Off") }
                if (game != null) TextButton({
                    runCatching {
                        // Clears this game's override; the selection read back afterwards is
                        // whatever the store now returns for the game.
                        store.reset(game)
                        selected.value = store.selected(game)
                        own.value = false
                        onSelected()
                    }.onFailure { message.value = "Could not reset preset" }
                }, enabled = !busy.value) { Text("Use global") }
                TextButton({ packs.value = true }, enabled = !busy.value) { Text("Packs") }
            }
            OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                label = { Text("Search presets") }, singleLine = true)
            // Builds the breadcrumb: "libretro-x/slang-shaders-master/crt" gives "Libretro shaders
            // · <date> / crt", since the first segment gets its friendly name and segments
            // starting with "slang-shaders-" are dropped.
            val parts = folder.value.split('/').filter { it.isNotEmpty() }
            val labels = parts.mapIndexed { index, part -> if (index == 0) friendly(store, part) else part }.filter { !it.startsWith("slang-shaders-") }.joinToString(" / ")
            Text(labels.ifEmpty { "Shader packs" }, style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Text(progress.value, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Hidden during deletion, because deletePack takes no cancel check.
                    if (canCancel.value) TextButton({ cancel.set(true) }) { Text("Cancel") }
                }
            }
            if (message.value.isNotEmpty()) Text(message.value, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            // Shown only until the first successful reload, or cleared after a failed one.
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(Modifier.weight(1f), state = listState) {
                if (!loading.value && entries.isEmpty()) item { Text("No shaders found in this folder.", Modifier.padding(16.dp)) }
                // Entries are keyed by path, so paths in one list must be unique or the lazy list
                // throws.
                items(entries.size, key = { entries[it].path }) { index ->
                    val entry = entries[index]
                    Row(
                        Modifier.fillMaxWidth().combinedClickable(onClick = {
                            if (entry.directory) {
                                // Opening a directory also clears the search so the new folder is
                                // not filtered by the old text.
                                folder.value = ShaderCatalog.open(presets.value, entry)
                                query.value = ""
                            } else if (!busy.value) {
                                // copy keeps the other fields of the current selection and swaps
                                // only the preset path.
                                val next = selected.value.copy(preset = entry.path)
                                save(store, game, selected, own, onSelected, message, next)
                            }
                        }, onLongClick = {
                            if (!busy.value) {
                                // Only top-level roots named libretro-… or pack-… can be deleted;
                                // the built-in roots and nested folders ignore long presses.
                                if (entry.directory && '/' !in entry.path && (entry.path.startsWith("libretro-") || entry.path.startsWith("pack-"))) {
                                    deleting.value = entry.path
                                }
                            }
                        }).padding(horizontal = 16.dp, vertical = 10.dp),
                        Arrangement.SpaceBetween,
                    ) {
                        // Files get a dot prefix, and the file whose path equals the selected
                        // preset is bold.
                        Text("${if (entry.directory) "" else "· "}${entry.name}", Modifier.weight(1f),
                            fontWeight = if (!entry.directory && entry.path == selected.value.preset) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
                        if (entry.directory) Text("›", style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
            Text("Keys → Next shader: cycles presets in the selected folder.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
    }
    // Copied to a local so it can be smart-cast and captured after deleting is cleared.
    val deletingPack = deleting.value
    if (deletingPack != null) AlertDialog(
        onDismissRequest = { deleting.value = null },
        title = { Text("Delete shader pack?") },
        text = { Text("Delete ${friendly(store, deletingPack)} and all its presets, shader sources and textures? Affected global and per-game selections will switch Off. This cannot be undone.") },
        confirmButton = {
            TextButton({
                // The dialog is closed before the work starts; the coroutine uses the captured
                // deletingPack.
                deleting.value = null
                busy.value = true
                canCancel.value = false
                progress.value = "Deleting shader pack…"
                scope.launch {
                    runCatching {
                        // Only the file deletion runs on IO; the state reads and writes that
                        // follow run on the scope's dispatcher.
                        withContext(Dispatchers.IO) { store.deletePack(deletingPack) }
                        selected.value = store.selected(game)
                        own.value = game != null && store.hasOverride(game)
                        // Returns to the root, since the open folder may have belonged to the
                        // deleted pack.
                        folder.value = ""
                        query.value = ""
                        reload(store, presets, roots, loading)
                    }.onSuccess {
                        message.value = "Deleted shader pack"
                    }.onFailure {
                        message.value = it.message ?: "Could not delete shader pack"
                    }
                    // Runs after either outcome, so the buttons are enabled again and Cancel
                    // becomes available once more.
                    busy.value = false
                    canCancel.value = true
                }
            }, enabled = !busy.value) { Text("Delete") }
        },
        dismissButton = { TextButton({ deleting.value = null }) { Text("Cancel") } },
    )
    if (packs.value) AlertDialog(
        onDismissRequest = { packs.value = false },
        title = { Text("Shader Packs") },
        text = { Text("Download RetroArch Libretro shader sources, import a ZIP, or use previously imported folders.") },
        confirmButton = {
            TextButton({
                // The dialog closes first; download then refuses to start if another job holds
                // busy.
                packs.value = false
                download(cancel, scope, busy, progress, context, store, presets, roots, loading, folder, query, message)
            }, enabled = !busy.value) { Text("Download\nLibretro") }
        },
        dismissButton = { TextButton({ packs.value = false; picker.launch(arrayOf("*/*")) }, enabled = !busy.value) { Text("Import\nZIP") } },
    )
}

/**
 * Installs built-ins before listing, so they appear even on a first run; both lists come from one
 * IO hop.
 */
private suspend fun reload(
    store: ShaderStore,
    presets: MutableState<List<String>>,
    roots: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) {
    val loaded = withContext(Dispatchers.IO) {
        store.installBuiltins()
        store.presets() to store.packRoots()
    }
    presets.value = loaded.first
    roots.value = loaded.second
    // Only reached on success; callers that catch a failure clear loading themselves.
    loading.value = false
}

/**
 * Turns a pack root or path into a label: nested paths show their last segment, dated roots show
 * the modification time of that folder under store.root in short date and time format.
 */
private fun friendly(store: ShaderStore, path: String) = when {
    '/' in path -> path.substringAfterLast('/')
    path == "builtin-v1" -> "Built-in examples"
    path == "renderupdate-v1" -> "RenderUpdate · SMAA / adaptive sharpening"
    path.startsWith("libretro-") -> "Libretro shaders · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(File(store.root, path).lastModified()))}"
    path.startsWith("pack-") -> "Imported pack · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(File(store.root, path).lastModified()))}"
    else -> path
}

/**
 * Persists first, so the selection and override flag change only if the store accepted the write.
 */
private fun save(
    store: ShaderStore,
    game: String?,
    selected: MutableState<ShaderSelection>,
    own: MutableState<Boolean>,
    onSelected: () -> Unit,
    message: MutableState<String>,
    next: ShaderSelection,
) = runCatching {
    store.save(game, next)
    selected.value = next
    // Any per-game save becomes an override; a global save never sets own.
    own.value = game != null
}.onSuccess {
    // For a preset "a/b/crt.slangp" this reads "Selected crt.slangp".
    message.value = "Selected ${next.preset.substringAfterLast('/').ifEmpty { "Off" }}"
    onSelected()
}.onFailure { message.value = it.message ?: "Could not save preset" }

private fun importPack(
    cancel: AtomicBoolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<String>,
    context: Context,
    store: ShaderStore,
    presets: MutableState<List<String>>,
    roots: MutableState<List<String>>,
    loading: MutableState<Boolean>,
    folder: MutableState<String>,
    query: MutableState<String>,
    message: MutableState<String>,
    uri: Uri,
) {
    // Refuses to start while import, download or delete is running; the cancel flag is reset
    // because an earlier cancel may have left it set.
    if (busy.value) return
    busy.value = true
    cancel.set(false)
    progress.value = "Importing shader pack…"
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // A null stream from the resolver becomes an error; the stream is closed after
                // import, whose result is reported as the number of presets.
                context.contentResolver.openInputStream(uri)?.use { store.import(it) { cancel.get() } } ?: error("Cannot open ZIP")
            }
        }
        // Cleared before the reload so the buttons come back even if listing then fails.
        busy.value = false
        result.onSuccess {
            runCatching { reload(store, presets, roots, loading) }.onFailure {
                loading.value = false
                message.value = it.message ?: "Could not read shader packs"
                // A failed reload skips the folder reset and the success message.
                return@onSuccess
            }
            // Returns to the root, where the new pack is listed among the roots.
            folder.value = ""
            query.value = ""
            message.value = "Imported $it presets. Open the new pack."
        }.onFailure {
            // Any failure after the flag was set is reported as cancelled, whatever its actual
            // cause.
            message.value = if (cancel.get()) "Import cancelled" else "Import failed: ${it.message}"
        }
    }
}

private fun download(
    cancel: AtomicBoolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    progress: MutableState<String>,
    context: Context,
    store: ShaderStore,
    presets: MutableState<List<String>>,
    roots: MutableState<List<String>>,
    loading: MutableState<Boolean>,
    folder: MutableState<String>,
    query: MutableState<String>,
    message: MutableState<String>,
) {
    // Same guard and cancel reset as importPack.
    if (busy.value) return
    busy.value = true
    cancel.set(false)
    progress.value = "Connecting to Libretro…"
    scope.launch {
        // Progress updates are only posted while this download coroutine is still active
        val job = coroutineContext[Job]
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // Downloads through the app cache directory with the same cancel check; each
                // progress text is moved to the screen's scope, and the fetched result is handed
                // to store.importOfficial.
                ShaderDownload.fetch(context.cacheDir, { cancel.get() }, { text ->
                    if (job?.isActive == true) scope.launch { progress.value = text }
                }) { store.importOfficial(it) { cancel.get() } }
            }
        }
        // Cleared whatever the result, before any reload.
        busy.value = false
        result.onSuccess {
            runCatching { reload(store, presets, roots, loading) }.onFailure {
                loading.value = false
                message.value = it.message ?: "Could not read shader packs"
                return@onSuccess
            }
            folder.value = ""
            query.value = ""
            message.value = "Installed $it presets. Open Libretro shaders."
        }.onFailure {
            // Non-cancel failures point the user to Import ZIP instead.
            message.value = if (cancel.get()) "Download cancelled" else "Download failed: ${it.message}. Try Import ZIP."
        }
    }
}
