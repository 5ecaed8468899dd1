/*
 * Tests ShaderPack.extract, which unpacks a ZIP stream into a pack folder and throws with a fixed
 * message whenever a path, size, count or cancel check fails or no preset is found. zip builds
 * archives in memory, and refused runs extract with generous default limits and compares the exact
 * message, so each case changes a single limit or entry.
 */
package com.renrivio.haku_x.advanced

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ShaderPackTest {
	@get:Rule val tmp = TemporaryFolder()

	private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
		ZipOutputStream(bytes).use { zip -> entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() } }
	}.toByteArray().inputStream()

	/**
	 * Defaults: 4096 entries, 1 MiB in total and per file, never cancelled, and a fresh folder per
	 * call unless one is passed.
	 */
	private fun refused(message: String, input: InputStream, dir: File = tmp.newFolder(), maxEntries: Int = 4096, maxBytes: Long = 1L shl 20, maxFileBytes: Long = 1L shl 20, cancelled: () -> Boolean = { false }) {
		val error = assertThrows(message, Exception::class.java) { ShaderPack.extract(input, dir, maxEntries, maxBytes, maxFileBytes, cancelled) }
		assertEquals(message, error.message)
	}

	@Test
	fun extractsThePackTree() {
		val dir = File(tmp.root, "pack")
		// The upper-case .SLANGP extension still counts as a preset, or extract would refuse the
		// pack for having none; the crt/ directory entry is accepted too.
		ShaderPack.extract(zip("crt/" to "", "crt/a.SLANGP" to "shaders = 1", "crt/shaders/a.slang" to "void main() {}"), dir)
		assertEquals("shaders = 1", File(dir, "crt/a.SLANGP").readText())
		assertEquals("void main() {}", File(dir, "crt/shaders/a.slang").readText())
	}

	@Test
	fun refusesPathsOutsideThePackAndDuplicates() {
		// Parent steps, an absolute path, a backslash, a drive prefix, a dot segment and a blank
		// name are each refused with the same message.
		listOf("../evil.slangp", "crt/../../evil.slangp", "/evil.slangp", "crt\\evil.slangp", "c:evil.slangp", "./a.slangp", " ")
			.forEach { refused("Unsafe or duplicate ZIP path", zip(it to "x")) }
		// ZipOutputStream refuses to write a duplicate, so the second name is patched in.
		val twice = String(zip("a.slangp" to "x", "b.slangp" to "y").readBytes(), Charsets.ISO_8859_1).replace("b.slangp", "a.slangp")
		refused("Unsafe or duplicate ZIP path", twice.toByteArray(Charsets.ISO_8859_1).inputStream())
		assertFalse(File(tmp.root, "evil.slangp").exists())

		val dir = tmp.newFolder("link-pack")
		// A symlink inside the target folder leads outside it, so a path through it passes the
		// name checks and must be caught when resolved.
		Files.createSymbolicLink(File(dir, "link").toPath(), tmp.newFolder("elsewhere").toPath())
		refused("ZIP path escapes pack", zip("link/a.slangp" to "x"), dir)
		assertFalse(File(tmp.root, "elsewhere/a.slangp").exists())
	}

	@Test
	fun stopsAtTheLimitsOnCancelAndWithoutPresets() {
		// The directory entry counts towards the limit, so three entries exceed two.
		refused("Too many files (maximum 2)", zip("d/" to "", "a.slangp" to "", "b.slang" to ""), maxEntries = 2)
		val dir = tmp.newFolder()
		refused("Shader pack exceeds size limit", zip("a.slangp" to "12345"), dir, maxFileBytes = 4)
		// A 5-byte file over a 4-byte limit leaves no bytes behind.
		assertEquals(0L, File(dir, "a.slangp").length())
		// Each file fits the 5-byte per-file limit, but together they make 10 bytes, over the
		// total of 8.
		refused("Shader pack exceeds size limit", zip("a.slangp" to "12345", "b.slang" to "12345"), maxBytes = 8, maxFileBytes = 5)
		refused("Cancelled", zip("a.slangp" to "x"), cancelled = { true })
		refused("No .slangp presets found", zip("a.slang" to "x"))
	}
}
