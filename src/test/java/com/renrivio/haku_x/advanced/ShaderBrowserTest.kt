/*
 * Drives the shader settings screen under Robolectric and checks what each user action leaves in
 * ShaderStore and on disk. Each test opens the screen through open, taps text through Screen, and
 * then reads the store directly, so the UI steps and the stored state are checked against each
 * other. The download tests serve a fake Libretro archive from a local GitHubServer over the
 * temporary folder. nothingInstalled checks that no pack folder, staging folder or cached archive
 * survives a failed or cancelled run.
 */
package com.renrivio.haku_x.advanced

import android.net.Uri
import com.github.GitHubServer
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.ShaderSettingsActivity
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
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ShaderBrowserTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value: every use builds a fresh ShaderStore, so each assertion reads
     * the state the screen has just written rather than a copy taken when the test object was
     * made.
     */
    private val store get() = ShaderStore(context)
    /**
     * Title-and-revision key in the form GameOverrides.gameKey produces; tests pass it for
     * per-game choices and null for global ones.
     */
    private val game = "4D530004.8"

    /** Opens the shader settings as the game settings screen does. */
    private fun open(game: String?): Screen<ShaderSettingsActivity> {
        ShaderSettingsActivity.open(context, game)
        // Robolectric records activities started from the application instead of launching them,
        // so the intent is taken from the shadow and started through Screen. Waiting for the
        // bundled builtin-v1 folder makes sure the list has loaded before any click.
        return Screen.start(ShaderSettingsActivity::class.java, shadowOf(context).nextStartedActivity).untilText("builtin-v1")
    }

    /** Nothing of a pack is left: no Libretro root, no staging folder, no downloaded archive. */
    private fun nothingInstalled() = store.root.list().orEmpty().none { it.startsWith("libretro-") || it.startsWith(".download-") } &&
        context.cacheDir.list().orEmpty().none { it.startsWith("libretro-shaders-") }

    @Test
    fun theBundledPresetsAreListedAndAGamesChoiceIsWhatTheCoreGets() {
        val screen = open(game)
        assertTrue(screen.has("renderupdate-v1"))
        // Opens the bundled folder; the "Selected ..." text below marks the point at which the
        // pick has been stored.
        screen.click("builtin-v1")
        assertTrue(screen.has("· grayscale.slangp"))
        screen.click("· scanlines.slangp").untilText("Selected scanlines.slangp")
        // After apply, the native status reports the canonical path of the preset chosen for this
        // game.
        store.apply(game)
        assertEquals("Active: " + File(store.root, "builtin-v1/scanlines.slangp").canonicalPath, NativeCoreActivity.nativeShaderStatus())
        // The per-game pick leaves the global selection empty.
        assertEquals("", store.selected(null).preset)
    }

    @Test
    fun renderUpdateIsSetGloballyAndPerGameThenResetToGlobal() {
        // Sets the global RenderUpdate mode and waits for the store, not the screen, to report it.
        open(null).click("RenderUpdate").untilText("Bicubic upscaling").click("AA + adaptive sharpening").click("Apply")
            .until { RenderUpdate.mode(store.renderSelected(null)) == RenderUpdate.Mode.SHARPEN }
        // Applying a mode writes its preset file under renderupdate-v1.
        assertTrue(File(store.root, "renderupdate-v1/sharpen.slangp").isFile)

        // Per game: bicubic with the Sharp kernel, stored as an override for this game only.
        val screen = open(game).click("RenderUpdate").untilText("Bicubic upscaling").click("Bicubic upscaling").click("Sharp").click("Apply")
            .until { store.renderHasOverride(game) }
        assertEquals(RenderUpdate.Mode.BICUBIC, RenderUpdate.mode(store.renderSelected(game)))
        assertEquals(RenderUpdate.Cubic.SHARP, RenderUpdate.cubic(store.renderSelected(game)))

        // Use global settings drops the override, after which the game resolves to the same preset
        // as the global setting.
        screen.click("RenderUpdate").untilText("Use global settings").click("Use global settings").until { !store.renderHasOverride(game) }
        assertEquals(store.renderSelected(null), store.renderSelected(game))
    }

    @Test
    fun aZipOfPresetsImportedFromAPickedFileAppearsAndCanBeDeleted() {
        val zip = tmp.newFile("glow.zip")
        // Builds a pack with one preset and its shader, both in a glow folder.
        ZipOutputStream(zip.outputStream()).use { out ->
            mapOf("glow/glow.slangp" to "shaders = 1\nshader0 = glow.slang\n", "glow/glow.slang" to "#version 450\n").forEach { (name, text) ->
                out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry()
            }
        }
        // pick hands the file URI to the screen as if the document picker had chosen it; the
        // message counts the .slangp files imported.
        val screen = open(null).click("Packs").untilText("Import\nZIP").click("Import\nZIP").pick(Uri.fromFile(zip)).untilText("Imported 1 presets")
        // Imported packs get a root named pack-...; single also fails if more than one such root
        // appears.
        val pack = store.packRoots().single { it.startsWith("pack-") }
        assertTrue(screen.has(pack))
        // Deleting through the long-press dialog must remove both the list entry and the folder.
        screen.longClick(pack).untilText("Delete shader pack?").click("Delete").untilText("Deleted shader pack")
        assertFalse(screen.has(pack))
        assertFalse(File(store.root, pack).exists())
    }

    @Test
    fun theLibretroPackIsDownloadedAndInstalled() {
        // GitHubServer serves tmp.root, and the files placed in this folder are what the download
        // receives as the pack's contents.
        val branch = File(tmp.root, "libretro/slang-shaders/refs/heads/master")
        File(branch, "crt/crt-simple.slangp").apply { parentFile.mkdirs() }.writeText("shaders = 1\nshader0 = shaders/crt-simple.slang\n")
        File(branch, "crt/shaders/crt-simple.slang").apply { parentFile.mkdirs() }.writeText("#version 450\n")
        GitHubServer.start(tmp.root).use {
            val screen = open(null).click("Packs").untilText("Download\nLibretro").click("Download\nLibretro").untilText("Installed 1 presets", 60)
            val pack = store.packRoots().single { it.startsWith("libretro-") }
            // The pack opens past its lone slang-shaders-master folder.
            screen.click(pack)
            assertTrue(screen.has("crt"))
            // Only a pack's root can be deleted, never a folder inside it.
            assertFalse(screen.longClick("crt").has("Delete shader pack?"))
            // On disk the archive's top folder, slang-shaders-master, is kept; only the browser
            // steps over it.
            assertTrue(File(store.root, "$pack/slang-shaders-master/crt/shaders/crt-simple.slang").isFile)
        }
    }

    @Test
    fun aFailedOrCancelledDownloadLeavesNothingHalfInstalled() {
        val branch = File(tmp.root, "libretro/slang-shaders/refs/heads/master")
        // Files but no preset: the archive is unpacked before it fails.
        File(branch, "README.md").apply { parentFile.mkdirs() }.writeText("no presets")
        File(branch, "shaders/blur.slang").apply { parentFile.mkdirs() }.writeText("#version 450\n")
        GitHubServer.start(tmp.root).use {
            // The archive has files but no .slangp, so installing fails after unpacking; the check
            // below proves the unpacked files were removed too.
            val screen = open(null).click("Packs").untilText("Download\nLibretro").click("Download\nLibretro").untilText("Download failed", 60)
            assertTrue(nothingInstalled())
            // A pack large enough that Cancel lands while it is still on its way.
            File(branch, "crt/crt.slangp").apply { parentFile.mkdirs() }.writeText("shaders = 1\nshader0 = crt.slang\n")
            // 16 shl 20 bytes of seeded random data: random bytes barely compress, so the archive
            // stays large, and seed 1 makes it the same on every run.
            File(branch, "crt/noise.bin").writeBytes(Random(1).nextBytes(16 shl 20))
            // Cancel is clicked right after starting, while the large archive is still
            // downloading.
            screen.click("Packs").untilText("Download\nLibretro").click("Download\nLibretro").click("Cancel").untilText("Download cancelled", 60)
            assertTrue(nothingInstalled())
        }
    }
}
