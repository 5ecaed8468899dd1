/*
 * Checks per-game overrides for one key. Choices made on GameSettingsScreen are stored in
 * GameOverrides as strings, and a freshly composed screen shows them as this game's values. Reset
 * all removes them, so the global value shows again.
 */
package com.renrivio.haku_x.ui.settings

import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameSettingsScreenTest {
	private fun host() = Screen.host { HakuXTheme(false) { GameSettingsScreen("4D530004.8", "Halo", {}, {}) } }

	@Test
	fun overridesAreSavedReadBackAndClearedByReset() {
		val overrides = GameOverrides(RuntimeEnvironment.getApplication(), "4D530004.8")
		host().click("Resolution scale").click("3×").click("AV cable").click("S-Video")
		// The stored values are the strings "3" and "svideo", not the labels shown.
		assertEquals(listOf("3", "svideo"), listOf(overrides.get(GameSetting.RENDER_SCALE), overrides.get(GameSetting.AV_PACK)))
		val again = host()
		assertTrue(again.has("This game: 3×"))
		assertTrue(again.has("This game: S-Video"))
		again.click("Reset all")
		assertEquals(null, overrides.get(GameSetting.RENDER_SCALE))
		// The store is cleared at once, but the label is awaited because it appears when the
		// screen redraws.
		again.untilText("Global: Native (1×)")
		assertFalse(again.has("This game:"))
	}
}
