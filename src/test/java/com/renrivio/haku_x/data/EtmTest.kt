/*
 * Tests Etm.parse on trainer files built byte by byte by etm, and the exact error for each kind of
 * damaged file. put writes a 32-bit little-endian value, which the builder uses for the header
 * fields and for each label's offset. The label table gets one slot more than there are labels,
 * and that slot is left zero.
 */
package com.renrivio.haku_x.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EtmTest {
	private fun ByteArray.put(p: Int, v: Long) = apply { for (i in 0..3) this[p + i] = (v shr (i * 8)).toByte() }

	/** A classic .etm: header, title ids at 35, a 4-byte options block, the label table, then the labels. */
	private fun etm(ids: List<Long>, labels: List<String>, optionBytes: Int = 4): ByteArray {
		// With two ids: options at 43, text table at 47, a 16-byte table for three labels, labels
		// from 63; "a\0b\0c\0" makes the file 69 bytes.
		val options = 35 + ids.size * 4
		val text = options + optionBytes
		var at = text + (labels.size + 1) * 4
		val body = labels.joinToString("") { "$it\u0000" }.toByteArray(Charsets.ISO_8859_1)
		val d = ByteArray(at + body.size)
		d.put(0, d.size.toLong()); d[4] = 1; d.put(6, 35); d.put(10, options.toLong()); d.put(14, text.toLong()); d.put(18, 35); d.put(22, options.toLong())
		ids.forEachIndexed { i, id -> d.put(35 + i * 4, id) }
		// Each table slot holds the absolute offset of its label; at then moves past the text and
		// its NUL.
		labels.forEachIndexed { i, label -> d.put(text + i * 4, at.toLong()); at += label.length + 1 }
		body.copyInto(d, text + (labels.size + 1) * 4)
		return d
	}

	private fun refused(message: String, d: ByteArray) = assertEquals(message, assertThrows(IllegalArgumentException::class.java) { Etm.parse(d) }.message)

	@Test
	fun parsesNameNoteOptionsAndTitles() {
		// The first label becomes the name, the second the note, and the rest the options.
		val etm = Etm.parse(etm(listOf(0xABCD, 0x4D530004, 3, 4), listOf("Halo", "By a friend", "Infinite ammo", "God mode \u00e9")))
		// Of the four ids written, the parsed titles hold only the first three.
		assertEquals(Etm("Halo", "By a friend", listOf("Infinite ammo", "God mode \u00e9"), listOf(0xABCDL, 0x4D530004L, 3L)), etm)
		assertTrue(etm.matches("0000ABCD.1"))
		// Matching accepts a key with or without a revision, in either letter case.
		assertTrue(etm.matches("4d530004"))
		// 4 was the id not kept as a title, so it does not match.
		assertFalse(etm.matches("00000004.1"))
		assertFalse(etm.matches("path:games/halo.iso"))
		assertFalse(Etm.parse(etm(listOf(0, 1), listOf("a", "b", "c"))).matches("00000000.1"))
	}

	@Test
	fun refusesFilesItCannotRead() {
		val good = listOf("a", "b", "c")
		// One byte short of the minimum.
		refused("ETM size must be 35\u201365536 bytes", ByteArray(34))
		val header = "Unsupported trainer header. Import a classic .etm file; XBTF is unsupported."
		// 68 in the size field, one less than the real 69 bytes.
		refused(header, etm(listOf(1, 2), good).put(0, 68))
		refused(header, etm(listOf(1, 2), good).apply { this[4] = 2 })
		// Writes into header bytes that the builder leaves zero.
		refused(header, etm(listOf(1, 2), good).put(26, 1))
		refused("ETM entry/options outside file", etm(listOf(1, 2), good, optionBytes = 101))
		refused("ETM title table outside file", etm(listOf(1), good))
		refused("ETM label outside file", etm(listOf(1, 2), good).put(47, 100_000))
		refused("ETM label outside file", etm(listOf(1, 2), List(7) { "x" }))
		// Drops the last label's NUL and sets the size field to the new length.
		refused("Unterminated ETM label", etm(listOf(1, 2), good).let { it.copyOf(it.size - 1).put(0, it.size - 1L) })
		// With two labels only the name and note exist, and no option.
		refused("ETM has no named options", etm(listOf(1, 2), listOf("a", "b")))
		// Five labels pointing at the empty text at 30, and no terminator before the end.
		refused("Truncated ETM table", etm(listOf(1, 2), good).copyOf(67).put(0, 67).apply { for (p in 47..63 step 4) put(p, 30) })
	}
}
