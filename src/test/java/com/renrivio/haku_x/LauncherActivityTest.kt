/*
 * Drives LauncherActivity through Robolectric with the Screen helper. Most tests first call
 * folder(), which stores a picked games folder holding one Halo disc in AppPrefs. They then check
 * where the launcher starts (setup, library, migration or the Insignia wizard) and what it hands
 * to NativeCoreActivity. core() checks the handover: the launcher is finishing and the intent it
 * started targets the core, and the test reads that intent's extras. The last test blocks a
 * dashboard copy halfway and recreates the launcher to show that the copy still finishes.
 */
package com.renrivio.haku_x

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Storage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterInputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
	@get:Rule val tmp = TemporaryFolder()
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * The title written into the test disc; seeing it on screen shows the library listed the game.
	 */
	private val halo = "Halo: Combat Evolved"

	// A picked games folder holding one game; gives the game's document.
	private fun folder(): Uri {
		// Fake document storage under a temporary folder; the disc is written with title id
		// 0x4D530004, then the Games tree is given persisted permission and saved as the games
		// folder.
		val docs = TestDocuments.install(tmp.newFolder("storage"))
		TestDiscs.write(File(docs.dir, "Games/halo-ce.iso"), halo, 0x4D530004)
		val tree = TestDocuments.tree("Games")
		Storage.persistPermission(app, tree)
		AppPrefs(app).gamesFolderUri = tree
		return TestDocuments.document(tree, "Games/halo-ce.iso")
	}

	private fun launcher(intent: Intent? = null) = Screen.start(LauncherActivity::class.java, intent)

	/**
	 * Starts a launcher and waits until the game's title is shown.
	 */
	private fun library() = launcher().untilText(halo)

	// The launcher closed and handed over to the core; gives the core's intent.
	private fun Screen<*>.core(): Intent {
		assertTrue(activity.isFinishing)
		val next = shadowOf(activity).nextStartedActivity
		assertEquals(NativeCoreActivity::class.java.name, next.component?.className)
		return next
	}

	/**
	 * Clicks the text, then lets 1500 ms of UI work run so the next screen is shown.
	 */
	private fun Screen<*>.go(text: String) = click(text).idle(1500)

	@Test
	fun aFreshInstallStartsOnSetupAndAGamesFolderOnTheLibrary() {
		// With no games folder stored, the launcher opens on setup.
		assertTrue(launcher().has("Choose folder"))
		folder()
		assertFalse(library().has("Choose folder"))
	}

	@Test
	fun aTappedGameStartsTheCoreAndIsRememberedAsTheLastGame() {
		val disc = folder()
		// Expected to reach the core as the online_play_session extra.
		AdvancedStore(app).onlinePlay = true
		val core = library().click(halo).core()
		assertEquals(disc.toString(), core.getStringExtra("dvdUri"))
		assertTrue(core.getBooleanExtra("online_play_session", false))
		// The default is true, so the assertion passes only if the launcher set the extra to
		// false.
		assertFalse(core.getBooleanExtra("launched_externally", true))
		assertEquals(disc, AppPrefs(app).lastGameUri)
		assertEquals("halo-ce.iso", AppPrefs(app).lastGameRelativePath)
	}

	@Test
	fun aStateLoadedFromTheLibraryStartsTheCoreBehindItsHeldFrame() {
		val disc = folder()
		// The key is built from the title id, version 1 and the relative path; slot 3 gets a state
		// file and a three-byte thumbnail.
		val slots = SaveStateStore(app, GameOverrides.gameKey(0x4D530004, 1, "halo-ce.iso"), disc.toString())
		slots.prepare()
		slots.state(3).writeText("state")
		slots.thumb(3).writeBytes(byteArrayOf(1, 2, 3))
		val core = library().go("Game menu").go("Save states").click("Slot 3").core()
		assertEquals(slots.state(3).absolutePath, core.getStringExtra("loadstate"))
		// The slot's thumbnail is copied as the frame held on screen while the core starts.
		assertArrayEquals(byteArrayOf(1, 2, 3), RelaunchActivity.heldFrame(app).readBytes())
	}

	@Test
	fun aGameHandedOverLaunchesAtOnceOnlyWhenAFolderIsReadable() {
		val rom = TestDiscs.write(tmp.newFile("game.iso"), halo, 0x4D530004)
		val byPath = Intent(Intent.ACTION_VIEW).putExtra("rom_path", rom.path)
		val shell = launcher(byPath)
		// Without a readable folder, a handed-over game does not start the core; setup is shown
		// instead.
		assertFalse(shell.activity.isFinishing)
		assertTrue(shell.has("Choose folder"))
		folder()
		// A rom_path extra and a file: data URI are both accepted and both end as the same dvdUri.
		for (handover in listOf(byPath, Intent(Intent.ACTION_VIEW, Uri.fromFile(rom)))) {
			val core = launcher(handover).core()
			assertEquals(Uri.fromFile(rom).toString(), core.getStringExtra("dvdUri"))
			assertTrue(core.getBooleanExtra("launched_externally", false))
		}
	}

	@Test
	fun settingsOpensEachOfItsDestinationsAndBackReturns() {
		folder()
		// What an old version left makes migration come first; skipped, it stays offered in settings.
		app.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE).edit().putString("mcpxPath", "/sdcard/mcpx.bin").commit()
		// Old preferences put the migration screen first; Skip leads on to the library, and the
		// Settings button is pressed there.
		val screen = launcher().untilText("Skip").go("Skip").untilText(halo).go("Settings")
		val destinations = listOf(
			"Trainer browser" to "Search trainers", "Game patches" to "Search patches",
			"Advanced & experimental" to "Online play protection", "Controllers" to "Players", "Hard disk" to "Space used",
			"GPU driver" to "Vulkan driver", "Insignia" to "Insignia brings online play back", "Move data from previous version" to "Welcome back",
		)
		for ((row, shows) in destinations) {
			assertTrue(row, screen.go(row).has(shows))
			// Back must return to the settings list, recognised by its "Add games folder" row.
			assertTrue(row, screen.back().idle(1500).has("Add games folder"))
		}
		// The controls editor is the touch overlay, an Android view.
		screen.go("On-screen controls")
		assertTrue(views(screen.activity.window.decorView).any { it is OnScreenController })
		assertTrue(screen.back().idle(1500).has("Add games folder"))
		screen.go("Back")
		assertTrue(screen.has(halo))
	}

	/**
	 * Depth-first list of a view and every descendant, the root first.
	 */
	private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

	@Test
	fun theGameRoutesCarryItsKeyAndTitle() {
		folder()
		val screen = library()
		for ((item, shows) in listOf("Game settings" to "Game settings", "Mods" to "Mods", "Trainers" to "Trainers")) {
			screen.go("Game menu").go(item)
			assertTrue(item, screen.has(shows) && screen.has(halo) && !screen.has("Game menu"))
			if (item == "Game settings") {
				// The game's Advanced screen shows its key, title id then version.
				assertTrue(screen.go("Advanced").has("4D530004.1"))
				// Game settings went one screen deeper through Advanced, so it needs an extra
				// Back.
				screen.back().idle(1500)
			}
			screen.back().idle(1500)
		}
	}

	@Test
	fun aPreviousVersionStartsOnMigration() {
		folder()
		app.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE).edit().putString("mcpxPath", "/sdcard/mcpx.bin").commit()
		assertTrue(launcher().untilText("Welcome back").has("Welcome back"))
		// Once marked migrated, the old preferences no longer open the migration screen.
		AppPrefs(app).previousMigrated = true
		assertFalse(library().has("Welcome back"))
	}

	@Test
	fun theInsigniaWizardReopensOnceAfterSetupWasLaunchedFromIt() {
		folder()
		AppPrefs(app).insigniaWizardResume = true
		assertTrue(launcher().idle(1500).has("Insignia brings online play back"))
		// The resume flag is cleared on that launch, so the wizard opens only once.
		assertFalse(AppPrefs(app).insigniaWizardResume)
		assertFalse(library().idle(1500).has("Insignia brings online play back"))
	}

	@Test
	fun aDashboardInstallKeepsEveryFileThroughARecreatedLauncher() {
		folder()
		val backup = ByteArrayOutputStream().also { out ->
			ZipOutputStream(out).use { z ->
				for (i in 0 until 41) {
					// 41 entries in all: the dashboard XBE plus 40 data files of 4096 random bytes
					// each.
					z.putNextEntry(ZipEntry(if (i == 0) "C/xboxdash.xbe" else "C/data/$i.bin")); z.write(Random(i).nextBytes(4096)); z.closeEntry()
				}
			}
		}.toByteArray()
		// The copy (the zip's second read) stops halfway until the launcher has been recreated.
		val halfway = CountDownLatch(1)
		val go = CountDownLatch(1)
		// The first read of the zip streams normally; every later read goes through the gate
		// below.
		var reads = 0
		val zip = Uri.parse("content://backups/C.zip")
		shadowOf(app.contentResolver).registerInputStreamSupplier(zip) {
			if (++reads == 1) backup.inputStream() else object : FilterInputStream(backup.inputStream()) {
				override fun read(b: ByteArray, off: Int, len: Int): Int {
					// On a ByteArrayInputStream, available() is the bytes left; once fewer than
					// half remain, the read signals halfway and waits for go.
					if (available() < backup.size / 2) halfway.countDown().also { go.await() }
					return super.read(b, off, len)
				}
			}
		}
		// Built with an ActivityController so the same launcher can be recreated mid-copy.
		val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup()
		Screen(launcher.get()).untilText(halo).click("Xbox dashboard").click("Choose .zip").pick(zip)
		assertTrue(halfway.await(20, TimeUnit.SECONDS))
		// Recreated while the copy thread is still blocked in read.
		launcher.recreate()
		val screen = Screen(launcher.get()).idle(500)
		// Released only after the recreated launcher has shown, so the copy finishes under the new
		// activity.
		go.countDown()
		screen.untilText("Start dashboard")
		// Every zip entry must have landed on the hard disk's partition.
		assertEquals(41, File(app.filesDir, "hdd/Partition2").walk().count { it.isFile })
	}
}
