package com.renrivio.haku_x.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

// An Xbox disc image opened for reading: the XDVDFS game partition (at the start of an XISO, or
// behind the video partition of a full dump) and its default.xbe, whose certificate names the
// title. Only valid inside XboxDisc.open's block, which owns the open file.
class XboxDisc private constructor(private val ch: FileChannel, val partitionOffset: Long) {
    private class Entry(val name: String, val sector: Long, val size: Long, val dir: Boolean)
    private class Section(val name: String, val va: Long, val vsize: Long, val raw: Long, val rawSize: Long)

    private var xbeStart = 0L
    private var base = 0L
    private var headerSize = 0L
    private var sections: List<Section> = emptyList()

    var titleId = 0L; private set
    var version = 0L; private set
    var regions = 0; private set
    var titleName: String? = null; private set

    companion object {
        private const val SECTOR = 2048L
        private const val MEDIA = "MICROSOFT*XBOX*MEDIA"
        // Where the game partition starts: 0 in an XISO; in a full dump of an XGD1, XGD2 or XGD3
        // disc, after its video partition.
        private val PARTITIONS = longArrayOf(0L, 0x18300000L, 0x0FD90000L, 0x02080000L)

        // Opens the disc behind [uri] and runs [block] on it. Null when the file can't be read or
        // is no Xbox game (no volume descriptor, or no readable default.xbe).
        fun <T> open(context: Context, uri: Uri, block: (XboxDisc) -> T): T? = try {
            context.contentResolver.openFileDescriptor(uri, "r")?.let { pfd ->
                ParcelFileDescriptor.AutoCloseInputStream(pfd).channel.use { ch ->
                    val offset = PARTITIONS.firstOrNull { p ->
                        read(ch, p + 32 * SECTOR, MEDIA.length)?.let { String(it.array(), Charsets.US_ASCII) } == MEDIA
                    } ?: return@use null
                    XboxDisc(ch, offset).takeIf { it.readXbe() }?.let(block)
                }
            }
        } catch (e: Exception) {
            null
        }

        private fun read(ch: FileChannel, pos: Long, size: Int): ByteBuffer? {
            if (pos < 0 || size < 0) return null
            val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
            while (buf.hasRemaining()) if (ch.read(buf, pos + buf.position()) <= 0) return null
            return buf.flip()
        }

        private fun u32(b: ByteBuffer, at: Int) = b.getInt(at).toLong() and 0xFFFFFFFFL
    }

    // The entries of one directory table. The table is a binary tree of 4-byte aligned entries,
    // each naming its left and right subtrees by offset in dwords; 0xFFFF marks padding.
    private fun list(sector: Long, size: Long): List<Entry> {
        if (size <= 0 || size > 16L shl 20) return emptyList()
        val table = read(ch, partitionOffset + sector * SECTOR, size.toInt()) ?: return emptyList()
        val out = ArrayList<Entry>()
        val todo = ArrayDeque(listOf(0))
        val seen = HashSet<Int>()
        while (todo.isNotEmpty()) {
            val at = todo.removeLast()
            if (at + 14 > table.limit() || !seen.add(at)) continue
            val left = table.getShort(at).toInt() and 0xFFFF
            val right = table.getShort(at + 2).toInt() and 0xFFFF
            if (left == 0xFFFF && right == 0xFFFF) continue
            val len = table.get(at + 13).toInt() and 0xFF
            if (at + 14 + len > table.limit()) continue
            val name = String(table.array(), at + 14, len, Charsets.ISO_8859_1)
            out += Entry(name, u32(table, at + 4), u32(table, at + 8), table.get(at + 12).toInt() and 0x10 != 0)
            if (left != 0) todo += left * 4
            if (right != 0) todo += right * 4
        }
        return out
    }

    private fun root(): Pair<Long, Long> {
        val vd = read(ch, partitionOffset + 32 * SECTOR, 28)!!
        return u32(vd, 20) to u32(vd, 24)
    }

    // Reads default.xbe's headers: the certificate and the section table.
    private fun readXbe(): Boolean {
        val (rootSector, rootSize) = root()
        val xbe = list(rootSector, rootSize).firstOrNull { !it.dir && it.name.equals("default.xbe", ignoreCase = true) } ?: return false
        xbeStart = partitionOffset + xbe.sector * SECTOR
        val head = read(ch, xbeStart, 0x124) ?: return false
        if (String(head.array(), 0, 4, Charsets.US_ASCII) != "XBEH") return false
        base = u32(head, 0x104)
        headerSize = u32(head, 0x108).coerceAtMost(minOf(xbe.size, 1L shl 20))
        val h = read(ch, xbeStart, headerSize.toInt()) ?: return false
        val cert = (u32(h, 0x118) - base).toInt()
        if (cert < 0 || cert + 0xB0 > h.limit()) return false
        titleId = u32(h, cert + 0x8)
        // The title name is 40 UTF-16LE characters, ended by the first NUL.
        titleName = String(h.array(), cert + 0xC, 0x50, Charsets.UTF_16LE).substringBefore('\u0000').trim().ifEmpty { null }
        regions = h.getInt(cert + 0xA0)
        version = u32(h, cert + 0xAC)
        val count = h.getInt(0x11C)
        val table = (u32(h, 0x120) - base).toInt()
        sections = (0 until count.coerceIn(0, 256)).mapNotNull { i ->
            val at = table + i * 0x38
            if (at < 0 || at + 0x38 > h.limit()) return@mapNotNull null
            val nameAt = (u32(h, at + 0x14) - base).toInt()
            val name = if (nameAt in 0 until h.limit()) {
                val end = (nameAt until h.limit()).firstOrNull { h.get(it).toInt() == 0 } ?: h.limit()
                String(h.array(), nameAt, end - nameAt, Charsets.ISO_8859_1)
            } else ""
            Section(name, u32(h, at + 4), u32(h, at + 8), u32(h, at + 0xC), u32(h, at + 0x10))
        }
        return true
    }

