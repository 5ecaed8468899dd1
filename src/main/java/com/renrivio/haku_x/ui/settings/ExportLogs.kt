/*
 * Exports the logs to the given document Uri and reports the outcome in a snackbar.
 * announceLogsExport runs the export on the IO dispatcher, then shows a success message with the
 * returned name, or a failure message when the name is null.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.ui.common.notify

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportLogs(context: Context, destination: Uri): String? {
    return Logs.export(context, destination)
}

suspend fun announceLogsExport(snackbar: SnackbarHostState, scope: CoroutineScope, context: Context, doc: Uri) {
    // The export runs on Dispatchers.IO rather than the caller's dispatcher; the result is back on
    // the caller's context before the snackbar is shown.
    val name = withContext(Dispatchers.IO) { exportLogs(context, doc) }
    val message = when {
        name != null -> context.getString(R.string.settings_export_logs_done, name)
        else -> context.getString(R.string.settings_export_logs_failed)
    }
    notify(snackbar, scope, message)
}
