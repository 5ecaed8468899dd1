/*
 * Imports user-picked theme files off the main thread: each distinct URI is read under the 32 KiB
 * cap, parsed and stored, tallying added, duplicate and failed files. A lone import is then
 * selected, imported themes are refreshed, and a summary goes to message, while busy is cleared in
 * finally even if the work throws.
 */
package com.renrivio.haku_x.ui.theme

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importThemes(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    uris: List<Uri>,
    context: Context,
) {
    busy.value = true
    message.value = null
    try {
        val result = withContext(Dispatchers.IO) {
            var added = 0
            var duplicates = 0
            val failures = mutableListOf<String>()
            var lastImported: ThemeSpec? = null
            // Repeated URIs are skipped, so index numbers distinct files; one file's failure is
            // recorded and the loop goes on.
            uris.distinct().forEachIndexed { index, uri ->
                try {
                    val spec = context.contentResolver.openInputStream(uri)?.use { input ->
                        ThemeSpec.parse(input.readBytesLimited().toString(Charsets.UTF_8))
                    } ?: error("Cannot open file")
                    if (AppTheme.importTheme(context, spec)) added++ else duplicates++
                    lastImported = spec
                } catch (e: Exception) {
                    failures += "File ${index + 1}: ${e.message ?: "Cannot import theme"}"
                }
            }
            val theme = lastImported
            // Select only when exactly one distinct file was picked and it imported; lastImported
            // stays null if it failed.
            if (uris.distinct().size == 1 && theme != null) {
                try { AppTheme.select(context, theme) } catch (e: Exception) {
                    failures += "Saved, but could not select: ${e.message}"
                }
            }
            AppTheme.refreshImported(context)
            buildString {
                append("$added added, $duplicates already available, ${failures.size} failed.")
                if (uris.distinct().size > 1) append(" Choose a theme from the menu.")
                // At most five failures are listed: with 8, five lines appear, then "…and 3 more."
                if (failures.isNotEmpty()) append("\n").append(failures.take(5).joinToString("\n"))
                if (failures.size > 5) append("\n…and ${failures.size - 5} more.")
            }
        }
        message.value = result
    } finally {
        busy.value = false
    }
}
