/*
 * Backs the Insignia setup wizard with an InsigniaStatus snapshot and two progress flows, one for
 * the dashboard install and one for the setup download. Each call that changes state writes prefs
 * and then calls refresh, which rebuilds the snapshot through read. Both jobs run on the IO
 * dispatcher inside viewModelScope and push progress into their flow as they go. When a job ends,
 * it is marked finished with any error message, and the status is refreshed.
 */
package com.renrivio.haku_x.ui.insignia

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Insignia
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.hdd.Dashboard
import com.renrivio.haku_x.data.hdd.HddStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Backs the Insignia setup wizard.
 *
 * The wizard's step state is not tracked in memory; it is re-read from prefs
 * and the HDD on every [refresh].
 */
class InsigniaViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = AppPrefs(app)
    private val hddRoot = HddStore(app).root

    /**
     * read uses prefs and hddRoot, so this property must stay declared after them or the first
     * snapshot would read them before they are initialized.
     */
    private val _status = MutableStateFlow(read())
    val status: StateFlow<InsigniaStatus> = _status

    private val _dashboardJob = MutableStateFlow<WizardJob?>(null)

    val dashboardJob: StateFlow<WizardJob?> = _dashboardJob

    private val _downloadJob = MutableStateFlow<WizardJob?>(null)
    val downloadJob: StateFlow<WizardJob?> = _downloadJob

    /**
     * Falls back to the exception's simple class name when it carries no message, so a failed job
     * never shows a null error.
     */
    private fun message(t: Throwable): String = t.message ?: t.javaClass.simpleName

    /**
     * network is true only when networkMode is exactly "insignia", and setup is true whenever a
     * setup URI resolves to non-null.
     */
    fun read() = InsigniaStatus(
        prefs.networkMode == "insignia",
        Dashboard.installed(hddRoot),
        Insignia.setupUri(getApplication()) != null,
        prefs.insigniaRegistered,
        Insignia.accounts(hddRoot),
    )

    fun refresh() {
        _status.value = read()
    }

    fun useInsignia() {
        prefs.networkMode = "insignia"
        refresh()
    }

    fun setRegistered(on: Boolean) {
        prefs.insigniaRegistered = on
        refresh()
    }

    fun installDashboard(uri: Uri) {
        // A job that is still running makes a repeat call a no-op, while a null or finished job is
        // replaced by a fresh zeroed WizardJob.
        if (_dashboardJob.value?.finished == false) return

        _dashboardJob.value = WizardJob()
        val app: Application = getApplication()

        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    // If openInputStream returns null, the !! throws inside runCatching, so the
                    // failure ends up in the job's error instead of crashing.
                    Dashboard.install({ app.contentResolver.openInputStream(uri)!! }, hddRoot) { done, total, what ->
                        _dashboardJob.update { it?.copy(done = done, total = total, what = what) }
                    }
                }
            }
            // update with it?.copy leaves the flow untouched if it was null; refresh afterwards
            // lets dashboard reflect what the install left on the HDD.
            _dashboardJob.update { it?.copy(finished = true, error = r.exceptionOrNull()?.let(::message)) }
            refresh()
        }
    }

    fun downloadSetup() {
        if (_downloadJob.value?.finished == false) return

        _downloadJob.value = WizardJob()
        val app: Application = getApplication()

        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    Insignia.download(app) { done, total ->
                        _downloadJob.update { it?.copy(done = done, total = total) }
                    }
                }
            }
            // As with the dashboard job, the download is marked finished even on failure, so
            // downloadSetup can be started again.
            _downloadJob.update { it?.copy(finished = true, error = r.exceptionOrNull()?.let(::message)) }
            refresh()
        }
    }

    fun chooseSetup(uri: Uri) {
        Storage.persistPermission(getApplication(), uri, false)
        prefs.insigniaSetupUri = uri.toString()
        refresh()
    }
}
