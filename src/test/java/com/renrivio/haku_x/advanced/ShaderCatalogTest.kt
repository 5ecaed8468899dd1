/*
 * Unit tests for ShaderCatalog's pure path logic over a flat list of preset paths: listing one
 * folder level, stepping into and out of folders while skipping a lone slang-shaders-* wrapper,
 * and cycling to the next preset of the selected folder.
 */
package com.renrivio.haku_x.advanced

import com.renrivio.haku_x.advanced.ShaderCatalog.Entry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShaderCatalogTest {
	/**
	 * "a/" yields no entry of its own, and "ab/q.slangp" shows that a prefix only matches up to a
	 * slash, since it is not listed under "a".
	 */
	private val presets = listOf("a/x.slangp", "a/b2/z.slangp", "a/B/y.slangp", "a/B/w.slangp", "a/C.slangp", "a/", "ab/q.slangp")

	@Test
	fun listsFoldersFirstThenPresetsByName() {
		// B appears once although two presets sit in it, and folders come before presets.
		assertEquals(listOf(Entry("a/B", "B", true), Entry("a/b2", "b2", true), Entry("a/C.slangp", "C.slangp", false), Entry("a/x.slangp", "x.slangp", false)), ShaderCatalog.entries(presets, "a"))
		// At the root only the top-level folders appear.
		assertEquals(listOf("a", "ab"), ShaderCatalog.entries(presets, "").map { it.path })
	}

	@Test
	fun skipsASlangShadersFolderBothWays() {
		val packs = listOf("pack/slang-shaders-master/crt/a.slangp", "two/slang-shaders-x/b.slangp", "two/c.slangp")
		// "pack" holds nothing but slang-shaders-master, so open goes straight into it; "two" also
		// holds c.slangp, so it opens as itself.
		assertEquals("pack/slang-shaders-master", ShaderCatalog.open(packs, Entry("pack", "pack", true)))
		assertEquals("two", ShaderCatalog.open(packs, Entry("two", "two", true)))
		assertEquals("pack/slang-shaders-master/crt", ShaderCatalog.open(packs, Entry("pack/slang-shaders-master/crt", "crt", true)))
		// up works on the string alone: a path whose last folder is a slang-shaders-* wrapper goes
		// up two levels, so pack/slang-shaders-master returns to the root, while any other path
		// loses one segment.
		assertEquals(listOf("", "a/slang-shaders-x", "a/b", ""), listOf("pack/slang-shaders-master", "a/slang-shaders-x/c", "a/b/c", "a").map(ShaderCatalog::up))
	}

	@Test
	fun nextCyclesThroughTheSelectedFolder() {
		val list = listOf("other/o.slangp", "builtin-v1/b.slangp", "builtin-v1/a.slangp", "builtin-v1/sub/s.slangp")
		// With nothing selected, next starts in builtin-v1 with its presets sorted by name, so a
		// comes before b.
		assertEquals("builtin-v1/a.slangp", ShaderCatalog.next(list, ""))
		assertEquals("builtin-v1/b.slangp", ShaderCatalog.next(list, "builtin-v1/a.slangp"))
		// After the folder's last preset it wraps to the first; sub/s.slangp is never reached, as
		// only direct children count.
		assertEquals("builtin-v1/a.slangp", ShaderCatalog.next(list, "builtin-v1/b.slangp"))
		// A selection that no longer exists restarts at the first preset of its folder.
		assertEquals("builtin-v1/a.slangp", ShaderCatalog.next(list, "builtin-v1/gone.slangp"))
		// Without builtin-v1 presets, the first preset of the list is used.
		assertEquals("other/o.slangp", ShaderCatalog.next(listOf("other/o.slangp"), ""))
		assertNull(ShaderCatalog.next(emptyList(), ""))
		// A selected folder with no presets gives null instead of falling back to another folder.
		assertNull(ShaderCatalog.next(list, "empty/x.slangp"))
	}
}
