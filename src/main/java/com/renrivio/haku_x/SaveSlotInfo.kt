/*
 * Describes one save slot from its files and picks power-of-two bitmap decode sample sizes.
 */
package com.renrivio.haku_x

import java.io.File

data class SaveSlotInfo(
    val slot: Int,
    val exists: Boolean,
    val timestamp: Long,
    val bytes: Long,
    val thumbnail: File?,
) {
    companion object {
        /**
         * Without a state file, the timestamp and size are zero and no thumbnail is given.
         */
        fun read(slot: Int, state: File, thumb: File): SaveSlotInfo = SaveSlotInfo(
            slot = slot,
            exists = state.isFile,
            timestamp = if (state.isFile) state.lastModified() else 0L,
            bytes = if (state.isFile) state.length() else 0L,
            thumbnail = thumb.takeIf { state.isFile && it.isFile },
        )
        fun sampleSize(width: Int, height: Int, targetW: Int, targetH: Int): Int {
            require(targetW > 0 && targetH > 0)
            var sample = 1
            // The sample doubles while either halved side still reaches its target. For example,
            // 1920x1080 to 480x270 gives 4, and the cap lets the sample reach 1024.
            while ((width / (sample * 2) >= targetW || height / (sample * 2) >= targetH) && sample <= 512) {
                sample *= 2
            }
            return sample
        }
    }
}
