package com.renrivio.haku_x.data.hdd

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * The Xbox dashboard on the C: partition. A backup of a console's C: drive (as a .zip) is
 * unpacked onto it; the core boots the dashboard's executable from there.
 */
object Dashboard {
    const val XBE = "xboxdash.xbe"

    fun installed(root: File): Boolean =
        XboxHdd.folder(root, XboxHdd.SYSTEM).listFiles()?.any { it.isFile && it.name.equals(XBE, true) } == true

    /**
     * Unpacks the dashboard backup [open] gives onto C:. The zip may hold the drive at its top or
     * inside a folder: the folder holding the dashboard's executable is taken as the drive. The
     * zip is read twice, to find the dashboard and measure it, then to copy it into a staging
     * folder that only replaces files on C: once complete.
     */
    @Throws(IOException::class)
    fun install(open: () -> InputStream, root: File, progress: (done: Long, total: Long, what: String) -> Unit) {
        var prefix: String? = null
        var total = 0L
        val sizes = mutableListOf<Pair<String, Long>>()
        ZipInputStream(open().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { e ->
                val name = e.name.replace('\\', '/')
                // The first entry named xboxdash.xbe, at any depth and in any case, fixes the
                // drive; its folder path, empty at the zip's top, is kept.
                if (prefix == null && name.substringAfterLast('/').equals(XBE, true)) prefix = name.substringBeforeLast('/', "")
                // With no size in the entry's header, the entry is skipped through to measure it.
                sizes += name to (e.size.takeIf { it >= 0 } ?: zip.skip(Long.MAX_VALUE))
            }
        }
        // A trailing slash keeps a drive "C" from also matching entries under "Cx/".
        val drive = prefix?.let { if (it.isEmpty()) it else "$it/" }
            ?: throw IOException("the zip holds no dashboard ($XBE)")
        // Only entries under the drive count towards the total.
        sizes.filter { it.first.startsWith(drive) }.forEach { total += it.second }

        val stage = HddStore.staging(root, "dashboard")
        try {
            var done = 0L
            ZipInputStream(open().buffered()).use { zip ->
                generateSequence { zip.nextEntry }.forEach { e ->
                    val name = e.name.replace('\\', '/')
                    val path = name.removePrefix(drive)
                    // Only the drive's own entries, and none that would climb out of it.
                    if (e.isDirectory || !name.startsWith(drive) || path.split('/').any { it == ".." }) return@forEach
                    // Reported before and after each file, so "what" names the file while it
                    // copies.
                    progress(done, total, path)
                    val out = File(stage, path).apply { parentFile?.mkdirs() }
                    out.outputStream().use { o ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        while (zip.read(buf).also { n = it } >= 0) {
                            o.write(buf, 0, n)
                            done += n
                        }
                    }
                    progress(done, total, path)
                }
            }
            // Files reach C: only once all are staged; files already on C: that the zip lacks
            // stay.
            HddStore.commit(stage, XboxHdd.folder(root, XboxHdd.SYSTEM))
        } finally {
            // The stage goes whether or not the commit ran or finished.
            stage.deleteRecursively()
        }
    }
}
