/*
 * Runs SnapshotWriter on the IO dispatcher, keeps the shared busy flag raised meanwhile, and
 * reports the result in the shared message state.
 */
package com.renrivio.haku_x.ui.theme

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThemeExportJob(
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val snapshot: String,
    private val message: MutableState<String?>,
) {
    suspend fun exportTheme() {
        busy.value = true
        runCatching {
            withContext(Dispatchers.IO) {
                SnapshotWriter(context, uri, snapshot).write()
            }
        }.onSuccess {
            message.value = "Theme exported"
        }.onFailure {
            message.value = "Export failed: ${it.message}"
        }
        // Reached on either outcome because runCatching captures every exception thrown by the
        // write.
        busy.value = false
    }
}
