/*
 * Reads a whole stream into memory and throws IllegalArgumentException for any patch over 262144
 * bytes.
 */
package com.renrivio.haku_x.patches

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readPatchBytes(): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        // Read at most one byte past the limit so an oversized patch is detected
        val count = minOf(buffer.size, 262145 - output.size())
        val read = read(buffer, 0, count)
        if (read < 0) break
        // A zero-length read falls back to the single-byte read, so the loop either makes progress
        // or reaches end of stream.
        if (read == 0) {
            val single = this.read()
            if (single < 0) break
            output.write(single)
        } else {
            output.write(buffer, 0, read)
        }
        if (output.size() > 262144) throw IllegalArgumentException("Patch exceeds 256 KiB")
    }
    // This repeats the limit check on the final array.
    return output.toByteArray().also { if (it.size > 262144) throw IllegalArgumentException("Patch exceeds 256 KiB") }
}
