package com.renrivio.haku_x.data

import java.io.File

// What a disc boots as: title ID, version and regions, plus the title name and icon.
data class DiscInfo(
    val title: String?,
    val titleId: Long,        // full 32-bit title id
    val version: Long,        // full 32-bit version
    val regions: Int,
    val partition: Long,      // game image start in the disc image (0 when there is none)
    val icon: File?,          // small tile PNG in the disc_info cache, if the disc had one
) {
    /**
     * Eight uppercase hex digits, zero-padded: 0x1A2B gives "00001A2B". The cache stores the id
     * this way and reads it back as base 16.
     */
    val titleIdText: String get() = "%08X".format(titleId)

    /** Title id and version as a pair. */
    val release: Pair<Long, Long> get() = titleId to version

    /** A full-disc image whose game lives at an offset. */
    val isFullDump: Boolean get() = partition != 0L

    companion object
}
