/*
 * Describes one patch write: the bytes expected at an address, their replacement, a test for
 * overlapping byte ranges and a hex text line.
 */
package com.renrivio.haku_x.patches

import java.util.Locale

data class PatchWrite(val address: Long, val expected: List<Int>, val replacement: List<Int>) {
    val end get() = address + expected.size
    /**
     * Ranges are half-open, so writes that only touch end to start do not overlap.
     */
    fun overlaps(other: PatchWrite) = address < other.end && other.address < end
    fun line() = "0x${address.toString(16)}: ${hex(expected)} -> ${hex(replacement)}"

    companion object {
        fun hex(bytes: List<Int>) = bytes.joinToString(" ") { "%02X".format(Locale.ROOT, it) }
    }
}
