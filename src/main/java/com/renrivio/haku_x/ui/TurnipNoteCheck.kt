package com.renrivio.haku_x.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.data.AppPrefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-time note about the Turnip Vulkan driver. It is shown only if it hasn't been shown
 * before and GpuDriverHelper recommends Turnip for this device (checked off the main thread).
 */
suspend fun checkTurnipNote(context: Context, turnipNote: MutableState<Boolean>) {
    // The flag is read before the driver check, so once the note has been shown no IO is done
    // again.
    val prefs = AppPrefs(context)
    if (prefs.turnipNoteShown) return
    val suitable = withContext(Dispatchers.IO) { GpuDriverHelper.turnipRecommended(context) }
    if (suitable) {
        // The flag is persisted before the note is raised, so it shows at most once even if the UI
        // is torn down.
        prefs.turnipNoteShown = true
        turnipNote.value = true
    }
}
