/*
 * Drives HddScreen over the emulated Xbox disk kept under HddStore's root. It covers the save
 * list, exporting, deleting and importing saves, and installing a dashboard from a zip. The test
 * seeds files straight into XboxHdd partition folders and the app's states folder, then checks the
 * disk after each screen action. Pickers get file URIs. Dialog buttons are clicked through
 * inDialog so the dialog's node is used, not a row with the same label.
 */
package com.renrivio.haku_x.ui.hdd

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.data.hdd.Dashboard
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.XboxHdd
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HddScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Root folder of the emulated disk.
     */
    private val root = HddStore(app).root
    /**
     * Save folder of title 4D530004, under UDATA in the DATA partition.
     */
    private val saves = File(XboxHdd.folder(root, XboxHdd.DATA), "UDATA/4D530004")

    private fun host() = Screen.host { HakuXTheme(false) { HddScreen({}) } }

    /** Clicks [label] in the dialog on top, not a row of the screen behind it with the same text. */
    private fun Screen<*>.inDialog(label: String) = apply {
        // Picks the last clickable node with exactly this text. With no match, `last` throws.
        nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } && SemanticsActions.OnClick in n.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Writes each entry's text into a zip in the cache dir and returns the file.
     */
    private fun zip(name: String, entries: Map<String, String>) = File(app.cacheDir, name).apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }

    @Test
    fun showsTheDiskDeletesExportsAndImportsSaves() {
        // TitleMeta.xbx is written in UTF-16LE with a byte order mark. It supplies the name Halo
        // that the screen shows.
        File(saves, "TitleMeta.xbx").apply { parentFile.mkdirs() }.writeBytes("\uFEFFTitleName=Halo\r\n".toByteArray(Charsets.UTF_16LE))
        // One save folder holding one file, counted as 1 save.
        File(saves, "ABCDEF012345/slot.sav").apply { parentFile.mkdirs() }.writeText("progress")
        // A 2048-byte file in title 4D530004's folder of partition 3.
        File(XboxHdd.folder(root, 3), "4D530004/cache.bin").apply { parentFile.mkdirs() }.writeBytes(ByteArray(2048))
        // A save state under key 4D530004.0, slot 1, counted as 1 save state.
        File(app.filesDir, "states/4D530004.0/any/slot1.state").apply { parentFile.mkdirs() }.writeText("state")

        val s = host().untilText("Halo")
        assertTrue(s.texts().toString(), s.has("1 save ·") && s.has("Used by 1 game") && s.has("1 save state") && s.has("Drive Z"))

        val out = File(app.cacheDir, "saves.zip")
        // Export writes the title's saves into a zip at `out`. It is imported again further down.
        s.click("Export").pick(Uri.fromFile(out)).untilText("Exported 1 save")
        s.click("Delete").untilText("Delete saves")
        // Confirming the delete removes the title's whole save folder.
        s.inDialog("Delete").untilText("No saves yet")
        assertFalse(saves.exists())

        // Import first reports how many saves the zip holds. Confirming writes the save file back
        // with its content.
        s.click("Import saves").pick(Uri.fromFile(out)).untilText("The file holds 1 save.")
        s.inDialog("Import").untilText("Imported 1 save")
        assertEquals("progress", File(saves, "ABCDEF012345/slot.sav").readText())
        assertTrue(s.has("Halo"))
    }

    @Test
    fun installsADashboardAndRefusesAZipWithoutOne() {
        val s = host().untilText("Install dashboard")
        // A zip without dashboard files fails, and nothing is installed.
        s.click("Install dashboard").pick(Uri.fromFile(zip("photos.zip", mapOf("a.jpg" to "x")))).untilText("Dashboard install failed")
        assertFalse(Dashboard.installed(root))

        // Paths under C/ go into the SYSTEM partition, so C/xodash/xonlinedash.xbe ends up in its
        // xodash folder.
        val backup = zip("c.zip", mapOf("C/xboxdash.xbe" to "XBEH", "C/xodash/xonlinedash.xbe" to "XBEH"))
        s.click("Install dashboard").pick(Uri.fromFile(backup)).untilText("Dashboard installed")
        assertTrue(Dashboard.installed(root) && s.has("Installed"))
        assertTrue(File(XboxHdd.folder(root, XboxHdd.SYSTEM), "xodash/xonlinedash.xbe").isFile)
    }
}
