/*
 * Keeps a directory of trainer payload files named by the SHA-256 hex of their bytes, plus a JSON
 * index of each trainer's metadata and sources. cache stores payloads, and verifiedBytes re-reads
 * and rehashes them before use. The index is written by saveUnlocked and read by readUnlocked,
 * which expect the caller to already hold the lock that locked takes. add and replaceFolder do
 * their read-modify-write inside that lock. merge collapses duplicate ids, so the lists that are
 * saved and decoded have one entry per id, sorted by lowercase name and then id.
 */
package com.renrivio.haku_x.data

import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Payloads are read back only through readPayload, so the default inherits the 64 KiB cap of
 * readTrainerBytes.
 */
class TrainerCatalog(
    private val directory: File,
    private val readPayload: (File) -> ByteArray = { file -> file.inputStream().use { it.readTrainerBytes() } },
) {
    private val index = File(directory, "index.json")
    val hasIndex get() = index.isFile
    // Serializes catalog access within the process and across processes via a file lock.
    fun <T> locked(block: () -> T): T = synchronized(WRITE_LOCK) {
        // The directory must exist before the lock file can be opened in "rw" mode.
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("Cannot create trainer storage")
        // FileChannel.lock throws OverlappingFileLockException if this JVM already holds an
        // overlapping lock, so locked must not be nested; the Unlocked methods exist to be called
        // from inside one block.
        RandomAccessFile(File(directory, "index.lock"), "rw").use { it.channel.lock().use { block() } }
    }

    // Parsing comes first, so an invalid payload throws before anything is written; the index is
    // not touched, and the returned entry is indexed only once it is passed to add or
    // replaceFolder.
    fun cache(bytes: ByteArray, source: String): TrainerEntry {
        val trainer = Etm.parse(bytes)
        val id = trainerHash(bytes)
        val file = File(directory, "$id.etm")
        // Comparing contents rather than just checking existence means a damaged file under the
        // same hash name is rewritten.
        if (!file.isFile || !file.readBytes().contentEquals(bytes)) writeTrainerFile(file, bytes)
        return TrainerEntry(id, trainer, file, listOf(source))
    }

    fun verifiedBytes(entry: TrainerEntry): ByteArray {
        // The id must look like trainerHash output, and the file's current hash must equal it, so
        // a payload altered on disk since indexing is rejected.
        require(ID.matches(entry.id)) { "Invalid trainer identity" }
        val bytes = readPayload(entry.file)
        require(trainerHash(bytes) == entry.id) { "Cached trainer changed; refresh or import it again" }
        Etm.parse(bytes)
        return bytes
    }
    // saveUnlocked merges, so adding an id that is already indexed unions its sources instead of
    // duplicating it.
    fun add(entries: List<TrainerEntry>) = locked { saveUnlocked(readUnlocked() + entries) }
    // Existing entries keep only their "Imported: " sources, and entries with none are dropped;
    // for example, sources [Folder, Imported: x] become [Imported: x], while an entry with only
    // [Folder] survives only if it is in the new entries.
    fun replaceFolder(entries: List<TrainerEntry>): List<TrainerEntry> = locked {
        readUnlocked().mapNotNull { entry ->
            val imported = entry.sources.filter { it.startsWith("Imported: ") }
            imported.takeIf { it.isNotEmpty() }?.let { entry.copy(sources = it) }
        }.let { merge(entries + it) }.also(::saveUnlocked)
    }
    // Callers must hold the lock; an invalid id throws inside the loop, before the index is
    // written.
    fun saveUnlocked(entries: List<TrainerEntry>) {
        val array = JSONArray()
        merge(entries).forEach { entry ->
            require(ID.matches(entry.id)) { "Invalid trainer identity" }
            val trainer = entry.trainer
            array.put(JSONObject()
                .put("id", entry.id)
                .put("sources", JSONArray(entry.sources))
                .put("name", trainer.name)
                .put("note", trainer.note)
                .put("labels", JSONArray(trainer.labels))
                .put("titleIds", JSONArray(trainer.titleIds)))
        }
        // The size check uses the same limit that readUnlocked enforces, so any index written here
        // can be read back.
        val bytes = JSONObject().put("version", 2).put("entries", array).toString().toByteArray().also {
            require(it.size <= 33_554_432) { "Trainer catalog index is too large" }
        }
        writeTrainerFile(index, bytes)
    }
    // Checking for the index first avoids creating the directory and lock file when nothing has
    // been saved.
    fun read(): List<TrainerEntry> = if (!index.isFile) emptyList() else locked { readUnlocked() }
    fun readUnlocked(): List<TrainerEntry> {
        if (!index.isFile) return emptyList<TrainerEntry>()
        require(index.length() <= 33_554_432L) { "Trainer catalog index is too large" }
        val data = JSONTokener(index.readText()).nextValue()
        // Older indexes were a bare array; migrate them to the versioned format.
        if (data is JSONArray) return decode(data, true).also(::saveUnlocked)
        // Any other shape fails the whole read instead of yielding an empty catalog.
        require(data is JSONObject && data.getInt("version") == 2) { "Unsupported trainer index; refresh or reimport trainers" }
        return decode(data.getJSONArray("entries"), false)
    }
    // Each element is decoded inside runCatching, so a malformed entry is silently skipped rather
    // than failing the read. Legacy entries take their metadata from the hash-verified payload;
    // version-2 entries take it from the stored fields, within bounds.
    fun decode(array: JSONArray, legacy: Boolean): List<TrainerEntry> {
        require(array.length() <= 20_000) { "Too many indexed trainers" }
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                val obj = array.getJSONObject(index)
                val id = obj.getString("id")
                require(ID.matches(id)) { "Invalid trainer identity" }
                val file = File(directory, "$id.etm")
                val sources = obj.getJSONArray("sources").let { values -> (0 until values.length()).map { values.getString(it) } }
                val trainer = if (legacy) {
                    val bytes = readPayload(file)
                    require(trainerHash(bytes) == id) { "Trainer cache checksum mismatch" }
                    Etm.parse(bytes)
                } else {
                    val labelsArray = obj.getJSONArray("labels")
                    val titlesArray = obj.getJSONArray("titleIds")
                    require(labelsArray.length() in 1..100 && titlesArray.length() in 2..3) { "Invalid trainer metadata" }
                    val name = obj.getString("name")
                    val note = obj.getString("note")
                    val labels = (0 until labelsArray.length()).map(labelsArray::getString)
                    // Each title id must fit in an unsigned 32-bit range.
                    val titleIds = (0 until titlesArray.length()).map { titlesArray.getLong(it).also { id -> require(id in 0..0xFFFF_FFFFL) } }
                    // The limit counts the characters of the name, the note and all labels
                    // combined.
                    require(name.length.toLong() + note.length + labels.sumOf { it.length.toLong() } <= 65_536L) { "Trainer metadata exceeds size limit" }
                    Etm(name, note, labels, titleIds)
                }
                TrainerEntry(id, trainer, file, sources)
            }.getOrNull()
        }.let { merge(it) }
    }
    companion object {
        private val ID = Regex("[0-9a-f]{64}")
        private val WRITE_LOCK = Any()
        /**
         * For each id, the first entry's trainer and file are kept while sources are unioned; for
         * example, A[b] and A[a, b] become one A[a, b].
         */
        fun merge(entries: List<TrainerEntry>): List<TrainerEntry> = entries.groupBy(TrainerEntry::id).values
            .map { group -> group.first().copy(sources = group.flatMap(TrainerEntry::sources).distinct().sorted()) }
            .sortedWith(compareBy<TrainerEntry> { it.trainer.name.lowercase() }.thenBy { it.id })
    }
}
