/*
 * Checks the key format GameOverrides uses for a game and how per-game settings are kept in the
 * per_game_settings preferences. A disc with a title id gets an upper-case 8-digit hex id plus its
 * revision, which CompatibilityIdentity parses back. A zero id falls back to a path key, which it
 * does not parse.
 */
package com.renrivio.haku_x.data

import android.content.Context
import com.renrivio.haku_x.advanced.CompatibilityIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameOverridesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun gameKeysParseBackAsTitleAndRevisionOrStayPathKeys() {
        val key = GameOverrides.gameKey(0x4D530004, 8, "Halo/halo.iso")
        assertEquals("4D530004.8", key)
        assertEquals(CompatibilityIdentity(0x4D530004, 8), CompatibilityIdentity.fromGameKey(key))
        // The id is zero-padded to eight digits, and no path is needed when there is an id.
        assertEquals("0000ABCD.0", GameOverrides.gameKey(0xABCD, 0, null))
        // Title id 0 makes the key from the path instead.
        val path = GameOverrides.gameKey(0, 0, "Homebrew/demo.iso")
        assertEquals("path:Homebrew/demo.iso", path)
        assertNull(CompatibilityIdentity.fromGameKey(path))
    }

    @Test
    fun overridesAreSetReadAndClearedWhereTheLibraryLooks() {
        val prefs = context.getSharedPreferences("per_game_settings", Context.MODE_PRIVATE)
        // Written straight into the preferences under the title-only key with a lower-case setting
        // name.
        prefs.edit().putString("4D530004/fxaa", "true").commit()
        val game = GameOverrides(context, "4D530004.8")
        // A value kept under the legacy title key still applies.
        assertEquals("true", game.get(GameSetting.FXAA))
        game.set(GameSetting.ASPECT, "16:9")
        assertEquals("16:9", GameOverrides(context, "4D530004.8").get(GameSetting.ASPECT))
        // Another revision of the same title does not see the value set for revision 8.
        assertNull(GameOverrides(context, "4D530004.9").get(GameSetting.ASPECT))
        // Setting null removes the value.
        game.set(GameSetting.ASPECT, null)
        assertNull(game.get(GameSetting.ASPECT))
        // LibraryMarkers reads the raw preferences map, and the title-key FXAA entry still counts
        // as a setting of this game.
        assertTrue(LibraryMarkers.hasSettings("4D530004.8", prefs.all))
        // clear also removes the title-key entry.
        game.clear()
        assertNull(game.get(GameSetting.FXAA))
        assertFalse(LibraryMarkers.hasSettings("4D530004.8", prefs.all))
    }
}
