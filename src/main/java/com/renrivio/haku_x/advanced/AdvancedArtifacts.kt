/*
 * Packs the app's capture outputs into a zip archive and writes it to a content URI. export
 * delegates to exportInternal, which collects files from two directories and maps each to a path
 * inside the archive. It then checks their total size before opening the destination and writes
 * the optional memory text, the captured files and a README, in that order. If any step throws,
 * export deletes the destination document and rethrows the same exception.
 */
package com.renrivio.haku_x.advanced

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object AdvancedArtifacts {
    fun export(context: Context, uri: Uri, memory: String? = null) {
        try { exportInternal(context, uri, memory) }
        catch (error: Exception) {
            // Remove the partially written destination before reporting the failure.
            runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
            // Deletion errors are swallowed by runCatching, so the caller always receives the
            // original export failure.
            throw error
        }
    }

    private fun exportInternal(context: Context, uri: Uri, memory: String?) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        val root = context.getExternalFilesDir(null) ?: context.filesDir
        val roots = listOf(File(root, "advanced"), File(context.filesDir, "native/hle"))
        val files = ArrayList<Pair<File, String>>()
        // The index selects how paths are mapped. Root 0 gets an "advanced/" prefix. Root 1 keeps
        // only files under hle_shadow, so native/hle/hle_shadow/a.bin becomes
        // renderer/hle_shadow/a.bin and native/hle/other.bin is skipped.
        roots.forEachIndexed { index, directory ->
            if (!directory.exists()) return@forEachIndexed
            directory.walkTopDown()
                .filter { it.isFile && !it.name.endsWith(".tmp") }
                .mapNotNullTo(files) { file ->
                    val relative = file.relativeTo(directory).invariantSeparatorsPath
                    when (index) {
                        0 -> file to "advanced/$relative"
                        1 -> if (relative.startsWith("hle_shadow/")) file to "renderer/$relative" else null
                        else -> null
                    }
                }
        }
        // The limit is 536,870,912 bytes and counts only the captured files, not the memory text
        // or README. It runs before the destination is opened, so an oversized export throws
        // IllegalArgumentException and the destination is deleted.
        require(files.sumOf { it.first.length() } <= 512L * 1024L * 1024L) {
            "Captures exceed the 512 MiB export limit"
        }
        // A null stream becomes an IllegalStateException, which also triggers the cleanup in
        // export.
        val stream = context.contentResolver.openOutputStream(uri)
            ?: error("Could not open the export destination")
        stream.use { output ->
            ZipOutputStream(output).use { zip ->
                memory?.let {
                    // This entry is written first and only when memory is non-null.
                    zip.putNextEntry(ZipEntry("memory-results.txt"))
                    zip.write(it.toByteArray())
                    zip.closeEntry()
                }
                files.forEach { (file, name) ->
                    zip.putNextEntry(ZipEntry(name))
                    file.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
                // The README is always the last entry, even when no files were captured.
                zip.putNextEntry(ZipEntry("README.txt"))
                zip.write(
                    ("hakuX Advanced tool outputs. CSVs contain sampled native statistics, not per-frame traces. " +
                            "Renderer dumps are the core's raw formats, not texture-replacement packs.\n").toByteArray()
                )
                zip.closeEntry()
            }
        }
    }
}
