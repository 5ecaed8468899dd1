/*
 * Drives the patch browser for one game under Robolectric. Patch JSON files are written into the
 * app's document tree, picked through the Import and Folder buttons, and then checked in three
 * places: the list, PatchStore, and the launch plan from PatchRun.prepare. Each click chain waits
 * for the expected text before the next step, so the steps must run in the order written.
 */
package com.renrivio.haku_x.ui.mods

import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.TestDiscs
import com.renrivio.haku_x.TestDocuments
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.patches.PatchPack
import com.renrivio.haku_x.patches.PatchRun
import com.renrivio.haku_x.patches.PatchStore
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PatchBrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "4D530004.8"
    /**
     * Documents under cacheDir/docs are what the pickers answer with, so install runs before any
     * patch file is written there.
     */
    private val docs = File(app.cacheDir, "docs").also { TestDocuments.install(it) }

    /** A .hakuxpatch for revision 8 of [title] that turns the bytes 10 11 at [address] into 90 90. */
    private fun patch(path: String, id: String, title: String, address: String = "0x11010") = File(docs, path).apply {
        parentFile.mkdirs()
        writeText("""{"id": "$id", "name": "${id.uppercase()} fix", "version": "1.0", "author": "Ren", "description": "",
            "emulatorBase": "1.3.0", "titleId": "$title", "revisions": [8],
            "writes": [{"address": "$address", "expected": "10 11", "replacement": "90 90"}]}""")
    }

    /**
     * Composes only the browser for the fixed key, with an empty trailing callback.
     */
    private fun host() = Screen.host { HakuXTheme(false) { PatchBrowser(key, "Test Game") {} } }

    @Test
    fun importedPatchIsEnabledForTheGameAndPlannedForTheNextLaunch() {
        AdvancedStore(app).onlinePlay = false
        val fps = patch("Downloads/fps.hakuxpatch", "fps", "4D530004")
        patch("Downloads/other.hakuxpatch", "other", "4D530099")
        val tree = TestDocuments.tree("Downloads")
        val screen = host()
        // The import counts as done once the row reads version 1.0 and Off, so an imported patch
        // starts disabled.
        screen.click("Import").pick(TestDocuments.document(tree, "Downloads/fps.hakuxpatch")).untilText("1.0 · Off")
        // A patch for another title id still lands in the store. That is why the wait is on two
        // stored entries, while the summary counts only this import.
        screen.click("Import").pick(TestDocuments.document(tree, "Downloads/other.hakuxpatch"))
            .until { PatchStore(app).imported().size == 2 }.untilText("Imported: 1")
        // The other title's patch is stored but not offered for this game.
        assertFalse(screen.has("OTHER fix"))

        screen.click("FPS fix")
        // The switch carries no text to click by, so it is found by its semantics role and its
        // click action is invoked directly.
        val switch = screen.nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        screen.untilText("Enabled for next cold launch")

        // The disc's title 0x4D530004 and version 8 match the patch's titleId and revisions list,
        // so the enabled patch applies to it.
        val disc = TestDiscs.write(File(app.filesDir, "game.iso"), "Test Game", 0x4D530004, version = 8)
        val launch = PatchRun.prepare(app, key, Uri.fromFile(disc), false, emptyList(), false, false, null)
        // A loaded patch is known by the hash of its file bytes.
        val hash = PatchPack.hash(fps.readBytes())
        assertEquals(listOf(hash), launch.loaded)
        // The plan line is tab separated: kind, target file, "p-" plus the hash's first 32
        // characters, and then the write as address, expected bytes and replacement bytes.
        assertEquals(listOf("patch\tdefault.xbe\tp-${hash.take(32)}\t0x11010: 10 11 -> 90 90"), launch.lines)
    }

    @Test
    fun linkedFolderIsScannedAndRescanned() {
        patch("Patches/fps.hakuxpatch", "fps", "4D530004")
        val screen = host()
        // After the folder is linked, the test also requires a read permission on the tree to be
        // held.
        screen.click("Folder").pick(TestDocuments.tree("Patches")).untilText("FPS fix")
        assertTrue(Storage.hasReadPermission(app, TestDocuments.tree("Patches")))
        // The new file is in a subfolder and patches a different address, so Refresh must descend
        // into subfolders to show it.
        patch("Patches/more/speed.hakuxpatch", "speed", "4D530004", "0x11020")
        screen.click("Refresh").untilText("SPEED fix")
        // A file gone from a folder that was read is gone from the list too.
        File(docs, "Patches/fps.hakuxpatch").delete()
        // The wait is on the row's absence and is named, so a timeout reports what was expected.
        screen.click("Refresh").until(what = "FPS fix gone") { !screen.has("FPS fix") }
        assertTrue(screen.has("SPEED fix"))
    }
}
