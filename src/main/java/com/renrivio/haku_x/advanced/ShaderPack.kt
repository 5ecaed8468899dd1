/*
 * Unpacks a ZIP stream into a directory, checking each entry name first as text and then by its
 * canonical path before anything is written. It caps the entry count, the bytes per file and the
 * total bytes, and polls the cancel callback before each entry and before each buffer read. Every
 * failure throws, and files already written stay on disk. The pack is accepted only if a .slangp
 * file exists under the directory afterwards.
 */
package com.renrivio.haku_x.advanced

import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

internal object ShaderPack {
    fun extract(
        input: InputStream,
        directory: File,
        maxEntries: Int = 4096,
        maxBytes: Long = 256L * 1024L * 1024L,
        maxFileBytes: Long = 64L * 1024L * 1024L,
        cancelled: () -> Boolean = { false },
    ) {
        check(directory.isDirectory || directory.mkdirs())
        val root = directory.canonicalFile
        val names = HashSet<String>()
        var total = 0L
        var count = 0
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (cancelled()) error("Cancelled")
                // The count rises before the comparison, so with the default of 4096 the 4097th
                // entry throws, and directory entries count toward the limit too.
                require(++count <= maxEntries) { "Too many files (maximum $maxEntries)" }
                val name = entry.name
                // names.add runs last, so it records a name only when the other checks pass, and a
                // repeated name then fails here; names such as "a/../b" fail on the segment test.
                require(
                    name.isNotBlank() && !name.startsWith('/') &&
                        !name.contains('\\') && !name.contains(':') &&
                        name.split('/').none { it == ".." || it == "." } && names.add(name)
                ) { "Unsafe or duplicate ZIP path" }
                val output = File(root, name).canonicalFile
                // Appending the separator stops a sibling such as "packs/x2" from matching root
                // "packs/x", and it also rejects an entry that resolves to the root itself.
                require(output.path.startsWith(root.path + File.separator)) { "ZIP path escapes pack" }
                if (entry.isDirectory) {
                    check(output.isDirectory || output.mkdirs())
                    zip.closeEntry()
                    continue
                }
                check(output.parentFile!!.isDirectory || output.parentFile!!.mkdirs())
                var fileTotal = 0L
                output.outputStream().use { stream ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        if (cancelled()) error("Cancelled")
                        val read = zip.read(buffer); if (read < 0) break
                        fileTotal += read; total += read
                        // The limits are tested after the counters grow but before the write, so
                        // the chunk that crosses a limit is never written, although the partly
                        // written file remains.
                        require(fileTotal <= maxFileBytes && total <= maxBytes) { "Shader pack exceeds size limit" }
                        stream.write(buffer, 0, read)
                    }
                }
                zip.closeEntry()
            }
        }
        // The search covers the whole directory, so .slangp files that were there before
        // extraction also satisfy it.
        require(root.walkTopDown().any { it.isFile && it.extension.equals("slangp", true) }) { "No .slangp presets found" }
    }
}
