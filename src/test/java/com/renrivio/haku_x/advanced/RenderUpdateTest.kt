/*
 * Checks three things in ShaderStore: render-update settings survive a save and read-back, bundled
 * presets declare each mode's pass count, and a global render choice stacks ahead of a game's post
 * preset.
 */
package com.renrivio.haku_x.advanced

import com.renrivio.haku_x.NativeCoreActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RenderUpdateTest {
    private val store = ShaderStore(RuntimeEnvironment.getApplication())

    @Test
    fun everySettingReadsBackFromTheStoredSelection() {
        // Covers every combination of the settings, overwriting the same key "G" each round.
        for (mode in RenderUpdate.Mode.entries) for (budget in RenderUpdate.Budget.entries)
            for (cubic in RenderUpdate.Cubic.entries) for (subpixel in listOf(true, false)) {
                store.saveRender("G", RenderUpdate.selection(mode, 0.35f, budget, subpixel, cubic))
                val back = store.renderSelected("G")
                assertEquals(mode, RenderUpdate.mode(back))
                // An OFF selection reads back only its mode, and the other settings are not
                // checked.
                if (mode == RenderUpdate.Mode.OFF) continue
                assertEquals(listOf(0.35f, budget, cubic, subpixel),
                    listOf(RenderUpdate.strength(back), RenderUpdate.budget(back), RenderUpdate.cubic(back), RenderUpdate.subpixel(back)))
            }
        // A plain shader selection is not a render update, so it yields no mode.
        assertNull(RenderUpdate.mode(ShaderSelection("builtin-v1/scanlines.slangp")))
    }

    @Test
    fun theBundledPresetsMatchTheirModesAndStackBeforeAPostPreset() {
        store.installBuiltins()
        for (mode in RenderUpdate.Mode.entries - RenderUpdate.Mode.OFF) {
            val preset = store.file(RenderUpdate.selection(mode, 0.25f, RenderUpdate.Budget.QUALITY, true, RenderUpdate.Cubic.BALANCED).preset)
            assertEquals("shaders = ${mode.passes}", preset.readLines().first { it.startsWith("shaders") })
        }
        // The render choice is saved globally (null key) and the post preset for G, so applying G
        // must combine both.
        store.saveRender(null, RenderUpdate.selection(RenderUpdate.Mode.SHARPEN, 0.5f, RenderUpdate.Budget.FAST, true, RenderUpdate.Cubic.SHARP))
        store.save("G", ShaderSelection("builtin-v1/scanlines.slangp"))
        store.setAllowStacking(true)
        store.apply("G")
        assertNull(ShaderStore.stackWarning)
        // The native side reports the active preset as "Active: " plus the generated stack file's
        // path.
        val stacked = File(NativeCoreActivity.nativeShaderStatus().removePrefix("Active: "))
        assertTrue(stacked.name, stacked.name.startsWith("stack--sharpen--scanlines--"))
        assertTrue(stacked.readText().contains("alias1 = \"HAKU_PreOutput\""))
    }
}
