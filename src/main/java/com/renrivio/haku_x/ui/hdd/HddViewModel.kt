package com.renrivio.haku_x.ui.hdd

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.Dashboard
import com.renrivio.haku_x.data.hdd.HddStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the hard disk screen shows; [installing] is the dashboard copy's progress (done to total). */
data class HddState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val usage: HddStore.Usage? = null,
    val dashboard: Boolean = false,
    val installing: Pair<Long, Long>? = null,
    val saves: List<HddStore.TitleFolder> = emptyList(),
    val titleData: List<HddStore.TitleFolder> = emptyList(),
    val states: List<HddStore.TitleFolder> = emptyList(),
    val caches: List<HddStore.Cache> = emptyList(),
    /** A picked saves zip awaiting the user's go, with what it holds. */
    val review: Pair<Uri, HddStore.SavesZip>? = null,
)

/** Backs the hard disk screen: every job runs off the main thread and ends in a one-off [notice]. */
class HddViewModel(app: Application) : AndroidViewModel(app) {
    private val store = HddStore(app)

    private val _state = MutableStateFlow(HddState())
    val state: StateFlow<HddState> = _state

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    init {
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        val read = withContext(Dispatchers.IO) {
            HddState(
                loading = false,
                usage = store.usage(),
                dashboard = Dashboard.installed(store.root),
                saves = store.saves(),
                titleData = store.titleData(),
                states = store.states(),
                caches = store.caches(),
            )
        }
        _state.update { read.copy(busy = it.busy, installing = it.installing, review = it.review) }
    }

    private fun message(t: Throwable): String = t.message ?: t.javaClass.simpleName

    /**
     * Runs [job] with the controls locked, then reloads and shows the notice it returns; a failure
     * shows [failed] with the reason.
     */
    private fun run(failed: Int, job: (Application) -> String?) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        val app: Application = getApplication()
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { runCatching { job(app) } }
            _state.update { it.copy(busy = false, installing = null) }
            reload()
            _notice.value = r.getOrElse { "${app.getString(failed)}: ${message(it)}" }
        }
    }

    fun installDashboard(uri: Uri) {
        if (_state.value.busy) return
        _state.update { it.copy(installing = 0L to 0L) }
        run(R.string.hdd_dashboard_failed) { app ->
            Dashboard.install({ app.contentResolver.openInputStream(uri)!! }, store.root) { done, total, _ ->
                _state.update { it.copy(installing = done to total) }
            }
            app.getString(R.string.hdd_dashboard_done)
        }
    }

    /** Deletes a game's saves, game data or save states. */
    fun delete(dir: File) = run(R.string.common_delete) { store.delete(dir); null }

    fun clear(cache: HddStore.Cache) = run(R.string.hdd_cache_clear) { store.clear(cache); null }

    fun exportSaves(title: HddStore.TitleFolder, uri: Uri) = run(R.string.hdd_saves_export_failed) { app ->
        val n = app.contentResolver.openOutputStream(uri)!!.use { store.exportSaves(title, it) }
        app.resources.getQuantityString(R.plurals.hdd_saves_exported, n, n)
    }

    /** Reads a picked saves zip for the review, or says it holds none. */
    fun reviewImport(uri: Uri) = run(R.string.hdd_saves_import_failed) { app ->
        val zip = store.readSaves { app.contentResolver.openInputStream(uri)!! }
        if (zip.saves == 0) return@run app.getString(R.string.hdd_saves_import_none)
        _state.update { it.copy(review = uri to zip) }
        null
    }

    fun cancelImport() = _state.update { it.copy(review = null) }

    fun importSaves() {
        val uri = _state.value.review?.first ?: return
        _state.update { it.copy(review = null) }
        run(R.string.hdd_saves_import_failed) { app ->
            val n = store.importSaves { app.contentResolver.openInputStream(uri)!! }
            app.resources.getQuantityString(R.plurals.hdd_saves_imported, n, n)
        }
    }

    fun noticeShown() {
        _notice.value = null
    }
}
