/*
 * Persists a single theme in one app-storage file written atomically; reading falls back to the
 * built-in xbox theme when the file is missing, oversized or invalid.
 */
package com.renrivio.haku_x.ui.theme

import android.content.Context
import android.util.AtomicFile
import java.io.File

object ThemeStore {
    fun file(context: Context) = AtomicFile(File(context.filesDir, "ui-theme.json"))

    fun read(context: Context): ThemeSpec = runCatching {
        file(context).openRead().use { ThemeSpec.parse(it.readBytesLimited().toString(Charsets.UTF_8)) }
    }.getOrElse { BuiltInThemes.xbox }

    fun save(context: Context, spec: ThemeSpec) {
        // Round-trip through parse so only a valid theme within the size limit is written.
        val bytes = ThemeSpec.parse(spec.json()).json().toByteArray(Charsets.UTF_8)
        val store = file(context)
        val output = store.startWrite()
        try {
            output.write(bytes)
            store.finishWrite(output)
        } catch (e: Exception) {
            // failWrite discards the partial new file so the previous theme stays intact, then the
            // error is rethrown.
            store.failWrite(output)
            throw e
        }
    }
}
