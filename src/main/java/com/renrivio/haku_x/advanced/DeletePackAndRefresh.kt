package com.renrivio.haku_x.advanced

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deletePackAndRefresh(
    store: ShaderStore,
    game: String?,
    pack: String,
    selected: MutableState<String?>,
    own: MutableState<Boolean>,
    folder: MutableState<String>,
    query: MutableState<String>,
    presets: MutableState<List<String>>,
    roots: MutableState<List<String>>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    canCancel: MutableState<Boolean>,
) {
    // Deletion failure is captured, not thrown, so the refresh and busy reset below always run.
    val result = runCatching { withContext(Dispatchers.IO) { store.deletePack(pack) } }
    // The view is refreshed whether or not the deletion succeeded
    selected.value = store.selected(game)
    own.value = game != null && store.hasOverride(game)
    folder.value = ""
    query.value = ""
    // A reload failure sets a message, but a deletion outcome below overwrites it.
    runCatching { reload(store, presets, roots, loading) }.exceptionOrNull()?.let {
        message.value = it.message ?: "Could not refresh shader packs"
    }
    // Cleared only after the refresh, so the screen stays locked until the reloaded lists are in
    // place.
    busy.value = false
    canCancel.value = true
    if (result.isSuccess) message.value = "Shader pack deleted"
    result.exceptionOrNull()?.let {
        message.value = "Could not fully delete pack: ${it.message}. Affected selections are Off; retry deletion."
    }
}
