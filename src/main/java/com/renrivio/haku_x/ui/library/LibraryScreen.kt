/*
 * Builds the library screen by collecting the view model's state and any available update, and
 * keeping the view mode and dialog flags in remembered state. It passes all of them, with the
 * navigation callbacks, to LibraryScreenContent inside a Scaffold. After the scaffold, overlay
 * dialogs are drawn from that state: conversion or loading progress, the update dialog, the
 * dashboard confirmation that opens the document picker, and the dashboard install result.
 */
package com.renrivio.haku_x.ui.library

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.update.UpdateDialog

@JvmField
val REGIONS: List<Region> = listOf(
    Region(0x1, "\uD83C\uDDFA\uD83C\uDDF8", "NTSC"),
    Region(0x2, "\uD83C\uDDEF\uD83C\uDDF5", "NTSC-J"),
    Region(0x4, "\uD83C\uDDEA\uD83C\uDDFA", "PAL")
)

@JvmField
val SMALL_PRINT = TextStyle(fontSize = 10.sp, letterSpacing = 0.2.sp, lineHeight = 12.sp)

@JvmField
val FLAG_SPAN = SpanStyle(fontSize = 14.sp)

/**
 * The navigation callbacks are only passed through to LibraryScreenContent; vm defaults to the
 * view model of the nearest ViewModelStoreOwner.
 */
@Composable
fun LibraryScreen(
    onLaunch: (Game) -> Unit,
    onOpenSettings: () -> Unit,
    onGameSettings: (Game, DiscInfo?) -> Unit,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, DiscInfo) -> Unit,
    onTrainers: (Game, DiscInfo) -> Unit,
    onDashboard: () -> Unit,
    vm: LibraryViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, and reading .value below recomposes
    // the screen on each new state.
    val state = vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The view mode starts from the saved display preference
    val displayPrefs = remember { context.getSharedPreferences("library_ui", Context.MODE_PRIVATE) }
    // The preference is read only on first composition; changeViewMode writes it on every change,
    // so the next visit starts in the same mode.
    val viewMode = remember { libraryViewModeState(displayPrefs) }
    // A null value means no update is known, so the update dialog is skipped even when its flag is
    // set.
    val update = Updates.available.collectAsStateWithLifecycle()
    val updateDialog = remember { mutableStateOf(false) }
    // Asks before picking a dashboard file through the system document picker
    val dashboardAsk = remember { mutableStateOf(false) }
    // A cancelled pick yields a null uri, and nothing is installed in that case.
    val pickDashboard = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        libraryScreenPickDashboard(vm, uri)
    }
    // With a Unit key the effect runs on every resume, and the helper returns the pause-or-dispose
    // result the scope requires.
    LifecycleResumeEffect(Unit) { libraryScreenPauseResume(vm, this) }

    Scaffold(
        content = { pad ->
            LibraryScreenContent(
                vm, state, onDashboard, viewMode, displayPrefs, onOpenSettings, dashboardAsk, update, updateDialog,
                onLaunch, onGameSettings, onLoadState, onMods, onTrainers, pad,
            )
        }
    )

    // A running conversion takes precedence over the loading dialog
    val conversion = state.value.conversion
    if (conversion != null) {
        ConversionDialog(conversion, vm)
    } else if (state.value.loading) {
        // read and toRead give the progress, for example 3 of 10 items.
        LoadingDialog(state.value.read, state.value.toRead)
    }

    if (updateDialog.value) {
        // If the update becomes null while the flag is true, nothing is shown but the flag stays
        // set.
        update.value?.let { UpdateDialog(it) { dismissUpdateDialog(updateDialog) } }
    }

    if (dashboardAsk.value) ConfirmDialog(
        title = stringResource(R.string.library_dashboard_install_title),
        text = stringResource(R.string.library_dashboard_install_text),
        confirmLabel = stringResource(R.string.library_dashboard_choose),
        onConfirm = { pickDashboardFile(pickDashboard, dashboardAsk) },
        onDismiss = { dismissDashboardAsk(dashboardAsk) },
        dismissLabel = stringResource(R.string.library_dashboard_later),
    )

    // The install dialog stays up until dismissDashboardInstall clears dashboardInstall in the
    // view model.
    state.value.dashboardInstall?.let { install ->
        DashboardInstallDialog(install, onDashboard, vm::dismissDashboardInstall)
    }
}
