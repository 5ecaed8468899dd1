package com.renrivio.haku_x

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.HakuXApp
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.HakuXTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import java.io.File

class LauncherActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val prefs = AppPrefs(this)
		val folders = prefs.gamesFolders
		val readableFolders = folders.filter { Storage.hasReadPermission(this, it) }
		val hasFolder = readableFolders.isNotEmpty()

		val lastGame = prefs.lastGameUri
		// A stored file path counts only if it is still a regular file; otherwise a stored URI
		// counts if it is readable directly or through a readable folder.
		val hasLastGame = prefs.lastGamePath?.let { File(it).isFile } == true
			|| (lastGame != null && (Storage.hasReadPermission(this, lastGame) || hasFolder))
		// Uses only the readable folders, so folders whose permission was lost are passed as
		// absent.
		prefs.dropStale(lastGameUsable = hasLastGame, usableFolders = readableFolders)
		// Runs on its own thread so the cleanup doesn't block the first frame.
		Thread { HddStore(this).deleteLeftovers() }.start()

		// Checked before the external-launch early return, though that path never uses it.
		val needsMigration = !prefs.previousMigrated && PreviousVersion(this).find() != null

		// With a library folder set, an external launch can skip the shell entirely; without
		// one, the shell is where you pick it.
		if (hasFolder && launchExternal()) return

		// Reopen the Insignia setup wizard once; the flag is cleared as it is taken.
		val insignia = prefs.insigniaWizardResume
		// Cleared before the UI shows, so a crash or relaunch won't reopen the wizard a second
		// time.
		if (insignia) prefs.insigniaWizardResume = false

		AppTheme.load(this)
		// A var, so the SideEffect can record the latest scheme and skip repainting when nothing
		// changed.
		var dark = AppTheme.isDark(this)
		windowTheme(dark)
		setContent {
			val inDark = appInDarkTheme()
			if (inDark != dark) {
				// Keep the system bars and window background in step with the composed theme.
				SideEffect { dark = inDark; windowTheme(inDark) }
			}
			HakuXTheme(inDark) {
				HakuXApp(
					needsMigration = needsMigration,
					needsSetup = !hasFolder,
					onLaunchGame = { game ->
						Log.i("hakuX-library", "launch: path=${game.relativePath} uri=${game.uri} size=${game.sizeBytes}")
						Storage.persistPermission(this, game.uri)
						startCore(uri = game.uri, relativePath = game.relativePath, title = game.title, launchedExternally = false)
					},
					onLaunchState = { game, slots, slot ->
						Log.i("hakuX-library", "launch: path=${game.relativePath} into savestate slot $slot")
						Storage.persistPermission(this, game.uri)
						// Copy the slot's thumbnail to the held frame; a failed copy is removed.
						val held = RelaunchActivity.heldFrame(this)
						runCatching { slots.thumb(slot).copyTo(held, overwrite = true) }
							.onFailure { held.delete() }
						// The state is passed to the core by path.
						startCore(uri = game.uri, relativePath = game.relativePath, title = game.title, launchedExternally = false, state = slots.state(slot).absolutePath)
					},
					onLaunchDashboard = {
						Log.i("hakuX-library", "launch: the dashboard")
						startActivity(Intent(this, NativeCoreActivity::class.java).putExtra("dvdUri", NativeCoreActivity.DASHBOARD))
						finish()
					},
					onLaunchSetup = { uri ->
						Log.i("hakuX-library", "launch: $uri (Insignia's setup)")
						startActivity(Intent(this, NativeCoreActivity::class.java).putExtra("dvdUri", uri.toString()))
						finish()
					},
					openInsignia = insignia,
				)
			}
		}
	}

	// Paints the system bars and the window background for the app's scheme, which may
	// differ from the phone's.
	fun windowTheme(dark: Boolean) {
		// Transparent bars let the content draw edge to edge; the light style takes both a scrim
		// and a dark-scrim color.
		val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
		enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
		@Suppress("DEPRECATION")
		window.setBackgroundDrawable(ColorDrawable(if (dark) 0xFF121212.toInt() else 0xFFFFFFFF.toInt()))
	}

	// state: a savestate path to load; onLaunchState is the only caller that passes one.
	fun startCore(
		uri: android.net.Uri,
		relativePath: String?,
		title: String?,
		launchedExternally: Boolean,
		state: String? = null,
	) {
		// The online-play setting the session starts with.
		val onlinePlay = AdvancedStore(this).onlinePlay

		// Remembers this launch as the last game.
		AppPrefs(this).rememberLaunch(uri, relativePath, title)
		startActivity(Intent(this, NativeCoreActivity::class.java).apply {
			putExtra("online_play_session", onlinePlay)
			putExtra("dvdUri", uri.toString())
			putExtra("launched_externally", launchedExternally)
			state?.let { putExtra("loadstate", it) }
			// An external launch starts a fresh task and clears the old one, so Back doesn't
			// return to this screen or the calling app's stack.
			if (launchedExternally) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		})
		// The launcher closes once the core starts, so Back from the core doesn't land here.
		finish()
	}

	// A new intent while this screen is up is launched only when a readable library folder is set.
	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Updated first because launchExternal reads the current intent.
		setIntent(intent)
		if (AppPrefs(this).gamesFolders.any { Storage.hasReadPermission(this, it) }) launchExternal()
	}

	fun launchExternal(): Boolean {
		// Returns false when the intent carries no game, so the caller goes on to show the shell.
		val uri = externalGame() ?: return false
		// Passes false, unlike the library launches, which use the default.
		Storage.persistPermission(this, uri, false)
		startCore(uri, relativePath = null, title = null, launchedExternally = true)
		return true
	}

	// A game handed over by another app: the intent's data URI, or a file path in the
	// rom_path extra.
	fun externalGame(): Uri? = intent?.data
		?: intent?.getStringExtra("rom_path")?.let(::File)?.takeIf(File::isFile)?.let(Uri::fromFile)

	// Input capture gets the first look at key and motion events.
	override fun dispatchKeyEvent(event: KeyEvent): Boolean = InputCapture.dispatch(event) || super.dispatchKeyEvent(event)

	/**
	 * Generic motion covers joysticks and other non-touch input.
	 */
	override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean = InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)
}
