package com.renrivio.haku_x.data.hdd

import android.content.Context
import java.io.File

/**
 * The app's virtual hard disk: where it lives and what is on it. Jobs that write onto it stage
 * their files in a `.part` folder beside the partitions, so an interrupted job leaves nothing half
 * written on a drive.
 */
class HddStore(context: Context) {
    val root: File = File(context.filesDir, "hdd")

    /** Removes what jobs cut short (a closed app, a crash) left in their staging folders. */
    fun deleteLeftovers() {
        root.listFiles { f -> f.name.endsWith(".part") }?.forEach { it.deleteRecursively() }
    }

    companion object {
        /** A fresh staging folder for the job [name] under [root]. */
        fun staging(root: File, name: String): File =
            File(root, "$name.part").apply { deleteRecursively(); mkdirs() }
    }
}
