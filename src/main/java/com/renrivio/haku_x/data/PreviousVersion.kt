package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.XboxHdd
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

// What the previous version left in the shared preferences: the BIOS and MCPX files it booted
// with (no longer needed), its hard disk image (whose saves can come over), and its games folder,
// kept under the single-folder key only. find() says what there is; migrate() brings it over.
class PreviousVersion(context: Context) {
    private val app = context.applicationContext
    private val sp = app.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)
    private val udata get() = File(XboxHdd.folder(HddStore(app).root, XboxHdd.DATA), "UDATA")

    class Found(
        val bios: Boolean,          // BIOS or MCPX files were chosen
        val hdd: Uri?,              // the old hard disk image
        val folder: Uri?,           // the old games folder
        val folderLost: Boolean,    // ...whose access is gone, so setup asks for it again
    )

    // Null when the previous version left nothing.
    fun find(): Found? {
        val bios = listOf("mcpxUri", "mcpxPath", "flashUri", "flashPath").any { sp.contains(it) }
        val hdd = sp.getString("hddPath", null)?.let { Uri.fromFile(File(it)) } ?: sp.getString("hddUri", null)?.let(Uri::parse)
        // The list key is this version's; the old folder stands alone under the single key.
        val folder = sp.getString("gamesFolderUri", null)?.takeIf { !sp.contains("gamesFolders") }?.let(Uri::parse)
        if (!bios && hdd == null && folder == null) return null
        return Found(bios, hdd, folder, folder != null && !Storage.hasReadPermission(app, folder))
    }

    // The saves on the old hard disk, as "<title id>/<save folder>", in order; null when it can't be read.
    fun saves(found: Found): List<String>? = if (found.hdd == null) emptyList() else
        open(found.hdd) { disk -> disk.udata().flatMap { title -> disk.list(title).filter { it.dir }.map { "${title.name.uppercase()}/${it.name}" } } }
            ?.sorted()

    // How many of [saves] this device has already, which bringing them over replaces.
    fun replaced(saves: List<String>): Int = saves.count { File(udata, it).isDirectory }

    // Brings over the old games folder (when still reachable) and, with [bringSaves], the old
    // disk's saves, replacing those of the same name; then marks the migration done. Returns
    // whether the custom GPU driver in use was kept, or null when there is none.
    fun migrate(found: Found, bringSaves: Boolean): Boolean? {
        if (bringSaves && found.hdd != null) {
            val store = HddStore(app)
            val stage = HddStore.staging(store.root, "migrate")
            try {
                open(found.hdd) { disk -> disk.udata().forEach { title -> disk.copy(title, File(stage, title.name.uppercase())) } }
                    ?: throw IOException("the old hard disk can't be read")
                stage.listFiles().orEmpty().flatMap { t -> t.listFiles()?.filter { it.isDirectory }.orEmpty() }
                    .forEach { File(udata, it.relativeTo(stage).path).deleteRecursively() }
                HddStore.commit(stage, udata)
            } finally {
                stage.deleteRecursively()
            }
        }
        val prefs = AppPrefs(app)
        if (found.folder != null && !found.folderLost) prefs.gamesFolders = listOf(found.folder)
        // A driver whose files the update lost falls back to the system's.
        val driver = GpuDriverHelper.selected(app)?.let { File(it, GpuDriverHelper.META).isFile }
        if (driver == false) GpuDriverHelper.select(app, null)
        prefs.previousMigrated = true
        return driver
    }

    private fun <T> open(hdd: Uri, block: (Fatx) -> T): T? = try {
        app.contentResolver.openFileDescriptor(hdd, "r")?.let { pfd ->
            ParcelFileDescriptor.AutoCloseInputStream(pfd).channel.use { block(Fatx(it)) }
        }
    } catch (e: Exception) {
        null
    }

    // The E: partition of a raw Xbox hard disk image, where the saves are, read as FATX: a 4 KiB
    // superblock, the cluster chain table, then the clusters (numbered from 1). Directories are
    // 64-byte entries: name length, attributes, 42 name bytes, first cluster and size.
    private class Fatx(private val ch: FileChannel) {
        class Entry(val name: String, val dir: Boolean, val first: Long, val size: Long)

        private val start = 0xABE80000L
        private val cluster: Long
        private val root: Long
        private val wide: Boolean
        private val data: Long

        init {
            val sb = read(start, 16)
            if (String(sb.array(), 0, 4, Charsets.US_ASCII) != "FATX") throw IOException("no FATX partition")
            cluster = sb.getInt(8) * 512L
            root = sb.getInt(12).toLong()
            val clusters = 0x1312D6000L / cluster
            wide = clusters >= 65525
            data = start + 0x1000 + (clusters * (if (wide) 4 else 2) + 0xFFF) / 0x1000 * 0x1000
        }

        private fun read(pos: Long, size: Int): ByteBuffer {
            val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            while (buf.hasRemaining()) if (ch.read(buf, pos + buf.position()) <= 0) throw IOException("the image ends early")
            return buf.flip()
        }

        private fun chain(first: Long): List<Long> {
            val out = ArrayList<Long>()
            var c = first
            while (c in 1 until (if (wide) 0xFFFFFFF0L else 0xFFF0L) && c !in out) {
                out += c
                c = if (wide) read(start + 0x1000 + c * 4, 4).int.toLong() and 0xFFFFFFFFL
                else read(start + 0x1000 + c * 2, 2).short.toLong() and 0xFFFFL
            }
            return out
        }

        fun list(dir: Entry?): List<Entry> {
            val out = ArrayList<Entry>()
            for (c in chain(dir?.first ?: root)) {
                val b = read(data + (c - 1) * cluster, cluster.toInt())
                for (at in 0 until cluster.toInt() step 64) {
                    val len = b.get(at).toInt() and 0xFF
                    if (len == 0 || len == 0xFF) return out
                    if (len == 0xE5 || len > 42) continue
                    val name = String(b.array(), at + 2, len, Charsets.ISO_8859_1)
                    out += Entry(name, b.get(at + 1).toInt() and 0x10 != 0, b.getInt(at + 44).toLong() and 0xFFFFFFFFL, b.getInt(at + 48).toLong() and 0xFFFFFFFFL)
                }
            }
            return out
        }

        // The title folders under UDATA.
        fun udata(): List<Entry> = list(null).firstOrNull { it.dir && it.name.equals("UDATA", true) }
            ?.let { list(it) }.orEmpty().filter { it.dir && it.name.matches(Regex("[0-9A-Fa-f]{8}")) }

        fun copy(entry: Entry, to: File) {
            if (entry.dir) {
                to.mkdirs()
                for (e in list(entry)) if (e.name != "." && e.name != ".." && '/' !in e.name) copy(e, File(to, e.name))
                return
            }
            to.outputStream().use { out ->
                var left = entry.size
                for (c in chain(entry.first)) {
                    if (left <= 0) break
                    val n = minOf(left, cluster).toInt()
                    out.write(read(data + (c - 1) * cluster, n).array())
                    left -= n
                }
            }
        }
    }
}
