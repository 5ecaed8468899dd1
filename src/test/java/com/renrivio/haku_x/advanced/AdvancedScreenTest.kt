/*
 * Runs AdvancedScreen in a hosted activity and checks three things. Its choices persist to
 * advanced.json and show again in a fresh screen. A compatibility rule applies to its own game key
 * only. The export zip lands in the document the create-document picker returns.
 */
package com.renrivio.haku_x.advanced

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class AdvancedScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The game key goes straight to AdvancedScreen, and null opens it with no game.
     */
    private fun host(game: String?) = Screen.host { HakuXTheme(false) { AdvancedScreen(game) {} } }

    @Test
    fun switchesChoicesAndAHotkeyAreStoredAndReadBack() {
        val screen = host(null)
        screen.click("Online play protection")
        // Opens the pool choice, waits for its dialog (a text containing "next start") and picks
        // On, which is stored as "ON" under the global object.
        screen.click("High kernel pool placement · Auto").untilText("next start").click("On")
        screen.click("Hold to fast forward")
        screen.click("Quick-save slot: 1").untilText("Slot 4").click("Slot 4")
        // The key is bound when it is released, as the launcher hands its key events over.
        screen.click("Quick save").untilText("Press and release")
        InputCapture.dispatch(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1))
        InputCapture.dispatch(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1))
        // Lets the binding be written before the file is read.
        screen.idle()

        val json = JSONObject(File(context.filesDir, "advanced.json").readText())
        assertEquals(false, json.getBoolean("onlinePlay"))
        assertEquals("ON", json.getJSONObject("global").getString("poolMode"))
        assertEquals(true, json.getBoolean("holdFastForward"))
        assertEquals(4, json.getInt("quickSlot"))
        assertEquals(KeyEvent.KEYCODE_BUTTON_L1, json.getJSONObject("keys").getInt("QUICK_SAVE"))

        // A second host starts from the stored files, so these labels must come from storage and
        // not from the first screen's state.
        val again = host(null)
        assertTrue(again.has("Quick-save slot: 4"))
        assertTrue(again.has("High kernel pool placement · On"))
        assertEquals(mapOf(EmulatorAction.QUICK_SAVE to KeyEvent.KEYCODE_BUTTON_L1), AdvancedStore(context).keys())
    }

    @Test
    fun theCompatibilityRuleHoldsForItsGameOnly() {
        // Revision 8 of the title shows Auto → On, and revision 7 of the same title shows Auto →
        // Off, so the rule depends on the revision too.
        assertTrue(host("4D530004.8").has("Auto → On · High initial kernel pool placement"))
        assertTrue(host("4D530004.7").has("Auto → Off"))
    }

    @Test
    fun theExportWritesItsZipToThePickedDocument() {
        File(context.getExternalFilesDir(null), "advanced/benchmark-1.csv").apply { parentFile!!.mkdirs() }.writeText("elapsed_ms,fps\n")
        // The document the picker hands back, as the system's document provider would.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.zip")
        val out = ByteArrayOutputStream()
        // The shadow resolver hands this stream to whatever opens the URI for writing, so the
        // zip's bytes can be read back after the export.
        shadowOf(context.contentResolver).registerOutputStream(document, out)
        val screen = host(null).click("Export recorded Advanced files")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, screen.started().action)
        screen.pick(document).until { ShadowToast.getTextOfLatestToast() == "Advanced files exported" }
        val names = ZipInputStream(out.toByteArray().inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        // Only the recorded CSV and a README are expected, in this order, with the CSV keeping its
        // advanced/ path.
        assertEquals(listOf("advanced/benchmark-1.csv", "README.txt"), names)
    }
}
