package com.renrivio.haku_x.data.hdd

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The app's virtual hard disk: where it lives and what is on it. Jobs that write onto it stage
 * their files in a `.part` folder beside the partitions, so an interrupted job leaves nothing half
 * written on a drive.
 */
class HddStore(context: Context) {
    val root: File = File(context.filesDir, "hdd")

    /** Where SaveStateStore keeps each game's save states, one folder per game key. */
    private val states = File(context.filesDir, "states")

    private val data get() = XboxHdd.folder(root, XboxHdd.DATA)
    private val udata get() = File(data, "UDATA")
    private val tdata get() = File(data, "TDATA")

    /**
     * Removes what jobs cut short (a closed app, a crash) left in their staging folders; those of
     * this process's jobs, which may still be running, stay.
     */
    fun deleteLeftovers() {
        // [staged] holds only this process's folders, so a live job's .part folder is skipped.
        root.listFiles { f -> f.name.endsWith(".part") && f !in staged }?.forEach { it.deleteRecursively() }
    }

    /** Bytes used per kind. */
    data class Usage(val system: Long, val titleData: Long, val saves: Long, val caches: Long, val states: Long)

    fun usage() = Usage(
        size(XboxHdd.folder(root, XboxHdd.SYSTEM)),
        size(tdata),
        size(udata),
        XboxHdd.CACHES.keys.sumOf { size(XboxHdd.folder(root, it)) },
        size(states),
    )

    /**
     * One game's folder of a kind: [id] is its title id (or, for save states, the game's key),
     * [name] the title the saves name, [count] how many saves or states it holds.
     */
    data class TitleFolder(val id: String, val name: String?, val count: Int, val size: Long, val dir: File)

    /** Saves per game: UDATA/<title id>/<one folder per save>. */
    fun saves(): List<TitleFolder> = folders(udata) { dir -> dir.listFiles()?.count { it.isDirectory } ?: 0 }

    /** Updates and downloaded content per game: TDATA/<title id>. */
    fun titleData(): List<TitleFolder> = folders(tdata) { 0 }

    /** Save states per game key, across its discs. */
    fun states(): List<TitleFolder> = states.listFiles { f -> f.isDirectory }.orEmpty().map { dir ->
        val key = Uri.decode(dir.name)
        // States are counted at any depth in the game's folder.
        val count = dir.walkTopDown().count { it.isFile && it.name.endsWith(".state") }
        // Keys are "<title id>.<version>", or "path:<file>" for discs without one.
        val name = if (key.startsWith("path:")) key.substringAfterLast('/').removePrefix("path:") else titleName(key.substringBefore('.'))
        TitleFolder(key, name, count, size(dir), dir)
    }.sortedBy { (it.name ?: it.id).lowercase() }

    /** The cache drives: their letter, how many games hold files there and the bytes used. */
    data class Cache(val drive: String, val titles: Int, val size: Long, val dir: File)

    fun caches(): List<Cache> = XboxHdd.CACHES.map { (partition, drive) ->
        val dir = XboxHdd.folder(root, partition)
        /**
         * Each subfolder of a cache drive counts as one game.
         */
        Cache(drive, dir.listFiles()?.count { it.isDirectory } ?: 0, size(dir), dir)
    }

    /** Deletes a folder [saves], [titleData], [states] or [caches] listed. */
    fun delete(dir: File) {
        dir.deleteRecursively()
    }

