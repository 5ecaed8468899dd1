/*
 * Runs NativeCoreActivity under Robolectric and checks what it hands to NativeCore: boot disc and
 * arguments, the mods file, loaded states, cheats, pad input, fast forward and shader status.
 * Every test starts the core with the intent built by launch() for a Halo disc whose key is
 * 4D530004.8. start() builds the activity and lets the main looper run briefly. The in-game menu
 * opens through Back, and menu() and row() click its dialog items and rows. until() waits, with a
 * 20 s limit, on conditions that depend on work off the main thread. The shadow keeps
 * OnlineLaunchGuard from reading the device's properties.
 */
package com.renrivio.haku_x

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renrivio.haku_x.advanced.AdvancedProfile
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.advanced.EmulatorAction
import com.renrivio.haku_x.advanced.HudRenderStatus
import com.renrivio.haku_x.advanced.OnlineLaunchGuard
import com.renrivio.haku_x.advanced.OnlinePlayPolicy
import com.renrivio.haku_x.advanced.RenderUpdate
import com.renrivio.haku_x.advanced.ShaderSelection
import com.renrivio.haku_x.advanced.ShaderStore
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Insignia
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.OverlayStore
import com.renrivio.haku_x.ui.mods.bundleAssets
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** A device's getprop, which names no native network override, so an offline session stays offline. */
@Implements(OnlineLaunchGuard::class)
class NoNetworkOverride {
	/**
	 * Replaces resolve, so the requested policy always goes through pin with the fixed inputs
	 * below instead of values read from the device.
	 */
	@Implementation
	fun resolve(requested: OnlinePlayPolicy): OnlinePlayPolicy = OnlineLaunchGuard.pin(requested, null, listOf("", ""))
}

