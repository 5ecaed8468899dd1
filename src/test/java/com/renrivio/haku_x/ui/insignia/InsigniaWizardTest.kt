package com.renrivio.haku_x.ui.insignia

import android.net.Uri
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Insignia
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.XboxHdd
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InsigniaWizardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val root = HddStore(app).root
    private var launched: Uri? = null

    private fun host() = Screen.host { HakuXTheme(false) { InsigniaWizard({}, {}, { launched = it }) } }

    @Test
    fun startsWhereTheStatusLeftOffAndAsksToResumeAfterSetup() {
        host().untilText("Step 1 of 6: Welcome")

        prefs.networkMode = "insignia"
        host().untilText("Step 3 of 6: Dashboard")

        File(XboxHdd.folder(root, XboxHdd.SYSTEM), "xboxdash.xbe").apply { parentFile.mkdirs() }.writeText("XBEH")
        Insignia.setupFile(app).apply { parentFile.mkdirs() }.writeText("iso")
        val s = host().untilText("Step 4 of 6: Register")
        s.click("Start Insignia Setup")
        assertEquals(Uri.fromFile(Insignia.setupFile(app)), launched)
        assertTrue(prefs.insigniaWizardResume)

        prefs.insigniaRegistered = true
        host().untilText("Step 5 of 6: Account").untilText("No account on this console yet")

        // An account record in the config area at the disk's head: name at 0x18, domain at 0x30.
        val head = ByteArray(32 * 512)
        "alice".toByteArray().copyInto(head, 9 * 512 + 0x18)
        "insignia.live".toByteArray().copyInto(head, 9 * 512 + 0x30)
        XboxHdd.rawHead(root, 0).writeBytes(head)
        host().untilText("Step 6 of 6: Ready").untilText("All set").click("Back").untilText("Accounts on this console: alice")
    }
}