    /** Empties a cache drive, keeping the drive. */
    fun clear(cache: Cache) {
        cache.dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** Writes the saves of [title] to [out] as a zip laid out as UDATA/<title id>/...; returns how many. */
    fun exportSaves(title: TitleFolder, out: OutputStream): Int {
        ZipOutputStream(out.buffered()).use { zip ->
            title.dir.walkTopDown().filter { it.isFile }.forEach { f ->
                zip.putNextEntry(ZipEntry("UDATA/${title.id}/" + f.relativeTo(title.dir).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The count listed for the title, not the number of files written.
        return title.count
    }

    /** What a saves zip holds: its saves, its files, and how many of the saves are already on the disk. */
    data class SavesZip(val saves: Int, val files: Int, val replace: Int)

    fun readSaves(open: () -> InputStream): SavesZip {
        val saves = mutableSetOf<String>()
        var files = 0
        ZipInputStream(open().buffered()).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { e ->
                val path = saveFile(e.name) ?: return@forEach
                files++
                path.split('/').takeIf { it.size > 2 }?.let { saves += it[0] + "/" + it[1] }
            }
        }
        /**
         * Saves whose folder already exists under UDATA are the ones an import replaces.
         */
        return SavesZip(saves.size, files, saves.count { File(udata, it).isDirectory })
    }

    /**
     * Adds the saves of a zip (as [exportSaves] writes it, or holding the title folders at its
     * top) to UDATA, replacing a save of the same name; returns how many saves it held.
     */
    fun importSaves(open: () -> InputStream): Int {
        val stage = staging(root, "saves")
        try {
            ZipInputStream(open().buffered()).use { zip ->
                generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { e ->
                    val path = saveFile(e.name) ?: return@forEach
                    // Paths from saveFile hold no "..", so every entry lands inside the stage.
                    File(stage, path).apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
                }
            }
            // Counted before commit moves the staged save folders out.
            val saves = stage.listFiles().orEmpty().sumOf { t -> t.listFiles()?.count { it.isDirectory } ?: 0 }
            // A save being imported replaces its whole folder: the old one goes first, so files it
            // had and the zip lacks don't linger. Files directly in a title folder are kept.
            stage.listFiles().orEmpty().flatMap { t -> t.listFiles()?.filter { it.isDirectory }.orEmpty() }
                .forEach { File(udata, it.relativeTo(stage).path).deleteRecursively() }
            commit(stage, udata)
            return saves
        } finally {
            stage.deleteRecursively()
        }
    }

    /** A zip entry's place under UDATA, or null when it is no save file. */
    private fun saveFile(name: String): String? {
        // Leading, trailing and doubled slashes leave empty parts, which are dropped.
        val parts = name.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        if (".." in parts) return null
        // Everything up to the first UDATA folder, in any case, is ignored:
        // "backup/UDATA/4d530004/save/x" gives "4D530004/save/x".
        val at = parts.indexOfFirst { it.equals("UDATA", true) }
        val rest = if (at >= 0) parts.drop(at + 1) else parts
        // A title id and at least one more part are needed; the id is uppercased so imports merge
        // with the folders already there.
        return rest.takeIf { it.size >= 2 && TITLE_ID.matches(it[0]) }?.let { listOf(it[0].uppercase()) + it.drop(1) }?.joinToString("/")
    }

    private fun folders(parent: File, count: (File) -> Int): List<TitleFolder> =
        parent.listFiles { f -> f.isDirectory }.orEmpty().map { dir ->
            TitleFolder(dir.name.uppercase(), titleName(dir.name), count(dir), size(dir), dir)
        }.sortedBy { (it.name ?: it.id).lowercase() }

    /** The game's name from the TitleMeta.xbx its saves carry (UTF-16 "TitleName=..." lines). */
    private fun titleName(id: String): String? {
        // Names come from UDATA only, so a title without saves has no name.
        val dir = udata.listFiles()?.firstOrNull { it.name.equals(id, true) } ?: return null
        val meta = dir.listFiles()?.firstOrNull { it.name.equals("TitleMeta.xbx", true) } ?: return null
        // A file that can't be read gives no name.
        val text = runCatching { meta.readBytes().toString(Charsets.UTF_16LE) }.getOrNull() ?: return null
        // A byte order mark decodes as U+FEFF at the start, so it is trimmed with the line ends.
        return text.lineSequence().map { it.trim('\uFEFF', '\r', ' ') }
            .firstOrNull { it.startsWith("TitleName=") }?.substringAfter('=')?.takeIf { it.isNotBlank() }
    }

    private fun size(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    companion object {
        private val TITLE_ID = Regex("[0-9A-Fa-f]{8}")

        /** The staging folders this process's jobs were given. */
        private val staged: MutableSet<File> = ConcurrentHashMap.newKeySet()

        /** A fresh staging folder for the job [name] under [root]. */
        fun staging(root: File, name: String): File =
            File(root, "$name.part").apply { staged += this; deleteRecursively(); mkdirs() }

        /** Moves every file of [stage] to the same place under [dest], replacing what is there. */
        fun commit(stage: File, dest: File) {
            stage.walkTopDown().filter { it.isFile }.forEach { f ->
                val target = File(dest, f.relativeTo(stage).path)
                target.parentFile?.mkdirs()
                // The old file goes first so the rename only has to place the new one.
                target.delete()
                // A failed rename stops the commit; files moved before it stay moved.
                if (!f.renameTo(target)) throw IOException("can't write ${target.name}")
            }
        }
    }
}