    // The bytes the game partition uses: up to the end of the furthest file or directory table.
    internal fun gameSize(): Long {
        var end = 33 * SECTOR
        val todo = ArrayDeque(listOf(root()))
        val seen = HashSet<Long>()
        while (todo.isNotEmpty()) {
            val (sector, size) = todo.removeLast()
            if (!seen.add(sector)) continue
            end = maxOf(end, sector * SECTOR + size)
            for (e in list(sector, size)) {
                end = maxOf(end, e.sector * SECTOR + e.size)
                if (e.dir) todo += e.sector to e.size
            }
        }
        return (end + SECTOR - 1) / SECTOR * SECTOR
    }

    // The xbe's bytes at a virtual address, as the loader maps them: the headers at the base
    // address, each section at its own; past a section's raw data its memory is zero. Null when
    // the range is not mapped or can't be read.
    fun readVirtual(address: Long, size: Int): ByteArray? {
        if (size < 0) return null
        val end = address + size
        if (address >= base && end <= base + headerSize) return read(ch, xbeStart + address - base, size)?.array()
        val s = sections.firstOrNull { address >= it.va && end <= it.va + maxOf(it.vsize, it.rawSize) } ?: return null
        val out = ByteArray(size)
        val inRaw = (s.va + s.rawSize - address).coerceIn(0L, size.toLong()).toInt()
        if (inRaw > 0) (read(ch, xbeStart + s.raw + address - s.va, inRaw) ?: return null).array().copyInto(out)
        return out
    }

    // The title image: the $$XTIMAGE section, an XPR0 texture in DXT1, DXT3 or DXT5. Null when the
    // xbe has none or it is in another format.
    fun titleImage(): Bitmap? {
        val s = sections.firstOrNull { it.name == "\$\$XTIMAGE" } ?: return null
        if (s.rawSize < 32 || s.rawSize > 4L shl 20) return null
        val xpr = read(ch, xbeStart + s.raw, s.rawSize.toInt()) ?: return null
        if (String(xpr.array(), 0, 4, Charsets.US_ASCII) != "XPR0") return null
        val format = xpr.getInt(12 + 12)
        val width = 1 shl (format ushr 20 and 0xF)
        val height = 1 shl (format ushr 24 and 0xF)
        val kind = when (format ushr 8 and 0xFF) { 0x0C -> 1; 0x0E -> 3; 0x0F -> 5; else -> return null }
        val start = xpr.getInt(8) + xpr.getInt(12 + 4)
        val blockBytes = if (kind == 1) 8 else 16
        if (start < 0 || start + (width + 3) / 4 * ((height + 3) / 4) * blockBytes > xpr.limit()) return null
        return Bitmap.createBitmap(dxt(xpr, start, width, height, kind), width, height, Bitmap.Config.ARGB_8888)
    }

    // Decodes DXT blocks: 4x4 pixels from two RGB565 colours and 2-bit indices, after 8 bytes of
    // alpha in DXT3 (4 bits a pixel) and DXT5 (two levels and 3-bit indices).
    private fun dxt(b: ByteBuffer, start: Int, w: Int, h: Int, kind: Int): IntArray {
        val px = IntArray(w * h)
        var p = start
        for (by in 0 until h step 4) for (bx in 0 until w step 4) {
            val alpha = if (kind == 1) 0L else b.getLong(p).also { p += 8 }
            val c0 = b.getShort(p).toInt() and 0xFFFF
            val c1 = b.getShort(p + 2).toInt() and 0xFFFF
            val bits = b.getInt(p + 4)
            p += 8
            val rgb0 = rgb(c0)
            val rgb1 = rgb(c1)
            val four = kind != 1 || c0 > c1
            val palette = arrayOf(rgb0, rgb1,
                if (four) mix(rgb0, rgb1, 2, 1) else mix(rgb0, rgb1, 1, 1),
                if (four) mix(rgb0, rgb1, 1, 2) else intArrayOf(0, 0, 0))
            for (i in 0 until 16) {
                val x = bx + i % 4
                val y = by + i / 4
                if (x >= w || y >= h) continue
                val index = bits ushr (2 * i) and 3
                val a = when (kind) {
                    1 -> if (!four && index == 3) 0 else 255
                    3 -> (alpha ushr (4 * i) and 0xF).toInt() * 17
                    else -> dxt5Alpha(alpha, i)
                }
                val c = palette[index]
                px[y * w + x] = (a shl 24) or (c[0] shl 16) or (c[1] shl 8) or c[2]
            }
        }
        return px
    }

    private fun rgb(c: Int) = intArrayOf((c ushr 11 and 31) * 255 / 31, (c ushr 5 and 63) * 255 / 63, (c and 31) * 255 / 31)

    private fun mix(a: IntArray, b: IntArray, wa: Int, wb: Int) = IntArray(3) { (a[it] * wa + b[it] * wb) / (wa + wb) }

    private fun dxt5Alpha(block: Long, i: Int): Int {
        val a0 = (block and 0xFF).toInt()
        val a1 = (block ushr 8 and 0xFF).toInt()
        val code = (block ushr (16 + 3 * i) and 7).toInt()
        return when {
            code == 0 -> a0
            code == 1 -> a1
            a0 > a1 -> ((8 - code) * a0 + (code - 1) * a1) / 7
            code == 6 -> 0
            code == 7 -> 255
            else -> ((6 - code) * a0 + (code - 1) * a1) / 5
        }
    }
}
