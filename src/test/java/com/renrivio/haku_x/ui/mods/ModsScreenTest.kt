/*
 * Checks ModsScreen and ModChoices, using a mods file bundled as an asset for game key 4D530044.1.
 * While online play protection is on, the screen hides mods and cheats. Once it is off, a tap
 * stores the choice in ModChoices, and the library feature index marks the game as tweaked. A
 * second test writes a choice straight to the per_game_mods preferences under "key/mod/id" and
 * checks it still counts after a cheat is set through ModChoices.
 */
package com.renrivio.haku_x.ui.mods

import android.net.Uri
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.LibraryFeatureIndex
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Adds [files] (asset path to text) to the app's assets, as a build would bundle them. */
fun bundleAssets(files: Map<String, String>) {
    val app = RuntimeEnvironment.getApplication()
    // The files go into a temp zip under assets/, and the zip is added to the app's asset manager
    // as an extra asset path.
    val zip = File.createTempFile("assets", ".zip")
    ZipOutputStream(zip.outputStream()).use { out ->
        files.forEach { (path, text) -> out.putNextEntry(ZipEntry("assets/$path")); out.write(text.toByteArray()) }
    }
    app.assets.addAssetPath(zip.path)
}

@RunWith(RobolectricTestRunner::class)
class ModsScreenTest {
    /**
     * Title id and revision joined by a dot. Both the bundled file name and the stored choices use
     * this key.
     */
    private val key = "4D530044.1"

    @Test
    fun listsModsAndCheatsStoresATogglesAndHidesThemOnline() {
        val app = RuntimeEnvironment.getApplication()
        // Bundles mods/<key>.json with one mod patching default.xbe at 0x1A2B0 and one cheat.
        bundleAssets(mapOf("mods/$key.json" to """{"mods": [{"id": "fps60", "name": "60 FPS", "description": "Unlocks the frame rate",
            "author": "Ren", "refresh": 60, "patches": [{"xbe": "default.xbe", "patch": "0x1A2B0: 74 05 -> EB 05"}]}],
            "cheats": [{"name": "Infinite ammo", "note": "", "once": false, "code": ["0x1000 1"]}]}"""))

        // Online play protection is on by default: only the hint shows.
        var screen = Screen.host { HakuXTheme(false) { ModsScreen(key, "Test Game", {}, {}, {}) } }
        // Protection is on by default, so the mod name is hidden.
        assertTrue(screen.has("Online play protection blocks"))
        assertFalse(screen.has("60 FPS"))

        // With online play off, a new screen lists the mod and the cheat.
        AdvancedStore(app).onlinePlay = false
        screen = Screen.host { HakuXTheme(false) { ModsScreen(key, "Test Game", {}, {}, {}) } }
        // Description and author share one text, joined by a newline and "by".
        assertTrue(screen.has("Unlocks the frame rate\nby Ren"))
        assertTrue(screen.has("Infinite ammo"))
        // Tapping the mod turns it on. The cheat stays off.
        screen.click("60 FPS")
        assertTrue(ModChoices(app, key).mod("fps60"))
        assertFalse(ModChoices(app, key).cheat("Infinite ammo"))

        // Title 0x4D530044 and 1 match the two parts of the key.
        val game = Game("Test Game", Uri.parse("file:///games/test.iso"), "test.iso", 1L, Uri.parse("file:///games"))
        val info = DiscInfo("Test Game", 0x4D530044L, 1L, 0, 0L, null)
        // The enabled mod marks the game as tweaked in the index snapshot.
        assertTrue(LibraryFeatureIndex(app).snapshot(listOf(game), mapOf(game.uri to info)).getValue(game.uri).tweaked)
    }

    @Test
    fun olderPreferenceChoicesStillCountAfterTheFirstChange() {
        val app = RuntimeEnvironment.getApplication()
        // A mod choice written straight to the preferences under "key/mod/id".
        app.getSharedPreferences("per_game_mods", 0).edit().putBoolean("$key/mod/fps60", true).commit()
        // Setting a cheat is the first change through ModChoices. The older mod choice must still
        // count afterwards.
        ModChoices(app, key).setCheat("Infinite ammo", true)
        assertTrue(ModChoices(app, key).mod("fps60"))
        assertTrue(ModChoices(app, key).cheat("Infinite ammo"))
    }
}
