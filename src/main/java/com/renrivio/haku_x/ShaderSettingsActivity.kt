package com.renrivio.haku_x

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.renrivio.haku_x.advanced.AdvancedScreen
import com.renrivio.haku_x.advanced.ShaderBrowserScreen
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.HakuXTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme

/**
 * The shader browser for one game, or for the global selection when no game is given. Opened from
 * a running game (refresh), a choice goes straight back to the game, which applies the stored
 * selection as it resumes.
 */
class ShaderSettingsActivity : ComponentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A null game means the global selection.
		val game = intent.getStringExtra(EXTRA_GAME)
		val refresh = intent.getBooleanExtra(EXTRA_REFRESH, false)
		// Loaded before setContent, so the first frame already uses the stored theme.
		AppTheme.load(this)
		setContent {
			// The Keys action shows the emulator action mappings, where "Next shader" is bound.
			var keys by rememberSaveable { mutableStateOf(false) }
			// Back closes the mappings first, and only while they are shown.
			BackHandler(keys) { keys = false }
			HakuXTheme(appInDarkTheme()) {
				if (keys) {
					AdvancedScreen(game) { keys = false }
				} else {
					ShaderBrowserScreen(
						game,
						onBack = ::finish,
						onKeys = { keys = true },
						onSelected = { if (refresh) finish() },
					)
				}
			}
		}
	}

	// Key capture for the mappings sees input before the screen does, as in the launcher.
	override fun dispatchKeyEvent(event: KeyEvent): Boolean = InputCapture.dispatch(event) || super.dispatchKeyEvent(event)

	/**
	 * Motion events go to capture too, so axes can be bound as well as keys.
	 */
	override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean = InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)

	companion object {
		private const val EXTRA_GAME = "game"
		private const val EXTRA_REFRESH = "refresh"

		// With a null game the browser edits the global selection.
		fun open(context: Context, game: String?, refresh: Boolean = false) {
			val intent = Intent(context, ShaderSettingsActivity::class.java)
				.putExtra(EXTRA_GAME, game)
				.putExtra(EXTRA_REFRESH, refresh)
			// Started from a context that is not an activity, it needs a task of its own.
			if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		}
	}
}
