/*
 * Shows a release in a Compose dialog and runs its download in a coroutine started from the
 * composition's scope. Four pieces of remembered state drive what is shown: `job` while a download
 * runs, `progress` for the status or error line, `failed` after an error, and `installed` after
 * the installer was handed the APK. `busy` is simply `job != null`, so it is true exactly while a
 * download coroutine runs. While busy, Download is disabled and outside taps do not close the
 * dialog. Once installed, Download is hidden and the dismiss button reads OK.
 */
package com.renrivio.haku_x.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.advanced.updateDownloadProgress
import com.renrivio.haku_x.data.Updates
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Offers [release]: its notes, then Download, which fetches and checks the APK (size, checksum,
 * signer, version) and hands it to the system installer. A failed download can be tried again;
 * Later closes the dialog and stops a running download.
 */
@Composable
fun UpdateDialog(release: Updates.Release, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set when a download is launched and cleared in its `finally`, so it is non-null only while
    // that coroutine runs.
    var job by remember { mutableStateOf<Job?>(null) }
    // The progress line while downloading, the failure once it failed.
    val progress = remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var installed by remember { mutableStateOf(false) }

    fun download() {
        failed = false
        // Clears an earlier failure and shows the plain "downloading" line at once, before the
        // first byte-count callback arrives.
        updateDownloadProgress(context.getString(R.string.update_downloading), progress)
        job = scope.launch {
            try {
                // Each callback turns the byte counts into a whole percent, e.g. done 3_500_000 of
                // total 7_000_000 gives 3_500_000 * 100 / 7_000_000 = 50.
                val apk = Updates.download(context, release) { done, total ->
                    updateDownloadProgress(context.getString(R.string.update_downloading_percent, (done * 100 / total).toInt()), progress)
                }
                Updates.install(context, apk)
                progress.value = null
                installed = true
            } catch (e: CancellationException) {
                // Rethrown so that Later's cancel() ends the coroutine quietly instead of being
                // shown as a failed download; `finally` still clears `job`.
                throw e
            } catch (e: Exception) {
                failed = true
                // The exception's message replaces the progress line and appears under the
                // "download failed" text.
                progress.value = e.message
            } finally {
                // Clearing the job re-enables the Download/Retry button and allows dismissal
                // again, whether the download succeeded, failed or was cancelled.
                job = null
            }
        }
    }

    // Recomputed on every recomposition from `job`, which is state, so the buttons and dismiss
    // handling follow the coroutine's lifetime.
    val busy = job != null
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(release.title, style = MaterialTheme.typography.titleMedium)
                Text(release.version, style = MaterialTheme.typography.bodySmall)
                Text(release.notes.ifBlank { stringResource(R.string.update_no_notes) })
                if (failed) Text(stringResource(R.string.update_download_failed), color = MaterialTheme.colorScheme.error)
                if (installed) Text(stringResource(R.string.update_installed))
                progress.value?.let { Text(it) }
            }
        },
        confirmButton = {
            if (!installed) TextButton(onClick = ::download, enabled = !busy) {
                Text(stringResource(if (failed) R.string.update_retry else R.string.update_download))
            }
        },
        dismissButton = {
            TextButton(onClick = { job?.cancel(); onDismiss() }) {
                Text(stringResource(if (installed) android.R.string.ok else R.string.update_later))
            }
        },
    )
}
