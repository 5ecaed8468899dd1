/*
 * Exercises LibraryScreen against a fake document provider. folder() builds a games tree with two
 * test discs and grants it as the games folder. library() hosts the screen with callbacks that
 * record each call in `calls`. The tests cover titles read from the xbe rather than file names,
 * region flags, search, and the remembered view mode. They also cover the game menu's callbacks,
 * cancelling and finishing an XISO conversion, and installing or booting the dashboard.
 */
package com.renrivio.haku_x.ui.library

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.TestDiscs
import com.renrivio.haku_x.TestDocuments
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.XboxDisc
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
	@get:Rule val tmp = TemporaryFolder()
	private val app = RuntimeEnvironment.getApplication()
	private lateinit var docs: TestDocuments
	private val calls = mutableListOf<String>()
	private val blinx = "Blinx: The Time Sweeper"
	private val halo = "Halo: Combat Evolved"

	// A picked games folder holding a full dump and, in a sub-folder, an XISO; their files name
	// them otherwise than their xbe does.
	@Before
	fun folder() {
		// Installs a fake document store rooted in the temp folder. `docs.dir` holds its files.
		docs = TestDocuments.install(tmp.newFolder("storage"))
		// Blinx: title 0x4D530003, regions 1, with an XGD3 partition, so it is the full dump.
		TestDiscs.write(File(docs.dir, "Games/Blinx.iso"), blinx, 0x4D530003, regions = 1, partition = TestDiscs.XGD3)
		// Halo: title 0x4D530004, regions 5, with an icon, in the Halo sub-folder.
		TestDiscs.write(File(docs.dir, "Games/Halo/halo-ce.iso"), halo, 0x4D530004, regions = 5, icon = true)
		val tree = TestDocuments.tree("Games")
		// The permission is persisted before the folder URI is stored in prefs, as it would be for
		// a picked folder.
		Storage.persistPermission(app, tree)
		AppPrefs(app).gamesFolderUri = tree
	}

	// The library as HakuXApp hosts it, its callbacks noting what they were called with.
	private fun library() = Screen.host {
		HakuXTheme(false) {
			LibraryScreen(
				{ calls += "launch ${it.title}" },
				{ calls += "settings" },
				{ g, d -> calls += "game settings ${g.title} ${d?.titleIdText}" },
				{ g, _, slot -> calls += "load ${g.title} $slot" },
				{ g, d -> calls += "mods ${g.title} ${d.titleIdText}" },
				{ g, d -> calls += "trainers ${g.title} ${d.titleIdText}" },
				{ calls += "dashboard" },
			)
		}
	}.untilText(halo)

	@Test
	fun listsTheGamesWithTheirXbeTitlesAndRegions() {
		val screen = library()
		assertTrue(screen.has(blinx))
		// The file name halo-ce never shows, because the title comes from the xbe.
		assertFalse(screen.has("halo-ce"))
		// Halo is for NTSC and PAL, Blinx for NTSC only.
		val flags = screen.texts().filter { REGIONS[0].flag in it }
		// Only the region lines hold REGIONS[0]'s flag. Of these, Blinx's (first) lacks
		// REGIONS[2]'s flag and Halo's (second) has it.
		assertEquals(listOf(false, true), flags.map { REGIONS[2].flag in it })
		screen.click(halo)
		// A tap launches the game through the first callback.
		assertEquals(listOf("launch $halo"), calls)
	}

	@Test
	fun searchNarrowsTheListAndSaysWhenNothingMatches() {
		// `type` finds the field by its shown text: first the placeholder, later the current text
		// "hal".
		val screen = library().type("Search games", "hal")
		screen.until { !screen.has(blinx) }
		assertTrue(screen.has(halo))
		// No match leaves the list empty and shows "No games found".
		screen.type("hal", "zelda").untilText("No games found")
		assertFalse(screen.has(halo))
	}

	@Test
	fun theViewModeSwitchesAndIsRemembered() {
		val screen = library()
		// The default view does not show title ids.
		assertFalse(screen.has("4D530004"))
		// Stats shows region, title id and version, is saved as STATS under "view" in library_ui,
		// and a new screen opens in it.
		screen.click("View").click("Stats")
		assertTrue(screen.has("PAL · 4D530004 v1"))
		assertEquals("STATS", app.getSharedPreferences("library_ui", Context.MODE_PRIVATE).getString("view", null))
		assertTrue(library().has("PAL · 4D530004 v1"))
	}

	@Test
	fun aGamesMenuCallsBackWithTheGame() {
		// Blinx's document URI in the fake tree.
		val game = Uri.parse(TestDocuments.document(TestDocuments.tree("Games"), "Games/Blinx.iso").toString())
		// A state file in slot 2, keyed by gameKey(0x4D530003, 1, "Blinx.iso") and the game URI,
		// so the save states menu offers Slot 2.
		SaveStateStore(app, GameOverrides.gameKey(0x4D530003, 1, "Blinx.iso"), game.toString()).state(2)
			.apply { parentFile!!.mkdirs() }.writeText("state")
		val screen = library()
		// Each menu item calls back with the game and its disc's title id text.
		for (item in listOf("Game settings", "Mods", "Trainers")) screen.click("Game menu").click(item)
		screen.click("Game menu").click("Save states").click("Slot 2")
		assertEquals(listOf("game settings $blinx 4D530003", "mods $blinx 4D530003", "trainers $blinx 4D530003", "load $blinx 2"), calls)
		// Blinx is a full dump, so its menu offers conversion. The dialog names the target
		// Blinx.xiso.
		screen.click("Game menu").click("Convert to XISO")
		assertTrue(screen.has("Convert “$blinx” to Blinx.xiso?"))
	}

	@Test
	fun convertingAFullDumpWritesTheXisoAndMovesTheOriginal() {
		val games = File(docs.dir, "Games")
		val screen = library()
		// Held before it writes, the conversion is cancelled: nothing is written, nothing moves.
		val hold = CountDownLatch(1)
		// beforeWrite blocks the provider's write until the latch opens, so Cancel arrives while
		// the conversion is running.
		docs.beforeWrite = { hold.await() }
		screen.click("Game menu").click("Convert to XISO").click("Convert").untilText("Converting…").click("Cancel")
		// The latch opens only after Cancel, so the held write goes on with the job already
		// cancelled.
		hold.countDown()
		screen.until { !screen.has("Converting…") }
		// After cancelling, the folder still holds only Blinx.iso and Halo.
		assertEquals(listOf("Blinx.iso", "Halo"), games.list()!!.sorted())
		// With no hold, the second run completes.
		docs.beforeWrite = null
		screen.click("Game menu").click("Convert to XISO").click("Convert")
			.untilText("Saved as Blinx.xiso. The original ISO was moved to “Original ISOs”.").click("OK")
		// Blinx.xiso takes the place of Blinx.iso, and the ISO moves into Original ISOs.
		assertEquals(listOf("Blinx.xiso", "Halo", "Original ISOs"), games.list()!!.sorted())
		assertTrue(File(games, "Original ISOs/Blinx.iso").isFile)
		// The new file opens with Blinx's title at partition offset 0.
		assertEquals(listOf(blinx, 0L), XboxDisc.open(app, Uri.fromFile(File(games, "Blinx.xiso"))) { listOf(it.titleName, it.partitionOffset) })
		// The rescan lists the XISO (no longer a full dump, so no convert), and the dump beside it no more.
		val vm = ViewModelProvider.create(screen.activity)[LibraryViewModel::class]
		// Waits until the view model holds 3 games and has finished loading before opening a menu.
		screen.until { vm.state.value.games.size == 3 && !vm.state.value.loading }.click("Game menu")
		assertFalse(screen.has("Convert to XISO"))
		// Blinx's title is listed once.
		assertEquals(1, screen.texts().count { it == blinx })
	}

	@Test
	fun theDashboardOfferInstallsADashboardOrBootsIt() {
		// A zip holding the two dashboard xbe files under C/.
		val zip = tmp.newFile("dashboard.zip")
		ZipOutputStream(zip.outputStream()).use { z ->
			for (name in listOf("C/xboxdash.xbe", "C/xodash/xonlinedash.xbe")) {
				z.putNextEntry(ZipEntry(name)); z.write(name.toByteArray()); z.closeEntry()
			}
		}
		// Choosing the zip installs the dashboard and offers Start dashboard, which calls the
		// dashboard callback.
		val screen = library().click("Xbox dashboard").click("Choose .zip").pick(Uri.fromFile(zip))
			.untilText("Start dashboard").click("Start dashboard")
		// C/xodash ends up in hdd/Partition2 inside the files dir.
		assertTrue(File(app.filesDir, "hdd/Partition2/xodash/xonlinedash.xbe").isFile)
		screen.click("Xbox dashboard")
		// Once a dashboard is installed, the Xbox dashboard entry boots it directly, making the
		// second dashboard call.
		assertEquals(listOf("dashboard", "dashboard"), calls)
	}
}
