/*
 * Tests ShaderStack.build, which joins a pre preset and a post preset into one generated preset
 * for a single chain. stack writes a default one-pass pre.slangp and post.slangp with empty
 * shaders, lets each case's files replace or add to them, and builds from that root. The first
 * test traces how post passes are renumbered, copied and rewritten and how results are cached. The
 * second feeds inputs that cannot share one chain, each refused with a message containing its
 * fragment, then checks that no staging folder is left behind.
 */
package com.renrivio.haku_x.advanced

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ShaderStackTest {
	@get:Rule val tmp = TemporaryFolder()

	/**
	 * passes(2, "p.slang") gives "shaders = 2", "shader0 = p.slang" and "shader1 = p.slang".
	 */
	private fun passes(n: Int, source: String) = "shaders = $n\n" + (0 until n).joinToString("\n") { "shader$it = $source" }

	private fun stack(files: Map<String, String>, root: File = tmp.newFolder(), pre: Map<String, Float> = emptyMap(), post: Map<String, Float> = emptyMap()): ShaderStack.Result {
		(mapOf("pre.slangp" to passes(1, "p.slang"), "post.slangp" to passes(1, "q.slang"), "p.slang" to "", "q.slang" to "") + files)
			.forEach { (name, text) -> File(root, name).apply { parentFile.mkdirs() }.writeText(text) }
		return ShaderStack.build(root, File(root, "pre.slangp"), pre, File(root, "post.slangp"), post)
	}

	@Test
	fun stacksThePostPresetAfterThePreOneAndCachesTheResult() {
		// Canonical, since the expected paths below are compared as strings with the absolute
		// paths build writes.
		val root = tmp.newFolder().canonicalFile
		val files = mapOf(
			"pre.slangp" to passes(2, "p.slang") + "\nparameters = \"SHARP\"\nSHARP = 0.5",
			"post.slangp" to "#reference \"crt/base.slangp\"\nfilter_linear0 = false # own keys win\ntextures = \"LUT;\"\nLUT = crt/lut.png",
			"crt/base.slangp" to "shaders = 2\nshader0 = pass0.slang\nshader1 = pass1.slang\nscale_type1 = viewport\nalias0 = Glow\nfilter_linear0 = true",
			"crt/pass0.slang" to "#include \"lib/common.inc\"\n#pragma parameter GLOW \"Glow\" 0.5 0.0 1.0 0.1\n// OriginalHistory1 is not used",
			"crt/pass1.slang" to "PassOutput0 PassFeedback1Size Original OriginalSize OriginalSizeX",
			"crt/lib/common.inc" to "// common",
			"crt/lut.png" to "",
		)
		val result = stack(files, root, mapOf("SHARP" to 0.25f), mapOf("GLOW" to 1f))
		val dest = result.file.parentFile
		assertEquals(File(root, ".stack-cache"), dest.parentFile)
		// The name is stack--<pre>--<post>--<hash>.slangp inside a folder named by the same
		// 20-hex-digit hash.
		assertEquals("stack--pre--post--${dest.name}.slangp", result.file.name)
		assertTrue(dest.name.matches(Regex("[0-9a-f]{20}")))
		// Parameters from both sides come back merged, while the file lists only SHARP, the one
		// declared in a preset.
		assertEquals(mapOf("SHARP" to 0.25f, "GLOW" to 1f), result.parameters)
		// Parses "key = value" lines, dropping quotes, so the whole key set is compared at once.
		val keys = result.file.readLines().associate { it.substringBefore(" = ") to it.substringAfter(" = ").removeSurrounding("\"") }
		// Pre passes keep their paths in root and post passes point at copies under dest/post;
		// post's own filter_linear0 = false beats the referenced true, and every post index moves
		// up by two. The last pre pass gets the HAKU_PreOutput alias, and LUT stays where it is.
		assertEquals(mapOf(
			"shaders" to "4", "shader0" to "$root/p.slang", "shader1" to "$root/p.slang", "SHARP" to "0.5",
			"shader2" to "$dest/post/crt/pass0.slang", "shader3" to "$dest/post/crt/pass1.slang", "scale_type3" to "viewport",
			"alias2" to "Glow", "filter_linear2" to "false", "LUT" to "$root/crt/lut.png",
			"alias1" to "HAKU_PreOutput", "textures" to "LUT", "parameters" to "SHARP",
		), keys)
		assertEquals("#include \"$dest/post/crt/lib/common.inc\"", File(dest, "post/crt/pass0.slang").readLines()[0])
		assertEquals("// common", File(dest, "post/crt/lib/common.inc").readText())
		// Whole-word rewriting: PassOutput0 becomes 2 and PassFeedback1Size becomes 3, Original
		// and OriginalSize take the pre output names, and OriginalSizeX is left alone.
		assertEquals("PassOutput2 PassFeedback3Size HAKU_PreOutput HAKU_PreOutputSize OriginalSizeX", File(dest, "post/crt/pass1.slang").readText())

		// The same inputs reuse the published stack; a changed source makes a new one, and only
		// the three newest older stacks stay.
		assertEquals(result, stack(files, root, mapOf("SHARP" to 0.25f), mapOf("GLOW" to 1f)))
		val cache = dest.parentFile
		// Four fake older stack folders with modification times of 1 to 4 seconds, all older than
		// dest.
		val old = (1..4).map { File(cache, "%020x".format(it)).apply { mkdirs(); setLastModified(it * 1000L) } }
		// Changing only an included file still changes the hash, so a new stack is built.
		val changed = stack(files + ("crt/lib/common.inc" to "// changed"), root, mapOf("SHARP" to 0.25f), mapOf("GLOW" to 1f))
		assertNotEquals(dest, changed.file.parentFile)
		// Pruning keeps the three newest older folders, dest, old[3] and old[2], and removes
		// old[0] and old[1].
		assertEquals(setOf(dest, changed.file.parentFile, old[3], old[2]), cache.listFiles()!!.toSet())
	}

	@Test
	fun refusesWhatOneChainCannotHold() {
		File(tmp.root, "outside.slang").writeText("")
		val cases = listOf(
			"Stack exceeds 16 passes" to mapOf("pre.slangp" to passes(10, "p.slang"), "post.slangp" to passes(7, "q.slang")),
			"Invalid shader pass count" to mapOf("post.slangp" to "shaders = 2\nshader0 = q.slang"),
			"Unsupported preset syntax" to mapOf("post.slangp" to passes(1, "q.slang") + "\nnot a key"),
			"Preset reference cycle" to mapOf("post.slangp" to "#reference \"post.slangp\""),
			"outside the shader folder" to mapOf("post.slangp" to passes(1, "../outside.slang")),
			"Imported uniform/feedback" to mapOf("pre.slangp" to passes(1, "p.slang") + "\nfeedback_pass = 0"),
			"pass aliases" to mapOf("post.slangp" to passes(1, "q.slang") + "\nalias0 = HAKU_PreOutput"),
			"lookup texture names" to mapOf("pre.slangp" to passes(1, "p.slang") + "\ntextures = L\nL = p.slang", "post.slangp" to passes(1, "q.slang") + "\ntextures = L\nL = q.slang"),
			"conflicting parameter names" to mapOf("q.slang" to "#pragma parameter SHARP \"\" 0 0 1 1"),
			"conflicting parameter names" to mapOf("p.slang" to "#pragma parameter GLOW \"\" 0 0 1 1", "q.slang" to "#pragma parameter GLOW \"\" 0 0 1 1"),
			"Original-history" to mapOf("q.slang" to "x = OriginalHistory1;"),
			"System shader includes" to mapOf("q.slang" to "#include <common.h>"),
			"Invalid post-render pass reference" to mapOf("q.slang" to "PassOutput1"),
			"Conflicting preset property: mipmap" to mapOf("pre.slangp" to passes(1, "p.slang") + "\nmipmap = 1", "post.slangp" to passes(1, "q.slang") + "\nmipmap = 1"),
			"Unsupported quote" to mapOf("post.slangp" to passes(1, "q.slang") + "\nname = a\"b"),
		)
		cases.forEach { (message, files) ->
			val error = assertThrows(message, Exception::class.java) { stack(files, pre = mapOf("SHARP" to 1f)) }
			assertTrue("$message: ${error.message}", error.message!!.contains(message))
		}
		// A NaN value is refused with the limit message.
		val nan = assertThrows(IllegalArgumentException::class.java) { stack(emptyMap(), post = mapOf("X" to Float.NaN)) }
		assertEquals("Stack parameter limit exceeded", nan.message)
		// Failed builds must leave no .stage- folder anywhere below tmp.root.
		assertEquals(emptyList<String>(), tmp.root.walk().filter { it.name.startsWith(".stage-") }.map { it.path }.toList())
	}
}
