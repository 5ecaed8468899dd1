package com.renrivio.haku_x.ui.mods

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.TrainerEntry
import com.renrivio.haku_x.data.TrainerLibrary
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.data.TrainerStore.Selection
import com.renrivio.haku_x.ui.library.LibraryState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun refreshWith(scope: CoroutineScope, scanJob: MutableState<Job?>, library: TrainerLibrary, scanning: MutableState<Boolean>, entries: MutableState<List<TrainerEntry>>, message: MutableState<String?>, revision: MutableIntState, rebuild: Boolean) {
    refresh(scope, scanJob, library, scanning, entries, message, revision, rebuild)
}
fun refreshCallback(refreshNow: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    // Reading the state at call time picks up the most recent callback.
    return refreshNow.value
}
fun isWritingNow(writingNow: State<Boolean>): Boolean {
    return writingNow.value
}
fun onResumeEffect(refreshNow: State<(Boolean) -> Unit>, lifecycleScope: LifecycleResumePauseEffectScope): LifecyclePauseOrDisposeEffectResult {
    // A resume rescans without a rebuild.
    refreshNow.value(false)
    // Nothing to undo when the screen pauses.
    return lifecycleScope.onPauseOrDispose { }
}
private fun onFolderPicked(uri: Uri?, context: Context, library: TrainerLibrary, scope: CoroutineScope, folder: MutableState<Uri?>, scanJob: MutableState<Job?>, scanning: MutableState<Boolean>, entries: MutableState<List<TrainerEntry>>, message: MutableState<String?>, revision: MutableIntState) {
    // A cancelled picker returns null.
    uri ?: return
    // A failure in persisting the permission or setting the folder ends here with a message, and
    // the folder state keeps its old value.
    runCatching {
        Storage.persistPermission(context, uri, false)
        library.setFolder(uri)
        // Re-picking the current folder leaves the state value unchanged and notifies no
        // observers, so a full rebuild is started explicitly.
        if (folder.value == uri) {
            refresh(scope, scanJob, library, scanning, entries, message, revision, true)
        } else {
            folder.value = uri
        }
    }.onFailure { message.value = "Cannot select folder: ${it.message}" }
}
private fun onFilesPicked(uris: List<Uri>, scope: CoroutineScope, context: Context, library: TrainerLibrary, writing: MutableState<Boolean>, message: MutableState<String?>, entries: MutableState<List<TrainerEntry>>, revision: MutableIntState) {
    // An empty list means the picker was cancelled.
    if (uris.isEmpty()) return
    scope.launch {
        importFiles(context, library, writing, message, entries, revision, uris)
    }
}
private fun changeTrainer(online: Boolean, scope: CoroutineScope, writing: MutableState<Boolean>, scanning: MutableState<Boolean>, loadedKey: MutableState<String?>, target: MutableState<String?>, context: Context, active: MutableState<Selection?>, message: MutableState<String?>, block: (Selection) -> Selection) {
    // Changes are refused while online, while a save or scan is running, or while the loaded state
    // belongs to a game other than the current target.
    if (online || writing.value || scanning.value || loadedKey.value != target.value) return
    val key = target.value ?: return
    // Set before launching so a second tap is rejected at once; the finally block clears it after
    // either success or failure.
    writing.value = true
    scope.launch {
        try {
            val selection = withContext(Dispatchers.IO) {
                TrainerStore.update(context, key, block)
            }
            active.value = selection
            message.value = "Saved for the next fresh game start."
        } catch (e: Exception) {
            message.value = "Cannot save trainer: ${e.message}"
        } finally {
            writing.value = false
        }
    }
}
private fun LazyListScope.entries(visible: List<TrainerEntry>, selected: TrainerEntry?, picked: MutableState<TrainerEntry?>, wide: Boolean, listOnly: MutableState<Boolean>, writing: MutableState<Boolean>, online: Boolean, active: MutableState<Selection?>) {
    // Rows are keyed by id, so ids must be unique within the visible list; the lazy list throws on
    // duplicate keys.
    items(visible, key = { it.id }) { entry ->
        EntryRow(entry, entry == selected, {
            picked.value = entry
            // In the narrow layout, picking a row switches from the list to the details view.
            if (!wide) listOnly.value = false
        }, writing.value || online, entry.id == active.value?.id)
    }
}
@Composable
private fun trainerBrowserContent(online: Boolean, listOnly: MutableState<Boolean>, chooseFolder: ManagedActivityResultLauncher<Uri?, Uri?>, importFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>, scope: CoroutineScope, library: TrainerLibrary, writing: MutableState<Boolean>, scanning: MutableState<Boolean>, folder: MutableState<Uri?>, scanJob: MutableState<Job?>, entries: MutableState<List<TrainerEntry>>, message: MutableState<String?>, revision: MutableIntState, context: Context, detailsScroll: ScrollState, query: MutableState<String>, visible: List<TrainerEntry>, selected: TrainerEntry?, picked: MutableState<TrainerEntry?>, active: MutableState<Selection?>, gameKey: String, activeHere: Boolean, ready: Boolean, target: MutableState<String?>, gameMenu: MutableState<Boolean>, gameChoices: List<String>, matches: List<TrainerEntry>, libraryState: LibraryState, loadedKey: MutableState<String?>, padding: PaddingValues) {
    BoxWithConstraints(Modifier.padding(padding).fillMaxSize()) {
        trainerBrowserBox(online, listOnly, chooseFolder, importFiles, scope, library, writing, scanning, folder,
            scanJob, entries, message, revision, context, detailsScroll, query, visible, selected, picked, active,
            gameKey, activeHere, ready, target, gameMenu, gameChoices, matches, libraryState, loadedKey, this)
    }
}
fun onChooseFolderClick(chooseFolder: ManagedActivityResultLauncher<Uri?, Uri?>, folder: MutableState<Uri?>) {
    // The current folder is passed as the picker's starting location.
    chooseFolder.launch(folder.value)
}
fun onImportFilesClick(importFiles: ManagedActivityResultLauncher<Array<String>, List<Uri>>) {
    // Accepts any MIME type.
    importFiles.launch(arrayOf("*/*"))
}
fun onRescanClick(scope: CoroutineScope, scanJob: MutableState<Job?>, library: TrainerLibrary, scanning: MutableState<Boolean>, entries: MutableState<List<TrainerEntry>>, message: MutableState<String?>, revision: MutableIntState) {
    refresh(scope, scanJob, library, scanning, entries, message, revision, true)
}
fun onToggleListOnly(listOnly: MutableState<Boolean>) {
    listOnly.value = !listOnly.value
}
@Composable
fun modeLabel(listOnly: MutableState<Boolean>, textButton: RowScope) {
    Text(if (listOnly.value) "Show trainer options" else "Show trainer list")
}

private fun onQueryChange(query: MutableState<String>, text: String) {
    query.value = text
}
/**
 * Lowercase and zero-padded to 8 digits, e.g. 255 gives "000000ff"; hexKey gives "000000FF", so
 * the two are not interchangeable.
 */
private fun hexLabel(it: Long): CharSequence {
    return it.toString(16).padStart(8, '0')
}
private fun hexKey(it: Long): CharSequence {
    return "%08X".format(it)
}
private fun openGameMenu(gameMenu: MutableState<Boolean>) {
    gameMenu.value = true
}
