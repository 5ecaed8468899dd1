/*
 * Drives the settings screen under Robolectric. Each test composes SettingsScreen with callbacks
 * that record which subscreen was asked for, clicks through it, and then checks AppPrefs,
 * ThemeStore, exported files or the package installer. Two shadows let Android's own APK signature
 * check run on the JVM: one reads the file instead of mapping it, and one keeps the real
 * SigningInfo. Update tests lay out release folders under a temporary root that GitHubServer
 * serves, and they set the installed app's signer before each check.
 */
package com.renrivio.haku_x.ui.settings

import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.github.GitHubServer
import com.renrivio.haku_x.HostActivity
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.TestDocuments
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.BuiltInThemes
import com.renrivio.haku_x.ui.theme.HakuXTheme
import com.renrivio.haku_x.ui.theme.ThemeStore
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * Android checks an APK's signature on memory it maps; a JVM can't map it the way Android's
 * code does, so here the same bytes are read instead. Everything else of the check is Android's.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ReadApkData {
	/**
	 * The shadowed object, whose private fields hold the file descriptor and the start position.
	 */
	@RealObject lateinit var real: Any

	@Implementation
	fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
		val fd: FileDescriptor = ReflectionHelpers.getField(real, "mFd")
		// The read starts at the data source's file position plus the requested offset.
		val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
		val buf = ByteBuffer.allocate(size)
		val channel = FileInputStream(fd).channel
		// Positional reads fill the buffer until it is full or the file ends. They don't move the
		// channel, so each call passes its position explicitly.
		while (buf.hasRemaining() && channel.read(buf, start + buf.position()) >= 0) Unit
		// flip limits the buffer to the bytes actually read, so a short file hands over only what
		// exists.
		buf.flip()
		// The digester's type is reached through its DataDigester interface, and consume is made
		// accessible, since these types are outside the public SDK.
		md.javaClass.interfaces.first { it.simpleName == "DataDigester" }.getMethod("consume", ByteBuffer::class.java)
			.apply { isAccessible = true }.invoke(md, buf)
	}
}

/** Android's SigningInfo as it is, in place of Robolectric's, which drops the signers an APK is read with. */
@Implements(SigningInfo::class)
class RealSigningInfo

