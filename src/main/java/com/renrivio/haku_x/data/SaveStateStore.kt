package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest

/**
 * The save-state slots of one game on one disc: slot N is "slotN.state" with its thumbnail
 * "slotN.jpg", under filesDir/states/<game key>/<disc>.
 */
class SaveStateStore(context: Context, gameKey: String, discUri: String?) {
    private val dir = File(
        File(File(context.filesDir, "states"), Uri.encode(gameKey)),
        // Discs are told apart by the first 10 bytes of the SHA-1 of their uri, as in DiscInfoCache.
        discUri?.let { uri ->
            MessageDigest.getInstance("SHA-1").digest(uri.toByteArray()).take(10).joinToString("") { "%02x".format(it) }
        } ?: "any",
    )

    fun state(slot: Int): File = File(dir, "slot$slot.state")

    fun thumb(slot: Int): File = File(dir, "slot$slot.jpg")

    /** Makes the folder a save writes into. */
    fun prepare() {
        dir.mkdirs()
    }

    fun delete(slot: Int) {
        state(slot).delete()
        thumb(slot).delete()
    }

    /** The slots holding a state, in order. */
    fun saved(): List<Int> =
        dir.listFiles().orEmpty().filter { it.isFile }.mapNotNull { slotOf(it.path) }.sorted()

    companion object {
        private val STATE = Regex("""slot(\d+)\.state""")

        /** The slot a state file's path names, or null for any other path. */
        fun slotOf(path: String): Int? = STATE.matchEntire(File(path).name)?.groupValues?.get(1)?.toIntOrNull()
    }
}
