/*
 * Stores patch settings in a JSON index inside one folder and caches patch bytes in files named by
 * their hash. Reads parse the index without locking. Every edit goes through change, which rereads
 * the index under both locks, applies the edit and saves a synced temporary copy by renaming it
 * over the index. Hashes must be 64 lowercase hex characters, and per-game choices are keyed by
 * title ID and revision.
 */
package com.renrivio.haku_x.patches

import android.content.Context
import com.renrivio.haku_x.advanced.CompatibilityIdentity
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PatchStore(private val dir: File) {
    constructor(context: Context) : this(File(context.filesDir, "patches"))

    init {
        // Construction fails if the folder neither exists nor can be created.
        check(dir.isDirectory || dir.mkdirs()) { "Cannot create patch storage" }
    }

    private val state = File(dir, "index.json")

    /**
     * A missing or malformed index reads as an empty object, so the getters return null or empty
     * sets instead of throwing.
     */
    private fun read(): JSONObject = runCatching { JSONObject(state.readText()) }.getOrDefault(JSONObject())

    // The in-process lock guards threads; the file lock guards other processes.
    private fun change(block: (JSONObject) -> Unit) {
        synchronized(LOCK) {
            RandomAccessFile(File(dir, "index.lock"), "rw").use { file ->
                file.channel.lock().use {
                    // Rereading under the locks keeps edits that other threads or processes saved
                    // after an earlier read.
                    val value = read()
                    block(value)
                    // If the write or the rename fails, the previous index file is left in place.
                    val next = File(dir, "index.tmp")
                    FileOutputStream(next).use { output ->
                        output.write(value.toString().toByteArray())
                        output.fd.sync()
                    }
                    check(next.renameTo(state)) { "Cannot save patch settings" }
                }
            }
        }
    }

    private fun hashes(value: JSONArray?): Set<String> =
        buildList { for (index in 0 until (value?.length() ?: 0)) value?.optString(index)?.takeIf(HASH::matches)?.let(::add) }.toSet()

    var folder: String?
        get() = read().optString("folder").takeIf(String::isNotEmpty)
        set(value) = change {
            if (value == null) it.remove("folder") else it.put("folder", value)
            // Any change of folder clears the recorded folder entries, so entries listed for one
            // folder are not kept with another.
            it.remove("folderEntries")
        }

    fun imported(): Set<String> = hashes(read().optJSONArray("imports"))

    fun folderEntries(): Set<String> = hashes(read().optJSONArray("folderEntries"))

    fun setFolderEntries(hashes: Set<String>) = change {
        // Only the first 512 hashes in sorted order are kept. Larger sets are cut without error.
        it.put("folderEntries", JSONArray(hashes.sorted().take(512)))
    }

    fun choices(game: String): Set<String> = hashes(read().optJSONObject("choices")?.optJSONArray(gameKey(game)))

    /**
     * Any failure, such as a game key without a title ID, is reported as not configured.
     */
    fun configured(game: String): Boolean = runCatching { choices(game).isNotEmpty() }.getOrDefault(false)

    fun toggle(game: String, hash: String, enabled: Boolean) {
        require(hash.matches(HASH))
        val key = gameKey(game)
        change {
            val choices = it.optJSONObject("choices") ?: JSONObject()
            val current = hashes(choices.optJSONArray(key))
            // Enabling a hash that is already present, or disabling one that is absent, stores the
            // same sorted array again.
            choices.put(key, JSONArray((if (enabled) current + hash else current - hash).sorted()))
            it.put("choices", choices)
        }
    }

    fun cache(bytes: ByteArray): String {
        synchronized(LOCK) {
            // Parsing first, so bytes that are not a valid patch throw before any file is written.
            PatchPack.parse(bytes)
            val identity = PatchPack.hash(bytes)
            val stored = File(dir, "$identity.json")
            // The file is rewritten only if it is missing or its content differs. The random
            // suffix gives each write its own temporary name.
            if (!stored.isFile || !stored.readBytes().contentEquals(bytes)) {
                val next = File(dir, "$identity.${UUID.randomUUID()}.tmp")
                FileOutputStream(next).use {
                    it.write(bytes)
                    it.fd.sync()
                }
                check(next.renameTo(stored)) { "Cannot cache patch" }
            }
            return identity
        }
    }

    fun load(hash: String): PatchPack {
        require(hash.matches(HASH))
        val file = File(dir, "$hash.json")
        val length = file.length()
        // A missing file has length 0, so it fails here along with files over 262,144 bytes.
        require(length in 1L..262_144L) { "Missing or oversized cached patch" }
        val bytes = file.readBytes()
        // Rehashing rejects a cache file whose content no longer matches its name.
        require(PatchPack.hash(bytes) == hash) { "Cached patch hash differs" }
        return PatchPack.parse(bytes)
    }

    fun `import`(bytes: ByteArray): String {
        val identity = cache(bytes)
        change {
            val current = hashes(it.optJSONArray("imports"))
            // Reimporting a known hash always passes. A new hash fails once 512 imports exist,
            // even though its bytes are already cached.
            require(current.contains(identity) || current.size < 512) { "Import catalog limit is 512 patches" }
            it.put("imports", JSONArray((current + identity).sorted()))
        }
        return identity
    }

    companion object {
        private val LOCK = Any()
        private val HASH = Regex("[0-9a-f]{64}")

        fun gameKey(key: String): String {
            val identity = CompatibilityIdentity.fromGameKey(key)
                ?: error("Patches require a certificate title ID and revision")
            // For example, title ID 0x1A2B with revision 3 gives "00001A2B.3".
            return "%08X.%d".format(Locale.ROOT, identity.titleId, identity.revision)
        }
    }
}
