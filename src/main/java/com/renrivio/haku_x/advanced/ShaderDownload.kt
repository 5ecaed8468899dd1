/*
 * Downloads the libretro slang-shaders archive into a temporary file in the cache directory and
 * returns whatever install reports for it. The body is streamed with cancellation polls and a 256
 * MiB cap, and progress messages are throttled. The received byte count is then checked against
 * Content-Length before install runs. Cancellation surfaces as an IllegalStateException. The
 * connection and the temporary file are released on every exit path.
 */
package com.renrivio.haku_x.advanced

import android.os.SystemClock
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale

object ShaderDownload {
    fun copy(
        input: InputStream,
        output: OutputStream,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ): Long {
        val buffer = ByteArray(32 * 1024)
        var total = 0L
        while (true) {
            if (cancelled()) throw IllegalStateException("Cancelled")
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // The check runs before the write, so the chunk that crosses the limit is never
            // written.
            require(total <= 256L * 1024L * 1024L) { "Download exceeds 256 MiB limit" }
            output.write(buffer, 0, read)
            progress(total)
        }
        // This catches a cancel that arrives after the final read.
        if (cancelled()) throw IllegalStateException("Cancelled")
        return total
    }

    fun fetch(
        cache: File,
        cancelled: () -> Boolean,
        progress: (String) -> Unit,
        install: (File) -> Int,
    ): Int {
        val archive = File.createTempFile("libretro-shaders-", ".zip", cache)
        val url = URI("https://codeload.github.com/libretro/slang-shaders/zip/refs/heads/master").toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
                connectTimeout = 15_000; readTimeout = 15_000; instanceFollowRedirects = false
                setRequestProperty("User-Agent", "hakuX-Shaders-Test")
                // Requesting an uncompressed body keeps Content-Length equal to the bytes read,
                // which the check after the copy relies on.
                setRequestProperty("Accept-Encoding", "identity")
            }
            if (cancelled()) throw IllegalStateException("Cancelled")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                error("GitHub returned HTTP ${connection.responseCode}")
            }
            // This is -1 when the length is unknown, which passes the limit check and disables the
            // percentage.
            val expected = connection.contentLengthLong
            require(expected <= 256L * 1024L * 1024L) { "Download exceeds 256 MiB limit" }
            var lastUpdate = 0L
            val downloaded = connection.inputStream.use { input ->
                archive.outputStream().use { output ->
                    copy(input, output, cancelled) { bytes ->
                        val now = SystemClock.elapsedRealtime()
                        // Throttles progress to at most one message per 500 ms. For example,
                        // 5,242,880 of 10,485,760 bytes reads "Downloaded 5.0 MiB (50%)".
                        if (now - lastUpdate >= 500L) {
                            lastUpdate = now
                            progress(
                                "Downloaded ${"%.1f".format(Locale.ROOT, bytes / 1_048_576.0)} MiB" +
                                    if (expected > 0) " (${bytes * 100 / expected}%)" else "",
                            )
                        }
                    }
                }
            }
            // A length mismatch, such as a truncated stream, is rejected. An unknown length skips
            // this check.
            if (expected >= 0 && downloaded != expected) error("Incomplete download")
            if (cancelled()) throw IllegalStateException("Cancelled")
            progress("Installing shader sources, presets and textures…")
            return install(archive)
        } finally {
            connection.disconnect()
            // The archive is deleted once install returns or throws, so install must finish using
            // it before returning.
            archive.delete()
        }
    }
}
