package com.renrivio.haku_x.advanced

import java.io.File
import java.util.UUID
import kotlin.math.abs

/**
 * The RenderUpdate pre-shader stage: bundled Slang presets under the renderupdate-v1 pack, chosen
 * by mode and tuned through prefixed preset parameters, so they never collide with a stacked
 * post-render preset's own parameter names.
 */
object RenderUpdate {
    const val PACK = "renderupdate-v1"

    /**
     * The HAKU_RU_ prefix keeps these keys apart from a stacked preset's parameters.
     */
    private const val STRENGTH = "HAKU_RU_STRENGTH"
    private const val SEARCH = "HAKU_RU_SEARCH"
    private const val SUBPIXEL = "HAKU_RU_SUBPIX"
    private const val CUBIC_B = "HAKU_RU_CUBIC_B"
    private const val CUBIC_C = "HAKU_RU_CUBIC_C"

    /** Each mode but OFF is one preset file in the pack; OFF is the empty selection. */
    enum class Mode(
        val label: String,
        val description: String,
        val passes: Int,
        val budgeted: Boolean,
        val fxaa: Boolean,
        val sharpens: Boolean,
        val file: String,
    ) {
        /**
         * OFF has no file, and mode() never matches it by file.
         */
        OFF("Off", "Normal presentation without a pre-shader stage.", 0, false, false, false, ""),
        SHARPEN("AA + adaptive sharpening", "Luma-edge anti-aliasing with a bounded edge search, then contrast-adaptive sharpening.", 2, true, true, true, "sharpen.slangp"),
        BICUBIC("Bicubic upscaling", "Scales the game image to the screen with a 16-tap bicubic filter instead of bilinear.", 1, false, false, false, "bicubic.slangp"),
    }

    /** How many texels the AA edge search may walk in each direction. */
    enum class Budget(val label: String, val steps: Float) {
        FAST("Fast", 4f),
        BALANCED("Balanced", 8f),
        QUALITY("Quality", 16f),
    }

    /** The Mitchell–Netravali B and C of the bicubic filter. */
    enum class Cubic(val label: String, val b: Float, val c: Float) {
        SMOOTH("Smooth", 1f, 0f),
        BALANCED("Balanced", 1f / 3f, 1f / 3f),
        SHARP("Sharp", 0f, 0.5f),
    }

    // Parameters come back from JSON as doubles narrowed to floats, so they are matched loosely.
    private fun near(value: Float?, target: Float) = value != null && abs(value - target) < 0.001f

    /** OFF for an empty preset, the mode of a preset in the pack, and null for any other preset. */
    fun mode(selection: ShaderSelection): Mode? {
        if (selection.preset.isEmpty()) return Mode.OFF
        return Mode.entries.firstOrNull { it != Mode.OFF && selection.preset == "$PACK/${it.file}" }
    }

    /**
     * Missing gives 0.25; a stored value is clamped to 0..1.
     */
    fun strength(selection: ShaderSelection): Float =
        selection.parameters[STRENGTH]?.coerceIn(0f, 1f) ?: 0.25f

    fun budget(selection: ShaderSelection): Budget =
        Budget.entries.firstOrNull { near(selection.parameters[SEARCH], it.steps) } ?: Budget.QUALITY

    fun cubic(selection: ShaderSelection): Cubic =
        Cubic.entries.firstOrNull { near(selection.parameters[CUBIC_B], it.b) } ?: Cubic.BALANCED

    fun subpixel(selection: ShaderSelection): Boolean =
        selection.parameters[SUBPIXEL]?.let { it > 0f } ?: true

    /**
     * Every setting is stored whatever the mode, so switching modes in the editor keeps the others'
     * choices.
     */
    fun selection(mode: Mode, strength: Float, budget: Budget, subpixel: Boolean, cubic: Cubic): ShaderSelection {
        if (mode == Mode.OFF) return ShaderSelection()
        // Stored as 0.75 when on and 0 when off.
        return ShaderSelection("$PACK/${mode.file}", mapOf(
            STRENGTH to strength.coerceIn(0f, 1f),
            SEARCH to budget.steps,
            SUBPIXEL to if (subpixel) 0.75f else 0f,
            CUBIC_B to cubic.b,
            CUBIC_C to cubic.c,
        ))
    }

    fun save(
        store: ShaderStore,
        game: String?,
        useGlobal: Boolean,
        mode: Mode,
        strength: Float,
        budget: Budget,
        subpixel: Boolean,
        cubic: Cubic,
    ) {
        // With the global option, a game's own render settings are cleared instead of saved; a null
        // game always saves.
        if (useGlobal && game != null) store.resetRender(game)
        else {
            // Any mode other than OFF installs the render update before its selection is saved.
            if (mode != Mode.OFF) store.installRenderUpdate(true)
            store.saveRender(game, selection(mode, strength, budget, subpixel, cubic))
        }
    }

    /**
     * Installs the bundled presets into root/renderupdate-v1 once. A pack the user deleted stays
     * away until a restore; the copy goes to a hidden stage first, so a partial copy never shows
     * as a pack.
     */
    fun install(root: File, restore: Boolean, copy: (File) -> Unit) {
        // This marker file records that the user removed the pack.
        val removed = File(root, ".$PACK-removed")
        if (removed.exists()) {
            if (!restore) return
            // A restore clears the marker and then installs again.
            removed.delete()
        }
        val final = File(root, PACK)
        // An existing pack is never overwritten.
        if (final.isDirectory) return
        // A random stage name keeps concurrent installs from sharing a directory.
        val stage = File(root, ".$PACK-${UUID.randomUUID()}")
        try {
            copy(stage)
            // Another install may have published the pack meanwhile; that copy is as good.
            if (!stage.renameTo(final) && !final.isDirectory) error("Could not install RenderUpdate presets")
        } finally {
            // After a successful rename nothing is left at the stage path; after a failure the
            // partial copy is removed.
            stage.deleteRecursively()
        }
    }
}