/**
 * update.apk is a real APK for this package (versionCode 40, versionName 1.3.0-advanced5.20), built
 * with aapt from a bare manifest and signed (v2 and v3) by the key whose certificate is signer.der.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadApkData::class, RealSigningInfo::class])
class SettingsScreenTest {
	/**
	 * Each test gets a fresh root for documents, release folders and exported logs.
	 */
	@get:Rule val tmp = TemporaryFolder()
	private val app = RuntimeEnvironment.getApplication()
	private val prefs = AppPrefs(app)
	/**
	 * Names appended by the navigation callbacks, in the order they fire.
	 */
	private val opened = mutableListOf<String>()

	private fun host() = Screen.host { HakuXTheme(false) { settings() } }

	@androidx.compose.runtime.Composable
	private fun settings() = SettingsScreen(
		{ opened += "trainers" }, { opened += "patches" }, { opened += "advanced" }, { opened += "back" },
		{ opened += "controls" }, { opened += "controllers" }, { opened += "hdd" }, { opened += "gpu" },
		{ opened += "migrate" }, { opened += "insignia" },
	)

	/** Clicks the last node showing [text]: an open dialog's, over the screen's own. */
	private fun Screen<HostActivity>.clickLast(text: String) = apply {
		// The last match is taken because an open dialog's nodes follow the screen's. From it, the
		// walk goes up to the nearest ancestor with a click action, since the text node itself may
		// not carry one.
		nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
			.let { n -> generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config } }
			.config[SemanticsActions.OnClick].action!!.invoke()
		// Lets the click's effects settle before the next step.
		idle()
	}

	@Test
	fun aSettingChangedInEachSectionIsStored() {
		val screen = host()
		screen.click("Unlock frame rate")
		screen.click("Resolution scale").click("3×")
		screen.click("Console language").click("German")
		screen.click("Screen format").click("Widescreen (16:9)")
		screen.click("720p")
		screen.click("Networking").click("System link (LAN)")
		screen.click("Preview builds")
		screen.click("Controllers").click("Hard disk").click("Advanced & experimental").click("Insignia online play")
		// Preview builds ends up off after its click.
		assertEquals(listOf(true, 3, "de", "widescreen", true, "lan", false),
			listOf(prefs.uncapped, prefs.renderScale, prefs.language, prefs.screenFormat, prefs.video720p, prefs.networkMode, prefs.updatePreviews))
		// The stored screen format and the video mode switches combine into this flag value.
		assertEquals(0x10000 or 0x80000 or 0x20000, AppPrefs.videoFlags(prefs.screenFormat, prefs.video480p, prefs.video720p, prefs.video1080i, prefs.pal60))
		// Only the four navigation rows clicked here fire callbacks, and they fire in click order.
		assertEquals(listOf("controllers", "hdd", "advanced", "insignia"), opened)
		// A new screen shows what is stored.
		assertTrue(host().has("German. The language games use"))
	}

	@Test
	fun aGamesFolderIsAddedAndRemoved() {
		TestDocuments.install(tmp.root)
		File(tmp.root, "Games").mkdirs()
		// The picked tree becomes the only stored games folder.
		val screen = host().click("Add games folder").pick(TestDocuments.tree("Games"))
		assertEquals(listOf(TestDocuments.tree("Games")), prefs.gamesFolders)
		// The row's Remove opens a confirmation whose button has the same text, which is why
		// clickLast is used.
		screen.untilText("Internal storage/Games").click("Remove").clickLast("Remove")
		assertEquals(emptyList<Any>(), prefs.gamesFolders)
		// The list redraws after the stored folders change, so the row's disappearance is awaited.
		screen.until { !screen.has("Internal storage/Games") }
	}

	@Test
	fun theThemeAndItsDarkModeApply() {
		// Rewritten on every composition, so it holds the colour the theme last applied.
		var background = Color.Unspecified
		// HakuXTheme takes the app's dark mode, so picking Dark recomposes with the dark palette.
		val screen = Screen.host { HakuXTheme(appInDarkTheme()) { background = MaterialTheme.colorScheme.background; settings() } }
		val halo = BuiltInThemes.all.first { it.name == "Halo inspired" }
		// The theme applies through AppTheme.spec, which is awaited before the mode changes.
		screen.click("Theme").click("Halo inspired").until { AppTheme.spec.value == halo }
		screen.click("Follow system").click("Dark")
		// The mode is kept in AppPrefs and the theme itself in ThemeStore.
		assertEquals(listOf("dark", halo), listOf(prefs.theme, ThemeStore.read(app)))
		assertTrue(AppTheme.isDark(app))
		assertEquals(Color(halo.dark.color("background")), background)
	}

	@Test
	fun logsAreExportedIntoThePickedFolder() {
		TestDocuments.install(tmp.root)
		File(tmp.root, "Logs").mkdirs()
		host().click("Export logs").pick(TestDocuments.tree("Logs")).untilText("Logs saved to hakuX-logs-")
		// The export leaves exactly one file in the picked folder.
		val zip = File(tmp.root, "Logs").listFiles()!!.single()
		val names = ZipInputStream(zip.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
		// The zip must hold a single entry whose name ends in " (current).zip"; the list of names
		// is the failure message.
		assertTrue(names.toString(), names.single().endsWith(" (current).zip"))
	}

	/**
	 * The same signed APK bytes serve as the asset of every release.
	 */
	private val apk = javaClass.getResource("update.apk")!!.readBytes()

	/** The stand-in's releases, and the installed app signed by [signer]. */
	private fun release(tag: String, signer: ByteArray = javaClass.getResource("signer.der")!!.readBytes()): File {
		// The installed package's signing info is set to the given certificate, which the
		// downloaded APK must match.
		shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
			SigningInfo(3, listOf(Signature(signer)), emptyList(), emptyList())
		// A release is a folder named by its tag under the served root. Its release.properties
		// supplies the name and the notes shown in the dialog.
		val dir = File(tmp.root, "example-user/HakuX-Advanced/releases/$tag").apply { mkdirs() }
		File(dir, "release.properties").writeText("name=HakuX-Advanced 5.20\nbody=Faster shaders\n")
		// The asset name drops the tag's prefix; for example, advanced-1.3.0-5.20 gives
		// HakuX-Advanced-1.3.0-5.20.apk.
		return File(dir, "HakuX-Advanced-${tag.removePrefix("advanced-")}.apk").apply { writeBytes(apk) }
	}

	@Test
	fun checkFindsANewerReleaseAndTheDialogDownloadsChecksAndInstallsIt() {
		release("advanced-1.3.0-5.19.1")
		release("advanced-1.3.0-5.20")
		// The server runs only inside use, so every network step happens within the block.
		GitHubServer.start(tmp.root).use {
			val screen = host().click("Check for updates").untilText("New version available")
			assertTrue(screen.has("Faster shaders"))
			screen.click("Download").untilText("The update was handed to the system installer.", 60)
		}
		val installer = shadowOf(app.packageManager.packageInstaller)
		// Handing the update over opens exactly one installer session, and it is for this package.
		val session = app.packageManager.packageInstaller.allSessions.single()
		assertEquals(app.packageName, session.appPackageName)
		// The installer's answer reaches UpdateInstallReceiver.
		installer.setSessionFails(session.sessionId)
		// Idling the main looper delivers the failure, which ends in a toast.
		shadowOf(android.os.Looper.getMainLooper()).idle()
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The update could not be installed"))
	}

	@Test
	fun anUpToDateListingSaysSo() {
		release("advanced-1.3.0-5.19.1")
		GitHubServer.start(tmp.root).use {
			// With only 5.19.1 listed, nothing is newer than the installed build named in the
			// message.
			host().click("Check for updates").untilText("Haku X is up to date (1.3.0-advanced5.19.1-updater).")
		}
	}

	@Test
	fun aDownloadUnlikeItsReleaseOrItsSignerIsRefused() {
		val file = release("advanced-1.3.0-5.20")
		GitHubServer.start(tmp.root).use {
			// The listing is read while the asset is intact, so each edit below makes the download
			// differ from what was listed.
			val screen = host().click("Check for updates").untilText("New version available")
			// Reversed bytes keep the size but change the checksum.
			file.writeBytes(apk.reversedArray())
			screen.click("Download").untilText("Update checksum does not match GitHub", 60)
			// One extra byte changes the size.
			file.writeBytes(apk + 0.toByte())
			screen.click("Try again").untilText("Update size changed", 60)
			file.writeBytes(apk)
			// The bytes are restored, but the installed app's signer is replaced with another
			// certificate, so the APK's signer no longer matches it.
			release("advanced-1.3.0-5.20", signer = ByteArray(32) { 7 })
			screen.click("Try again").untilText("The update isn't signed as this app", 60)
		}
		// None of the refused downloads reaches the installer.
		assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
	}
}
