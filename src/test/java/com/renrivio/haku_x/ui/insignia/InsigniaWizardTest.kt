/*
 * Tests InsigniaWizard's six steps. Each host() opens a new wizard, and the step it opens on
 * follows state in AppPrefs and on the emulated disk: network mode, dashboard file, setup image,
 * registration and account record. Further checks cover the resume flag set when setup is launched
 * and the login link's view intent. A final test gets the setup image by picking a file or by
 * downloading it from a local GitHub server, refusing an image without the Xbox marker.
 */
package com.renrivio.haku_x.ui.insignia

import android.content.Intent
import android.net.Uri
import com.github.GitHubServer
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Insignia
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.XboxHdd
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InsigniaWizardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val root = HddStore(app).root
    /**
     * Set by the wizard's launch callback to the URI it is asked to start.
     */
    private var launched: Uri? = null

    @get:Rule val tmp = TemporaryFolder()

    private fun host() = Screen.host { HakuXTheme(false) { InsigniaWizard({}, {}, { launched = it }) } }

    @Test
    fun startsWhereTheStatusLeftOffAndAsksToResumeAfterSetup() {
        // With nothing set up, the wizard opens at Welcome.
        host().untilText("Step 1 of 6: Welcome")

        // Insignia network mode alone makes it open at step 3, the dashboard.
        prefs.networkMode = "insignia"
        host().untilText("Step 3 of 6: Dashboard")

        // With a dashboard xbe and a setup file in place it opens at step 4. The resume flag is
        // still off.
        File(XboxHdd.folder(root, XboxHdd.SYSTEM), "xboxdash.xbe").apply { parentFile.mkdirs() }.writeText("XBEH")
        Insignia.setupFile(app).apply { parentFile.mkdirs() }.writeText("iso")
        val s = host().untilText("Step 4 of 6: Register")
        assertFalse(prefs.insigniaWizardResume)
        // Starting setup passes the setup file's URI to the launch callback and turns on
        // insigniaWizardResume.
        s.click("Start Insignia Setup")
        assertEquals(Uri.fromFile(Insignia.setupFile(app)), launched)
        assertTrue(prefs.insigniaWizardResume)

        prefs.insigniaRegistered = true
        // Once registered, it opens at Account, and the blank disk holds no account yet.
        host().untilText("Step 5 of 6: Account").untilText("No account on this console yet")

        // An account record in the config area at the disk's head: name at 0x18, domain at 0x30.
        val head = ByteArray(32 * 512)
        "alice".toByteArray().copyInto(head, 9 * 512 + 0x18)
        "insignia.live".toByteArray().copyInto(head, 9 * 512 + 0x30)
        // rawHead(root, 0) takes the head bytes. The record sits in sector 9 of 512 bytes, so the
        // name starts at 4608 + 0x18 = 4632 and the domain at 4608 + 0x30 = 4656.
        XboxHdd.rawHead(root, 0).writeBytes(head)
        // With an account the wizard opens at Ready. Back goes to Account, which lists alice.
        host().untilText("Step 6 of 6: Ready").untilText("All set").click("Back").untilText("Accounts on this console: alice")
    }

    @Test
    fun accountLinkOpensTheAddressWithAViewIntent() {
        prefs.networkMode = "insignia"
        prefs.insigniaRegistered = true
        File(XboxHdd.folder(root, XboxHdd.SYSTEM), "xboxdash.xbe").apply { parentFile.mkdirs() }.writeText("XBEH")
        // Registered with a dashboard, the wizard opens at Account. The login button starts a view
        // intent for the address.
        val started = shadowOf(host().untilText("Step 5 of 6: Account").click("Open Insignia login").activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://insignia.live/login", started.dataString)
    }

    /** A small disc image, with the Xbox marker where discs carry it when [xbox]. */
    private fun image(file: File, xbox: Boolean) = file.apply {
        parentFile.mkdirs()
        // 0x12000 zero bytes. The marker is written at 0x10000 only when `xbox` is true.
        writeBytes(ByteArray(0x12000).also { if (xbox) "MICROSOFT*XBOX*MEDIA".toByteArray().copyInto(it, 0x10000) })
    }

    @Test
    fun getsSetupFromStorageOrDownloadsItRefusingWhatIsNoXboxImage() {
        prefs.networkMode = "insignia"
        File(XboxHdd.folder(root, XboxHdd.SYSTEM), "xboxdash.xbe").apply { parentFile.mkdirs() }.writeText("XBEH")
        // With no setup image yet, the wizard offers to choose a file or download one.
        val s = host().untilText("Insignia Setup is not here yet")

        val picked = Uri.fromFile(image(File(app.cacheDir, "picked.iso"), true))
        // A picked Xbox image is accepted, and its URI is stored in insigniaSetupUri.
        s.click("Choose file").pick(picked).untilText("Insignia Setup is ready")
        assertEquals(picked.toString(), prefs.insigniaSetupUri)

        // The file the local server serves for the setup download.
        val served = File(tmp.root, "insignia-live/setup-assistant-release/releases/v1/Insignia-Setup.iso")
        GitHubServer.start(tmp.root).use {
            image(served, false)
            // Without the marker the download is refused, a browser link is offered, and setupFile
            // stays absent.
            s.click("Download").untilText("Failed: the download isn't an Xbox disc image").untilText("Open in browser")
            assertFalse(Insignia.setupFile(app).exists())

            image(served, true)
            // With the marker, the download ends up as setupFile, passes isXboxDisc, and no
            // failure shows.
            s.click("Download").until { Insignia.setupFile(app).isFile }
            assertTrue(Insignia.isXboxDisc(Insignia.setupFile(app)) && !s.has("Failed"))
        }
    }
}
