/*
 * Scans a fake documents tree holding two test discs and reads them through XboxDisc and
 * DiscInfoCache. games installs TestDocuments over a temporary folder, writes an XISO and a full
 * dump with its partition at TestDiscs.XGD3, adds a text file, and scans. The first test checks
 * what XboxDisc reads from each disc. The second checks that the cache keeps one entry per game
 * and moves it when a dump is converted.
 */
package com.renrivio.haku_x.data

import android.graphics.Color
import com.renrivio.haku_x.TestDiscs
import com.renrivio.haku_x.TestDocuments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XboxDiscTest {
	@get:Rule val tmp = TemporaryFolder()
	private val context = RuntimeEnvironment.getApplication()

	// Two discs in a picked tree: an XISO and a full dump in a sub-folder, found with their paths.
	private fun games(): List<Game> {
		val docs = TestDocuments.install(tmp.newFolder("storage"))
		TestDiscs.write(File(docs.dir, "Games/Halo.iso"), "Halo", 0x4D530004, regions = 5, version = 0x10, icon = true)
		TestDiscs.write(File(docs.dir, "Games/Full/Halo 2 (USA) [!].iso"), "Halo 2", 0x4D530064, partition = TestDiscs.XGD3)
		File(docs.dir, "Games/notes.txt").writeText("not a disc")
		// Sorting fixes the destructuring order: "Full/..." sorts before "Halo.iso".
		return GameScanner.scan(context, listOf(TestDocuments.tree("Games"))).sortedBy { it.relativePath }
	}

	@Test
	fun readsTheCertificateAtEitherOffsetAndMapsTheXbe() {
		val (full, xiso) = games()
		// The title comes from the disc, not from the file name with its tags.
		assertEquals(listOf("Full/Halo 2 (USA) [!].iso", "Halo 2"), listOf(full.relativePath, full.title))
		assertEquals(TestDocuments.document(TestDocuments.tree("Games"), "Games/Full"), full.folder)
		val read = XboxDisc.open(context, xiso.uri) { d ->
			listOf(d.titleName, d.titleId, d.version, d.regions, d.partitionOffset, d.titleImage()?.getPixel(1, 1),
				d.readVirtual(0x11010, 4)?.toList(), d.readVirtual(0x10000, 4)?.toList(), d.readVirtual(0x11FFE, 4))
		}
		// An XISO has its partition at 0; readVirtual maps XBE addresses to disc bytes, the XBE
		// starts with XBEH, and a 4-byte read at 0x11FFE gives null rather than a short array.
		assertEquals(listOf("Halo", 0x4D530004L, 0x10L, 5, 0L, Color.RED, listOf<Byte>(16, 17, 18, 19), "XBEH".toByteArray().toList(), null), read)
		assertEquals(listOf("Halo 2", TestDiscs.XGD3), XboxDisc.open(context, full.uri) { listOf(it.titleName, it.partitionOffset) })
		// A file that is not a disc gives null rather than the block's result.
		assertNull(XboxDisc.open(context, android.net.Uri.fromFile(File(tmp.root, "storage/Games/notes.txt"))) { it })
	}

	@Test
	fun discInfoCacheProbesOnceAndFollowsAConversion() {
		val (full, xiso) = games()
		val cache = DiscInfoCache(context)
		val info = cache.read(full)!!
		// The full dump was written without an icon, so its icon is null.
		assertEquals(DiscInfo("Halo 2", 0x4D530064, 1, 1, TestDiscs.XGD3, null), info)
		// read stores what it probed, so cached returns the same info.
		assertEquals(info, cache.cached(full))
		assertTrue(info.isFullDump && cache.read(xiso)!!.icon!!.isFile)
		// The converted game takes the entry over, without a partition; the dump's entry goes.
		val converted = full.copy(relativePath = "Full/Halo 2 (USA) [!].xiso", uri = android.net.Uri.parse(full.uri.toString() + "x"))
		cache.converted(full, info, converted)
		assertNull(cache.cached(full))
		assertEquals(0L, cache.cached(converted)!!.partition)
		// retainOnly drops entries for games not in the list.
		cache.retainOnly(listOf(converted))
		assertNull(cache.cached(xiso))
		// The cache keeps one file per game, named by its key plus .info.
		assertEquals(listOf(cache.key(converted) + ".info"), File(context.filesDir, "disc_info").list()!!.toList())
	}
}
