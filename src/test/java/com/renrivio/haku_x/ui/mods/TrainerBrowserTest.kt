/*
 * Exercises the trainer browser for one game. Classic .etm files are built byte by byte, found by
 * scanning a linked folder or imported through the system picker, armed for the game, and written
 * to the launch manifest by ModRun. TrainerStore is read directly to confirm what each click
 * saved. Broken files, whether in the folder or in the armed copy, must come back as messages in
 * the UI. Each test first turns online play off through AdvancedStore.
 */
package com.renrivio.haku_x.ui.mods

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.TestDocuments
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.advanced.OnlinePlayPolicy
import com.renrivio.haku_x.data.ModRun
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrainerBrowserTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = "4D530004.8"
    private val docs = File(app.cacheDir, "docs").also { TestDocuments.install(it) }

    /** A classic .etm for two title ids: header, ids, a 4-byte options block, the label table, the labels. */
    private fun etm(path: String, title: Long, vararg labels: String): ByteArray {
        // Writes v little-endian into the four bytes at p; for example, 0x4D530004 becomes 04 00
        // 53 4D.
        fun ByteArray.put(p: Int, v: Long) = apply { for (i in 0..3) this[p + i] = (v shr (i * 8)).toByte() }
        // The label table starts at offset 47 and has one four-byte slot per label plus one slot
        // left zero. With four labels, the text therefore starts at 47 + 5 × 4 = 67.
        val text = 47
        var at = text + (labels.size + 1) * 4
        // ISO-8859-1 gives one byte per character, so label.length + 1 below equals each label's
        // byte length including its terminating zero.
        val body = labels.joinToString("") { "$it\u0000" }.toByteArray(Charsets.ISO_8859_1)
        val d = ByteArray(at + body.size)
        // Offset 0 holds the whole file size and offset 14 holds the label table's start; the
        // other header fields are fixed values.
        d.put(0, d.size.toLong()); d[4] = 1; d.put(6, 35); d.put(10, 43); d.put(14, text.toLong()); d.put(18, 35); d.put(22, 43)
        // The title id sits at offset 35.
        d.put(35, title)
        // Each slot gets the absolute offset of its label, then the offset advances past the label
        // and its zero. "Test Game +2" gets 67, and the next label gets 67 + 13 = 80.
        labels.forEachIndexed { i, label -> d.put(text + i * 4, at.toLong()); at += label.length + 1 }
        body.copyInto(d, text + (labels.size + 1) * 4)
        // The bytes are also returned, so a test can hand them to TrainerStore.select without
        // going through the picker.
        File(docs, path).apply { parentFile.mkdirs() }.writeBytes(d)
        return d
    }

    private fun host() = Screen.host { HakuXTheme(false) { TrainerBrowser(key, "Test Game") {} } }

    @Test
    fun trainerFoundByTitleIdIsArmedAndWrittenToTheLaunchManifest() {
        AdvancedStore(app).onlinePlay = false
        etm("Trainers/game.etm", 0x4D530004, "Test Game +2", "By Ren", "Infinite health", "Infinite ammo")
        etm("Trainers/more/other.etm", 0x4D530099, "Other Game +1", "", "Fly")
        val screen = host()
        // The count covers both files, found in the tree and in its subfolder, while the list
        // offers only the trainer whose title id matches.
        screen.click("Folder").pick(TestDocuments.tree("Trainers")).untilText("2 trainers found")
        assertFalse(screen.has("Other Game +1"))

        // Choosing the trainer and turning it on are separate clicks. TrainerStore is polled until
        // each save shows.
        screen.click("Use for this game").untilText("Enabled on next fresh start")
        screen.click("Enabled on next fresh start").until { TrainerStore(app, key).load()?.enabled == true }
        // Tapping one option changes the stored option string to "01", which reaches the manifest
        // unchanged.
        screen.click("Infinite ammo").until { TrainerStore(app, key).load()?.options == "01" }

        val (manifest, _) = ModRun.write(app, key, OnlinePlayPolicy(false), null)!!
        val file = TrainerStore(app, key).load()!!.file
        // The manifest's first line is tab separated: kind, the path of the copy TrainerStore
        // keeps, and the options.
        assertEquals("etm\t${file.absolutePath}\t01", manifest.readLines().first())
    }

    @Test
    fun unreadableTrainersAreReportedAndABrokenOneCanBeRemoved() {
        AdvancedStore(app).onlinePlay = false
        // Twenty zero bytes are rejected on size, and the message is prefixed with the file name.
        File(docs, "Trainers/bad.etm").apply { parentFile.mkdirs() }.writeBytes(ByteArray(20))
        val store = TrainerStore(app, key)
        // The trainer is armed before the screen is built, so the screen opens with a saved
        // selection.
        val selection = store.select(etm("Trainers/game.etm", 0x4D530004, "Test Game +1", "", "Fly"))
        val screen = host()
        screen.click("Folder").pick(TestDocuments.tree("Trainers")).untilText("bad.etm: ETM size must be")

        // The armed copy changes behind the app's back: it no longer loads, and says so.
        selection.file.writeBytes(ByteArray(40))
        // Refresh reloads the armed copy as well as the folder, and reports why the copy fails.
        screen.click("Refresh").untilText("Saved trainer cannot be loaded: Trainer checksum mismatch")
        screen.click("Remove trainer from this game").untilText("Saved for the next fresh game start.")
        assertNull(store.load())
    }

    @Test
    fun anImportsSummaryOutlastsItsRescan() {
        AdvancedStore(app).onlinePlay = false
        etm("extra.etm", 0x4D530004, "Extra +1", "", "Fly")
        // Forty zero bytes fail the header check instead, which produces the XBTF message.
        File(docs, "notes.etm").writeBytes(ByteArray(40))
        val (extra, notes) = listOf("extra.etm", "notes.etm").map { Uri.fromFile(File(docs, it)) }
        val screen = host().click("Import .etm")
        // The picker result carries one file as its data and the other in its clip data, so a
        // single result imports two files.
        shadowOf(screen.activity).receiveResult(screen.started(), Activity.RESULT_OK, Intent().setData(extra).apply { clipData = ClipData.newRawUri(null, notes) })
        // After the list shows the copied trainer and the screen idles, the import summary must
        // still be there, reporting one copy and one failure.
        screen.untilText("Extra +1").idle(500)
        assertTrue(screen.texts().contains("Copied 1 trainer file. 1 failed: Unsupported trainer header. Import a classic .etm file; XBTF is unsupported."))
    }
}
