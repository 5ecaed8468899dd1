/*
 * Checks first-run setup. The folder picker answers with a Games tree from the documents provider
 * installed under filesDir, and the screen names the chosen folder. Continue then calls the finish
 * callback and leaves the tree stored as the games folder in AppPrefs.
 */
package com.renrivio.haku_x.ui.setup

import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.TestDocuments
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @Test
    fun pickingTheGamesFolderFinishesSetup() {
        val app = RuntimeEnvironment.getApplication()
        // The system picker answers with a tree of the external-storage provider.
        val docs = TestDocuments.install(File(app.filesDir, "storage"))
        File(docs.dir, "Games").mkdirs()
        val games = TestDocuments.tree("Games")
        // Set only by SetupScreen's callback, so it proves that Continue finished setup.
        var done = false
        val screen = Screen.host { HakuXTheme(false) { SetupScreen { done = true } } }
        screen.click("Choose folder").pick(games)
        assertTrue(screen.has("Folder: Games"))
        screen.click("Continue")
        assertTrue(done)
        assertEquals(games, AppPrefs(app).gamesFolderUri)
    }
}
