package com.renrivio.haku_x.ui.theme

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThemeApplyJob(
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val theme: ThemeSpec,
    private val message: MutableState<String?>,
) {
    suspend fun applyTheme() {
        busy.value = true
        try {
            runCatching {
                // The selection runs off the main thread; only state updates happen on the
                // caller's context.
                withContext(Dispatchers.IO) {
                    ThemeSelector(context, theme).select()
                }
            }.onSuccess {
                message.value = null
            }.onFailure {
                // The message may be null if the exception carries none, which then reads as
                // success. A fallback text stands in for it.
                message.value = it.message ?: "Cannot apply theme"
            }
        } finally {
            // In finally, so cancellation still clears busy.
            busy.value = false
        }
    }
}
