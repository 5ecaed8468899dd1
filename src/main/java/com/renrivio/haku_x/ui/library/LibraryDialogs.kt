/*
 * Dialogs for the library screen: a dashboard install progress dialog, a save-state slot picker,
 * and a games-loading dialog. The install dialog picks its buttons from the install's finished and
 * error fields. The slot picker is shown only while the shared MutableState holds a game and
 * store, and clearing that state closes it.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.SaveStateStore

/** Progress dialog for a dashboard install; dismissible once the install has finished. */
@Composable
fun DashboardInstallDialog(install: DashboardInstall, onStart: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Back and outside taps do nothing until the install has finished, so the install cannot be
    // dismissed halfway through.
    AlertDialog(
        onDismissRequest = { if (install.finished) onDismiss() },
        title = { dashboardInstallTitle(install) },
        text = { dashboardInstallBody(install, context) },
        confirmButton = {
            if (install.finished && install.error == null) {
                // Only a finished install with no error offers Start and Later, and onDismiss runs
                // before onStart.
                TextButton(onClick = { onDismiss(); onStart() }) { Text(stringResource(R.string.library_dashboard_start)) }
            } else if (install.finished) {
                // A finished install with an error gets a lone OK button, and an unfinished one
                // gets no buttons.
                TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.ok)) }
            }
        },
        dismissButton = {
            if (install.finished && install.error == null) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.library_dashboard_later)) }
            }
        },
    )
}

// Slot picker for the game whose save states were requested from the menu.
@Composable
internal fun GameStatesSheet(
    statesFor: MutableState<Pair<Game, SaveStateStore>?>,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
) {
    // A null value emits nothing, so the caller opens the sheet by setting the pair.
    val (game, store) = statesFor.value ?: return
    // Loading clears the state before calling onLoadState, so a value that callback sets is not
    // overwritten.
    SaveStatesDialog(
        store = store,
        onLoad = { slot ->
            statesFor.value = null
            onLoadState(game, store, slot)
        },
        onDismiss = { statesFor.value = null },
    )
}

@Composable
fun LoadingDialog(read: Int, toRead: Int) {
    // An empty dismiss handler, disabled back and outside dismissal, and no buttons leave the
    // dialog shown until the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
        title = { Text(stringResource(R.string.library_loading_games)) },
        text = { LoadingDialogBody(read, toRead) },
        confirmButton = {},
    )
}
