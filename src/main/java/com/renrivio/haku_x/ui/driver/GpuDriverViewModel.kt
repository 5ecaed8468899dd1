package com.renrivio.haku_x.ui.driver

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.GpuDriverHelper.DriverMetadata
import com.renrivio.haku_x.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the driver screen shows: the installed packages and the one in use (null: the system driver). */
data class GpuDriverState(
    val loading: Boolean = true,
    val busy: Boolean = false,
    val inUse: String? = null,
    /** The package in use whose files are gone. */
    val orphan: DriverMetadata? = null,
    val drivers: List<DriverMetadata> = emptyList(),
)

/** Backs the GPU driver screen; every change ends in a one-off [notice]. */
class GpuDriverViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(GpuDriverState())
    val state: StateFlow<GpuDriverState> = _state

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    init {
        viewModelScope.launch { reload() }
    }

    private suspend fun reload() {
        val app: Application = getApplication()
        val (drivers, inUse) = withContext(Dispatchers.IO) {
            GpuDriverHelper.availableDrivers(app) to GpuDriverHelper.selected(app)
        }
        val orphan = inUse?.takeIf { path -> drivers.none { it.path == path } }?.let { GpuDriverHelper.selectedMetadata(app) }
        _state.value = GpuDriverState(loading = false, inUse = inUse, orphan = orphan, drivers = drivers)
    }

    /** Runs [job] off the main thread with the controls locked, then shows the notice it returns. */
    private fun change(job: (Application) -> Int) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        val app: Application = getApplication()
        viewModelScope.launch {
            val notice = withContext(Dispatchers.IO) {
                try {
                    job(app)
                } catch (e: GpuDriverHelper.DriverException) {
                    e.reason
                }
            }
            reload()
            _notice.value = app.getString(notice)
        }
    }

    fun add(uri: Uri) = change { app ->
        GpuDriverHelper.install(app) { app.contentResolver.openInputStream(uri) ?: throw GpuDriverHelper.DriverException(R.string.gpu_driver_err_unreadable) }
        R.string.gpu_driver_added
    }

    fun useSystem() = change { app ->
        GpuDriverHelper.select(app, null)
        R.string.gpu_driver_system_selected
    }

    fun use(d: DriverMetadata) = change { app ->
        GpuDriverHelper.select(app, d)
        R.string.gpu_driver_selected
    }

    fun delete(d: DriverMetadata) = change { app ->
        val inUse = GpuDriverHelper.selected(app) == d.path
        GpuDriverHelper.delete(app, d)
        if (inUse) R.string.gpu_driver_deleted_in_use else R.string.gpu_driver_deleted
    }

    fun deleteOrphan() {
        _state.value.orphan?.let(::delete)
    }

    fun noticeShown() {
        _notice.value = null
    }

    companion object {
        /** A package's name, or its folder's when the metadata has none. */
        fun label(d: DriverMetadata): String = d.name ?: File(d.path).name
    }
}
