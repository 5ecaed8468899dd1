/*
 * Writes a theme snapshot string to a content URI through the content resolver.
 */
package com.renrivio.haku_x.ui.theme

import android.content.Context
import android.net.Uri

class SnapshotWriter(
    private val context: Context,
    private val uri: Uri,
    private val snapshot: String,
) {
    fun write() {
        // Mode "wt" truncates old contents; a null stream raises IllegalStateException through
        // error.
        context.contentResolver.openOutputStream(uri, "wt")
            ?.use { output ->
                output.write(snapshot.toByteArray())
            }
            ?: error("Cannot write theme file")
    }
}
