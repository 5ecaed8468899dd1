/*
 * Supports the catalog by hashing trainer payloads, reading them with a size cap, and writing
 * files through a synced temporary file that is then renamed into place.
 */
package com.renrivio.haku_x.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

@OptIn(ExperimentalStdlibApi::class)
fun trainerHash(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

fun InputStream.readTrainerBytes(): ByteArray {
    val bytes = ByteArrayOutputStream()
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The cap is checked before appending, so a stream fails on the chunk that would pass
        // 65,536 bytes, and no more than that is ever buffered.
        require(bytes.size() + read <= 65_536) { "Trainer exceeds 64 KiB" }
        bytes.write(buffer, 0, read)
    }
    return bytes.toByteArray()
}

fun writeTrainerFile(file: File, bytes: ByteArray) {
    requireNotNull(file.parentFile).let { directory ->
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("Cannot create trainer storage")
    }
    val temporary = File.createTempFile("trainer-", ".tmp", file.parentFile)
    try {
        // The sync happens before the rename, so the file's bytes are flushed to disk when it
        // appears under its final name.
        temporary.outputStream().use { output -> output.write(bytes); output.fd.sync() }
        if (!temporary.renameTo(file)) throw IllegalStateException("Cannot save trainer")
    } finally {
        // After a successful rename the temporary path no longer exists; after a failure, this
        // removes the leftover file.
        temporary.delete()
    }
}
