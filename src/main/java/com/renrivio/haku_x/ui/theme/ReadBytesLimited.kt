package com.renrivio.haku_x.ui.theme

import java.io.ByteArrayOutputStream
import java.io.InputStream

// Reads the whole stream, failing as soon as the total would exceed 32 KiB.
fun InputStream.readBytesLimited(): ByteArray {
    val out = ByteArrayOutputStream()
    // Reads 4096 bytes at a time, so a stream over the limit fails within one buffer of it.
    val buffer = ByteArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so 32768 bytes pass and 32769 fail without buffering the excess.
        require(out.size() + read <= 32768) { "Theme exceeds 32 KiB" }
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}
