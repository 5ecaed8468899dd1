package com.renrivio.haku_x.patches

import android.content.Context
import com.renrivio.haku_x.advanced.AdvancedStore

/** The stored state patch decisions depend on besides the per-game choices. */
class PatchSettingsStore(private val context: Context) {
    /**
     * Read anew from AdvancedStore on each access, so a changed setting applies to the next
     * evaluation.
     */
    val onlinePlay: Boolean get() = AdvancedStore(context).onlinePlay
}

/** The launch side: what the next cold start would do with the patches (mods, trainer, updates). */
class PatchExecutionBridge(private val context: Context) {
    fun preview(entries: List<PatchEntry>, game: String?, online: Boolean): List<PatchDecision> =
        PatchRun.preview(context, entries, game, online)
}

/**
 * Decides each scanned patch for [evaluate]'s target game the way the next cold start will, so
 * the browser shows what the in-game menu shows.
 */
class PatchEvaluator(private val store: PatchSettingsStore, private val bridge: PatchExecutionBridge) {
    /** [emulator] names the core build the browser lists patches for; the launch plans for the same. */
    fun evaluate(scan: PatchScan, target: String?, emulator: String): List<PatchDecision> =
        bridge.preview(scan.entries, target, store.onlinePlay)
}
