/*
 * Walks GpuDriverScreen through adding custom drivers from zip packages, their order in the list,
 * selection and deletion, checking GpuDriverHelper after each step. Packages are zips written to
 * the cache directory and handed to the screen's file picker as file URIs. A package whose
 * meta.json names a library that the zip does not contain is refused.
 */
package com.renrivio.haku_x.ui.driver

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GpuDriverScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes each entry name with its text into a zip in the cache dir and returns the file's URI.
     */
    private fun zip(name: String, entries: Map<String, String>) = Uri.fromFile(File(app.cacheDir, name).apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    })

    /**
     * Schema-1 metadata. libraryName names the file the zip must also carry.
     */
    private fun meta(name: String) =
        """{"schemaVersion":1,"name":"$name","description":"Mesa build","author":"someone","vendor":"Mesa","driverVersion":"24.1","minApi":28,"libraryName":"vulkan.ad07xx.so"}"""

    @Test
    fun addsListsSelectsAndDeletesADriverAndRefusesOneWithoutItsLibrary() {
        val s = Screen.host { HakuXTheme(false) { GpuDriverScreen({}) } }.untilText("System driver")
        // The zip has only meta.json, so the library it names is missing and the add fails.
        s.click("Add driver").pick(zip("broken.zip", mapOf("meta.json" to meta("Broken")))).untilText("The package has no driver library in it.")

        s.click("Add driver").pick(zip("zeta.zip", mapOf("meta.json" to meta("Zeta"), "vulkan.ad07xx.so" to "ELF"))).untilText("Driver added")
        // Turnip is added after Zeta.
        s.click("Add driver").pick(zip("turnip.zip", mapOf("meta.json" to meta("Turnip"), "vulkan.ad07xx.so" to "ELF"))).untilText("Turnip")
        val texts = s.texts()
        // Turnip is listed before Zeta, and the detail line joins version, vendor and author.
        assertTrue(texts.toString(), texts.indexOf("Turnip") in 0 until texts.indexOf("Zeta") && s.has("Version 24.1 · Mesa · by someone"))

        // Tapping the row selects the driver, and `selected` then returns its install path.
        s.click("Turnip").untilText("Driver selected")
        val turnip = GpuDriverHelper.availableDrivers(app).first { it.name == "Turnip" }
        assertEquals(turnip.path, GpuDriverHelper.selected(app))

        // Deleting the driver in use asks first. The confirm button is the last clickable Delete,
        // which belongs to the dialog, not the row.
        s.click("Delete").untilText("It is the driver in use")
        s.nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Delete" } && SemanticsActions.OnClick in n.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // After deletion the selection is cleared, the files are gone and the row is no longer
        // listed.
        s.untilText("Games now use the system driver")
        assertNull(GpuDriverHelper.selected(app))
        assertFalse(File(turnip.path).exists() || s.has("Turnip"))
    }
}
