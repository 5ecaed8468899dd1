/*
 * Runs an update check and sends the result to Compose state or a snackbar. runCatching captures
 * any exception from the check. A found release goes into updateRelease, and no release or an
 * error becomes a snackbar message.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.notify

import kotlinx.coroutines.CoroutineScope

suspend fun checkForUpdate(context: Context, updateChecking: MutableState<Boolean>,
                           snackbar: SnackbarHostState, scope: CoroutineScope,
                           updateRelease: MutableState<Updates.Release?>) {
    val found = runCatching { Updates.check(context) }
    // This is cleared before either branch runs, so the checking flag resets on success and on
    // failure alike.
    updateChecking.value = false

    found.onSuccess { release ->
        when {
            release != null -> updateRelease.value = release
            else -> notify(snackbar, scope,
                context.getString(R.string.update_none, Updates.installedVersion(context)))
        }
    }

    found.onFailure { error ->
        val detail = error.message ?: error.javaClass.simpleName
        notify(snackbar, scope, context.getString(R.string.update_check_failed, detail))
    }
}
