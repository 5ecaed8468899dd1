package com.renrivio.haku_x.data.hdd

import java.io.File

/**
 * The virtual Xbox hard disk as the core keeps it on the host: one folder per partition
 * (`Partition1` is E:, `Partition2` C:, `Partition3` to `Partition5` the X, Y and Z cache
 * drives) and, beside each, a raw file holding the sectors no file system covers
 * (`Partition0.bin` is the config area at the head of the disk, where Xbox Live accounts live).
 */
object XboxHdd {
    /** E:, game saves (UDATA) and game data (TDATA). */
    const val DATA = 1

    /** C:, the dashboard. */
    const val SYSTEM = 2

    /** The cache drives X, Y and Z, by partition. */
    val CACHES = mapOf(3 to "X", 4 to "Y", 5 to "Z")

    /**
     * Partition 1 gives "Partition1", the E: drive.
     */
    fun folder(root: File, partition: Int): File = File(root, "Partition$partition")

    /**
     * Index 0 gives "Partition0.bin", the config area at the disk's head.
     */
    fun rawHead(root: File, index: Int): File = File(root, "Partition$index.bin")
}
