/*
 * Replaces the text held in a Compose state with the given text.
 */
package com.renrivio.haku_x.advanced

import androidx.compose.runtime.MutableState

internal fun updateDownloadProgress(text: String, progress: MutableState<String?>) {
    progress.value = text
}
