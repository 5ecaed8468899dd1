package com.renrivio.haku_x

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Small Xbox disc images for tests: an XDVDFS partition holding one default.xbe whose certificate
 * names the title, id, regions and version, with a .text section (bytes 0..255 at 0x11000) and,
 * when asked, a 4x4 red DXT1 title image. Written as an XISO, or as a full dump (sparse) with the
 * partition at [partition] (0x02080000 is where an XGD3 disc keeps it).
 */
object TestDiscs {
	const val XGD3 = 0x02080000L

	fun write(file: File, title: String, titleId: Long, regions: Int = 1, version: Long = 1, partition: Long = 0, icon: Boolean = false): File {
		val xbe = xbe(title, titleId, regions, version, icon)
		// Whole sectors, as on a disc.
		val image = le(34 * 2048 + (xbe.size + 2047) / 2048 * 2048)
		val magic = "MICROSOFT*XBOX*MEDIA".toByteArray()
		// The header in sector 32 points at sector 33, 2048 bytes long, where the root table is
		// written below.
		image.put(32 * 2048, magic).putInt(32 * 2048 + 20, 33).putInt(32 * 2048 + 24, 2048).put(32 * 2048 + 2028, magic)
		// The root table: one entry, then 0xFF padding to the end of the sector.
		for (i in 33 * 2048 until 34 * 2048) image.put(i, 0xFF.toByte())
		// The entry points at sector 34 with the xbe's size, where the xbe is written next. The
		// name length 11 matches "default.xbe".
		image.putInt(33 * 2048, 0).putInt(33 * 2048 + 4, 34).putInt(33 * 2048 + 8, xbe.size)
			.put(33 * 2048 + 12, 0x20.toByte()).put(33 * 2048 + 13, 11.toByte()).put(33 * 2048 + 14, "default.xbe".toByteArray())
		image.put(34 * 2048, xbe)
		file.parentFile?.mkdirs()
		// RandomAccessFile does not truncate, so an older, longer file would otherwise leave its
		// tail behind.
		file.delete()
		// With a nonzero partition, the bytes before it are never written, which leaves a gap.
		RandomAccessFile(file, "rw").use { it.seek(partition); it.write(image.array()) }
		return file
	}

	private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

	fun xbe(title: String, titleId: Long, regions: Int, version: Long, icon: Boolean): ByteArray {
		val base = 0x10000
		val x = le(0x1200)
		x.put(0, "XBEH".toByteArray()).putInt(0x104, base).putInt(0x108, 0x1000).putInt(0x118, base + 0x180)
			.putInt(0x11C, if (icon) 2 else 1).putInt(0x120, base + 0x400)
		// Titles longer than 40 characters are cut to 40.
		x.putInt(0x180 + 8, titleId.toInt()).put(0x180 + 0xC, title.take(40).toByteArray(Charsets.UTF_16LE))
			.putInt(0x180 + 0xA0, regions).putInt(0x180 + 0xAC, version.toInt())
		// Section i's header is at 0x400 + i × 0x38, and its name is at 0x500 + i × 16.
		fun section(i: Int, name: String, va: Int, raw: Int, size: Int) {
			x.put(0x500 + i * 16, name.toByteArray())
			x.putInt(0x400 + i * 0x38 + 4, va).putInt(0x400 + i * 0x38 + 8, size).putInt(0x400 + i * 0x38 + 0xC, raw)
				.putInt(0x400 + i * 0x38 + 0x10, size).putInt(0x400 + i * 0x38 + 0x14, base + 0x500 + i * 16)
		}
		section(0, ".text", 0x11000, 0x1000, 0x100)
		// The raw data of .text at 0x1000 holds the bytes 0..255.
		for (i in 0 until 0x100) x.put(0x1000 + i, i.toByte())
		if (icon) {
			section(1, "\$\$XTIMAGE", 0x12000, 0x1100, 40)
			// XPR0: a 32-byte header, then one DXT1 block of pure red (colour 0 everywhere).
			x.put(0x1100, "XPR0".toByteArray()).putInt(0x1104, 40).putInt(0x1108, 32)
				.putInt(0x1100 + 24, (0x0C shl 8) or (2 shl 20) or (2 shl 24))
				.putShort(0x1100 + 32, 0xF800.toShort()).putShort(0x1100 + 34, 0x001F.toShort())
		}
		return x.array()
	}
}
