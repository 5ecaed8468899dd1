/*
 * Runs the export on the IO dispatcher, then reports the outcome.
 */
package com.renrivio.haku_x.advanced

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportRecords(
    context: Context,
    uri: Uri,
    onBusy: (Boolean) -> Unit
) {
    val error = withContext(Dispatchers.IO) {
        exportWork(context, uri).exceptionOrNull()
    }
    // Cleared on both success and failure, once the IO work has returned.
    onBusy(false)
    showMessage(context, if (error == null) "Advanced files exported" else "Export failed: " + error.message)
}
