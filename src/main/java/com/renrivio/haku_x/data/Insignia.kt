package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.renrivio.haku_x.data.hdd.XboxHdd
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Locates, downloads and inspects the Insignia setup disc image, and reads the
 * Insignia accounts stored on a virtual Xbox hard disk.
 */
object Insignia {
    /** Fixed location, so "installed" is always a plain file check. */
    fun setupFile(context: Context): File = File(context.filesDir, "insignia/Insignia-Setup.iso")

    /** Where the launcher reads the client image from, or null if it's absent. */
    fun setupUri(context: Context): Uri? {
        val file = setupFile(context)
        // A locally downloaded image wins over a user-picked document; an empty stored URI counts
        // as none.
        return if (file.isFile) Uri.fromFile(file) else AppPrefs(context).insigniaSetupUri
            .takeIf { it.isNotEmpty() }?.let(Uri::parse)
    }

    /**
     * Open a download URL, following up to six redirects by hand. Each hop's
     * host, status and time are logged under the `hakuX-insignia` tag.
     */
    @Throws(java.io.IOException::class)
    fun open(url: String): HttpURLConnection {
        var target = url
        repeat(6) { hop ->
            val started = System.nanoTime()
            val c = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                // Redirects are followed by hand so each hop can be timed and logged, and so the
                // limit of six is enforced here.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "hakuX/1.3.0-advanced5.19.1-updater (Android)")
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Connection", "close")
            }
            val code = c.responseCode
            val took = (System.nanoTime() - started) / 1_000_000
            Log.i("hakuX-insignia", "setup download hop $hop: ${URL(target).host} answered $code in ${took} ms")
            val location = c.getHeaderField("Location")
            // A 3xx without a Location header is returned as is, and the caller then rejects any
            // status other than 200.
            if (code in 300..399 && location != null) {
                c.disconnect()
                // Resolving against the current URL keeps relative Location values working, e.g.
                // "/x" on the same host.
                target = URL(URL(target), location).toString()
                return@repeat
            }
            return c
        }
        // Reached only when all six hops redirected.
        throw java.io.IOException("too many redirects")
    }

    /**
     * Fetch the latest client image from the upstream release into [setupFile]:
     * download to a side file, insist the bytes really are an Xbox disc image,
     * and move into place only when complete.
     */
    @Throws(java.io.IOException::class)
    fun download(context: Context, progress: (done: Long, total: Long) -> Unit) {
        val target = setupFile(context)
        val part = File(target.parentFile, target.name + ".part")
        target.parentFile?.mkdirs()

        val conn = try {
            open("https://github.com/insignia-live/setup-assistant-release/releases/latest/download/Insignia-Setup.iso")
        } catch (e: java.io.IOException) {
            Log.w("hakuX-insignia", "setup download: ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
        try {
            if (conn.responseCode != 200) throw java.io.IOException("GitHub answered ${conn.responseCode}")
            // A missing length is -1, clamped to 0 so progress callers see total 0 as unknown
            // rather than a negative size.
            val size = conn.contentLengthLong.coerceAtLeast(0)
            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var n: Int
                    // read returns -1 at end of stream; a 0-byte read still loops and reports
                    // unchanged progress.
                    while (input.read(buf).also { n = it } >= 0) {
                        output.write(buf, 0, n)
                        done += n
                        progress(done, size)
                    }
                }
            }
        } finally {
            conn.disconnect()
        }

        // The image is checked on the side file so a truncated or wrong download never replaces a
        // working setupFile.
        if (!isXboxDisc(part)) {
            part.delete()
            throw java.io.IOException("the download isn't an Xbox disc image")
        }
        // renameTo can fail, for example if target exists on some filesystems; the .part file is
        // then left behind.
        if (!part.renameTo(target)) throw java.io.IOException("can't keep the download")
    }

    /** A real Xbox disc carries this marker at the top of the data area. */
    fun isXboxDisc(file: File): Boolean = runCatching {
        java.io.RandomAccessFile(file, "r").use { f ->
            val head = ByteArray(20)
            // Offset 0x10000 is 64 KiB; a file shorter than 0x10014 bytes makes readFully throw,
            // which yields false.
            f.seek(0x10000)
            f.readFully(head)
            String(head, Charsets.US_ASCII) == "MICROSOFT*XBOX*MEDIA"
        }
    }.getOrDefault(false)

    /**
     * Read the names of the Insignia accounts stored in the head region of the
     * virtual disk: sectors whose domain is "insignia.live" and whose name is
     * non-empty printable ASCII.
     */
    fun accounts(hddRoot: File): List<String> {
        val region = XboxHdd.rawHead(hddRoot, 0)
        if (!region.isFile) return emptyList()
        // Read the region once; a failed read means no accounts.
        val buf = runCatching { region.readBytes() }.getOrNull() ?: return emptyList()
        val found = mutableListOf<String>()
        // Sectors 8 to 31 are scanned, 512 bytes each, so at most 24 names; a region under 16 KiB
        // yields fewer or none.
        var sector = 8
        while (sector < minOf(buf.size / 512, 32)) {
            val base = sector * 512
            val name = buf.cString(base + 0x18, 16)
            val domain = buf.cString(base + 0x30, 20)
            // Printable ASCII only, space to tilde, so stray binary in a sector isn't taken as a
            // name.
            val plausible = name.all { it in ' '..'~' }
            if (domain.equals("insignia.live", ignoreCase = true) && name.isNotEmpty() && plausible) {
                found += name
            }
            sector++
        }
        return found
    }

    /**
     * Reads up to max bytes or to the first zero, stopping at the array end, so a field with no
     * terminator is cut at max.
     */
    fun ByteArray.cString(offset: Int, max: Int): String {
        var len = 0
        while (len < max && offset + len < size && this[offset + len] != 0.toByte()) len++
        return String(this, offset, len, Charsets.US_ASCII)
    }
}