/**
 * The advanced package is listed as instrumented so the shadow above can replace
 * OnlineLaunchGuard.resolve.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoNetworkOverride::class], instrumentedPackages = ["com.renrivio.haku_x.advanced"])
class NativeCoreActivityTest {
	private val app = RuntimeEnvironment.getApplication()
	/**
	 * Written with title id 0x4D530004 and version 8, which gives `key` below.
	 */
	private val disc = TestDiscs.write(File(app.filesDir, "games/Halo/halo.iso"), "Halo", 0x4D530004, version = 8)
	private val uri = Uri.fromFile(disc)
	private val key = "4D530004.8"

	/** The intent LauncherActivity.startCore starts the core with. */
	private fun launch(state: String? = null) = Intent(app, NativeCoreActivity::class.java)
		.putExtra("online_play_session", AdvancedStore(app).onlinePlay)
		.putExtra("dvdUri", uri.toString())
		.putExtra("launched_externally", false)
		.apply { state?.let { putExtra("loadstate", it) } }

	/**
	 * setup() runs the activity through create, start and resume; the 100 ms idle lets the boot
	 * posted to the looper run.
	 */
	private fun start(intent: Intent): NativeCoreActivity =
		Robolectric.buildActivity(NativeCoreActivity::class.java, intent).setup().get().also { idle(100) }

	/**
	 * Advances the paused main looper in 16 ms steps; 100 ms gives 6 steps, i.e. 96 ms.
	 */
	private fun idle(ms: Long) = repeat((ms / 16).toInt()) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
	}

	/**
	 * Checks against wall-clock time and sleeps between looper steps, so work on other threads can
	 * move on while the main looper keeps ticking.
	 */
	private fun until(what: String, ready: () -> Boolean) {
		val end = System.currentTimeMillis() + 20_000
		while (!ready()) {
			check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
			idle(16)
			Thread.sleep(5)
		}
	}

	private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

	/**
	 * Depth-first search for the first TextView whose text contains [text].
	 */
	private fun View.find(text: String): View? = when {
		this is TextView && this.text.contains(text) -> this
		this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
		else -> null
	}

	/** The clickable row of the latest dialog's view showing [text]. */
	private fun row(text: String): View {
		var view = dialog().window!!.decorView.find(text) ?: error("\"$text\" is not in the dialog")
		// Climbs parent views until it reaches one that takes clicks.
		while (!view.isClickable) view = view.parent as View
		return view
	}

	/** Opens the in-game menu with Back, as a player does, and picks [item]. */
	private fun menu(core: NativeCoreActivity, item: String) {
		// Back opens the in-game menu; the deprecated call is the Back path used here.
		@Suppress("DEPRECATION") core.onBackPressed()
		val items = shadowOf(dialog()).items.map(CharSequence::toString)
		// Matches by substring and fails with the full item list when nothing matches.
		shadowOf(dialog()).clickOnItem(items.indexOfFirst { item in it }.also { check(it >= 0) { "no $item in $items" } })
		idle(50)
	}

	private fun store() = SaveStateStore(app, key, uri.toString())

	@Test
	fun bootsTheDiscWithTheGameProfileAndItsManifest() {
		AppPrefs(app).rememberLaunch(uri, "Halo/halo.iso", "Halo")
		// The profile asks for 128 MB RAM and sets one quirk; its arguments must all reach the
		// boot.
		val profile = AdvancedProfile.fromJson(JSONObject().put("ram128", true).put("quirks", JSONObject().put("no_wbuf", 1)))
		AdvancedStore(app).saveProfile(key, profile)
		AdvancedStore(app).onlinePlay = false
		// A bundled manifest for this key with one mod (a patch plus refresh 60) and one cheat.
		bundleAssets(mapOf("mods/$key.json" to """{"mods": [{"id": "fps60", "name": "60 FPS", "refresh": 60,
			"patches": [{"xbe": "default.xbe", "patch": "0x1A2B0: 74 05 -> EB 05"}]}],
			"cheats": [{"name": "Infinite ammo", "note": "", "once": false, "code": ["0x1000 1"]}]}"""))
		ModChoices(app, key).setMod("fps60", true)
		// A driver folder with the metadata file, so it becomes the single available driver and is
		// selected.
		File(GpuDriverHelper.driversDir(app), "turnip").apply { mkdirs() }.resolve(GpuDriverHelper.META)
			.writeText("""{"name": "Turnip", "libraryName": "vulkan.turnip.so"}""")
		GpuDriverHelper.select(app, GpuDriverHelper.availableDrivers(app).single())
		val core = start(launch())
		val boot = NativeCore.booted!!
		assertEquals(disc.path, boot.disc)
		assertEquals(key, boot.arg("game"))
		assertTrue(boot.args.containsAll(profile.arguments(key, NativeCoreActivity.VERSION)))
		// The ram128 setting is passed as "advanced=ram:128".
		assertEquals("advanced=ram:128", boot.args.first { it.startsWith("advanced=ram") })
		assertEquals(File(GpuDriverHelper.driversDir(app), "turnip/vulkan.turnip.so").path, boot.arg("gpu_driver"))
		// The mods file holds one tab-separated line per item: the enabled mod's patch and
		// refresh, then the cheat and its code.
		assertEquals(listOf("patch\tdefault.xbe\tfps60\t0x1A2B0: 74 05 -> EB 05", "refresh\t60", "cheat\t0\t0\tInfinite ammo", "code\t0x1000 1"),
			File(boot.arg("mods")!!).readLines())
		assertNotNull(NativeCore.frameStats())
		// The cheat goes on as the game runs, and stays on for the next start.
		menu(core, "Cheats")
		// Item 0 of the Cheats dialog is the only cheat, Infinite ammo.
		shadowOf(dialog()).clickOnItem(0)
		assertEquals(true, NativeCore.cheats["Infinite ammo"])
		assertTrue(ModChoices(app, key).cheat("Infinite ammo"))
	}

	@Test
	fun aSavedStateLoadsBackThroughTheRelaunchWithItsFrame() {
		val core = start(launch())
		idle(500)
		menu(core, "Save state")
		row("Slot 1").performClick()
		// Saving runs off the main thread; the toast shows it finished.
		until("the save") { ShadowToast.getTextOfLatestToast() == "Saved to slot 1" }
		assertTrue(store().thumb(1).isFile)
		// The saved state passes NativeCore's check.
		assertNull(NativeCore.stateCheck(store().state(1).path))

		menu(core, "Load state")
		// The slot's row shows the saved thumbnail in its first child.
		assertNotNull((row("Slot 1") as ViewGroup).getChildAt(0).let { (it as ImageView).drawable })
		row("Slot 1").performClick()
		until("the relaunch") { core.isFinishing }
		// Loading a state ends the process and relaunches through RelaunchActivity, which carries
		// the state path.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()))
		val relaunch = shadowOf(core).nextStartedActivity
		assertEquals(RelaunchActivity::class.java.name, relaunch.component!!.className)
		assertEquals(store().state(1).absolutePath, relaunch.getStringExtra("loadstate"))
		// The thumbnail is held as the frame shown while the core restarts.
		assertArrayEquals(store().thumb(1).readBytes(), RelaunchActivity.heldFrame(app).readBytes())

		// RelaunchActivity is the step that starts the core again with the same intent extras.
		val trampoline = Robolectric.buildActivity(RelaunchActivity::class.java, relaunch).setup().get()
		idle(100)
		val next = shadowOf(trampoline).nextStartedActivity
		assertEquals(NativeCoreActivity::class.java.name, next.component!!.className)
		start(next)
		assertEquals(store().state(1).absolutePath, NativeCore.loadedState)
		// The relaunched core boots the same disc as before.
		assertEquals(uri.toString(), NativeCore.booted!!.disc?.let { Uri.fromFile(File(it)).toString() })
	}

	@Test
	fun aSlotIsDeleted() {
		val core = start(launch())
		idle(100)
		store().prepare()
		// Writes slot 3 directly, expecting null, so the Load menu has a slot to delete.
		assertNull(NativeCoreActivity.nativeSaveState(store().state(3).path))
		menu(core, "Load state")
		// A long click asks for confirmation; the positive button deletes the slot.
		row("Slot 3").performLongClick()
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		idle(50)
		assertFalse(store().state(3).exists())
		// With the only slot gone, the dialog shows its empty text.
		assertNotNull(dialog().window!!.decorView.find("No save states yet"))
	}

	@Test
	fun fastForwardFromTheMenuAndTheHotkey() {
		val core = start(launch())
		menu(core, "Fast forward")
		assertTrue(NativeCore.fastForward)
		menu(core, "Normal speed")
		assertFalse(NativeCore.fastForward)
		// One full F9 press (down then up) toggles fast forward.
		fun press() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { core.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_F9)) }
		press()
		assertTrue(NativeCore.fastForward)
		press()
		assertFalse(NativeCore.fastForward)
	}

	@Test
	fun theNextShaderKeyStaysInTheFolderOfTheGamesShader() {
		val shaders = ShaderStore(app).apply { installBuiltins() }
		// A render selection saved for the game, which cycling shaders must leave as it was.
		val smooth = RenderUpdate.selection(RenderUpdate.Mode.BICUBIC, 0.25f, RenderUpdate.Budget.QUALITY, true, RenderUpdate.Cubic.SMOOTH)
		shaders.saveRender(key, smooth)
		shaders.save(key, ShaderSelection("builtin-v1/grayscale.slangp"))
		AdvancedStore(app).bind(EmulatorAction.NEXT_SHADER, KeyEvent.KEYCODE_F10)
		val core = start(launch())
		// Each F10 press moves to the next preset in builtin-v1: from grayscale to scanlines, then
		// back to grayscale.
		for (next in listOf("builtin-v1/scanlines.slangp", "builtin-v1/grayscale.slangp")) {
			listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { core.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_F10)) }
			until(next) { shaders.selected(key).preset == next && NativeCore.shaderStatus().endsWith(next) }
		}
		assertEquals(smooth, shaders.renderSelected(key))
	}

	@Test
	fun theTouchControlsPlayAsPlayerOne() {
		val core = start(launch())
		fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
		val controls = core.window.decorView.all().filterIsInstance<OnScreenController>().single()
		// The A button's centre, taken from the overlay layout computed for the controls' current
		// size.
		val a = OverlayStore.load(app, controls.width.toFloat(), controls.height.toFloat())[ControlId.A]
		controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a.cx, a.cy, 0))
		// Touching A must show 255 in the low byte of player one's pad entry at index 1.
		assertEquals(255L, NativeCore.pads[0]!![1] and 0xFF)
	}

	@Test
	fun theToolsMenuSetsTheHudLevel() {
		val core = start(launch())
		val hud = core.fpsView!!
		assertEquals(View.VISIBLE, hud.visibility)
		fun level(label: String) {
			menu(core, "Tools")
			// Tools leads to a "Performance overlay" submenu whose items start with the level
			// number.
			shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOfFirst { it.startsWith("Performance overlay") })
			shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOfFirst { it.startsWith(label) })
			idle(600)
		}
		level("0")
		// Level 0 hides the HUD and is stored as the game's HUD level.
		assertEquals(View.GONE, hud.visibility)
		assertEquals(0, AdvancedStore(app).performanceHudLevel)
		level("3")
		assertEquals(View.VISIBLE, hud.visibility)
		assertEquals(3, hud.level)
		assertTrue(core.fpsOn)
	}

	@Test
	fun aRenderUpdatePickedInTheMenuReachesTheCore() {
		val core = start(launch())
		menu(core, "Tools")
		shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOfFirst { it.startsWith("RenderUpdate") })
		// Takes the submenu's first item, then picks Bicubic and confirms with the positive
		// button.
		shadowOf(dialog()).clickOnItem(0)
		row("Bicubic upscaling").performClick()
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		until("the shader") { NativeCore.shaderStatus().endsWith("renderupdate-v1/bicubic.slangp") }
		// The HUD render line shows the active preset's file name after "FX:".
		assertEquals("FX: bicubic.slangp", HudRenderStatus.line(NativeCoreActivity.nativeShaderStatus(), false))
	}

	@Test
	fun exitReturnsToTheLauncher() {
		val core = start(launch())
		menu(core, "Exit game")
		assertEquals("com.renrivio.haku_x.LauncherActivity", shadowOf(core).nextStartedActivity.component!!.className)
		assertTrue(core.isFinishing)
		// Exiting clears the booted record as well as returning to the launcher.
		assertNull(NativeCore.booted)
	}

	@Test
	fun theDashboardAndInsigniaSetupBootTheirTargets() {
		// This dvdUri asks for the dashboard on the emulated hard disk instead of a disc.
		val dashboard = Intent(app, NativeCoreActivity::class.java).putExtra("dvdUri", "hakux:dashboard")
		start(dashboard)
		// No dashboard on the hard disk yet: the core refuses to boot.
		assertEquals("Could not start", shadowOf(dialog()).title)
		// With xboxdash.xbe present, the dashboard boots with no disc and the hard disk folder as
		// its hdd argument.
		File(app.filesDir, "hdd/Partition2/xboxdash.xbe").apply { parentFile!!.mkdirs() }.writeText("xbe")
		start(dashboard)
		assertNull(NativeCore.booted!!.disc)
		assertEquals(File(app.filesDir, "hdd").absolutePath, NativeCore.booted!!.arg("hdd"))

		// The Insignia setup disc written with its own title id; its key uses the default version
		// 1.
		val setup = TestDiscs.write(Insignia.setupFile(app), "Insignia Setup", 0x4E4E0001)
		start(Intent(app, NativeCoreActivity::class.java).putExtra("dvdUri", Insignia.setupUri(app).toString()))
		assertEquals(setup.path, NativeCore.booted!!.disc)
		assertEquals("4E4E0001.1", NativeCore.booted!!.arg("game"))
	}
}
