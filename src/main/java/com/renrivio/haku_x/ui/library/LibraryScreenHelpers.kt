/*
 * Top-level helpers for the library screen. They read and write Compose state holders, toggle the
 * dashboard-ask and update-dialog flags, and save the view mode to preferences. They also pick
 * what the screen body shows and render the dashboard install dialog's title and body. The
 * dashboard flow runs in order: openDashboardOrAsk raises the ask flag when no dashboard exists,
 * pickDashboardFile lowers it and opens the file picker, and libraryScreenPickDashboard hands any
 * chosen file to the view model for installing.
 */
package com.renrivio.haku_x.ui.library

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.LibraryViewMode
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.fractionOf

/**
 * Reading value here still counts as a snapshot read for the composable or effect that calls this
 * helper, so that caller recomposes when the state changes.
 */
fun gameListMenuFor(menuFor: MutableState<Uri?>): Uri? = menuFor.value

/**
 * The pair is star-projected, so any pair type can be stored and callers must cast its parts
 * themselves.
 */
fun gameListStatesFor(statesFor: MutableState<Pair<*, *>?>): Pair<*, *>? = statesFor.value

fun gameListFocused(focused: MutableState<Boolean>): Boolean = focused.value

fun libraryScreenState(state: State<LibraryState>): LibraryState = state.value

fun libraryScreenDashboardAsk(dashboardAsk: MutableState<Boolean>): Boolean = dashboardAsk.value

fun libraryScreenUpdate(update: State<Updates.Release?>): Updates.Release? = update.value

fun libraryScreenViewMode(viewMode: MutableState<LibraryViewMode>): LibraryViewMode = viewMode.value

fun libraryScreenUpdateDialog(updateDialog: MutableState<Boolean>): Boolean = updateDialog.value

fun searchFieldChange(change: State<(String) -> Unit>): (String) -> Unit = change.value

fun searchFieldTyping(typing: MutableState<Boolean>): Boolean = typing.value

/**
 * Writing value makes every composable that read this state recompose.
 */
fun setGameListMenuFor(menuFor: MutableState<Uri?>, uri: Uri?) {
    menuFor.value = uri
}

fun setGameListStatesFor(statesFor: MutableState<Pair<*, *>?>, pair: Pair<*, *>?) {
    statesFor.value = pair
}

fun setGameListFocused(focused: MutableState<Boolean>, flag: Boolean) {
    focused.value = flag
}

fun setLibraryDashboardAsk(dashboardAsk: MutableState<Boolean>, flag: Boolean) {
    dashboardAsk.value = flag
}

fun setLibraryViewMode(viewMode: MutableState<LibraryViewMode>, mode: LibraryViewMode) {
    viewMode.value = mode
}

fun setLibraryUpdateDialog(updateDialog: MutableState<Boolean>, flag: Boolean) {
    updateDialog.value = flag
}

fun setSearchTyping(typing: MutableState<Boolean>, flag: Boolean) {
    typing.value = flag
}

/**
 * The text is fixed at 320 dp and centered, and the action is emitted directly after it in the
 * same lazy item, so an empty action gives a plain message.
 */
@Composable
fun LazyItemScope.messageItem(text: String, action: @Composable () -> Unit) {
    Text(
        text,
        Modifier.width(320.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge,
    )
    action()
}

/**
 * The field is always enabled, single-line and never in error. The same interaction source goes to
 * the container, so its focus and press styling follows the inner field.
 */
@Composable
fun SearchDecoration(query: String, innerTextField: @Composable () -> Unit, interaction: MutableInteractionSource, shape: Shape) {
    OutlinedTextFieldDefaults.DecorationBox(
        value = query,
        innerTextField = innerTextField,
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = interaction,
        isError = false,
        placeholder = { searchPlaceholder() },
        leadingIcon = { searchLeadingIcon() },
        contentPadding = PaddingValues(start = 4.dp, end = 16.dp),
        container = { searchDecorationContainer(interaction = interaction, shape = shape) },
    )
}

/**
 * Reads the saved "view" string, or null when none is stored, and leaves the fallback to
 * LibraryViewMode.parse. Nothing is remembered here, so the caller must wrap this in remember or
 * it re-reads preferences on each recomposition.
 */
fun libraryViewModeState(displayPrefs: SharedPreferences): MutableState<LibraryViewMode> = mutableStateOf(LibraryViewMode.parse(displayPrefs.getString("view", null)))

fun libraryScreenPickDashboard(vm: LibraryViewModel, uri: Uri?) {
    // A null Uri, which the document picker returns when nothing is chosen, starts no install.
    if (uri != null) vm.installDashboard(uri)
}

fun libraryScreenPauseResume(vm: LibraryViewModel, scope: LifecycleResumePauseEffectScope): LifecyclePauseOrDisposeEffectResult {
    // Runs on every resume so the library can refresh. The pause callback does nothing.
    vm.onResume()
    return scope.onPauseOrDispose { }
}

fun openDashboardOrAsk(onDashboard: () -> Unit, state: State<LibraryState>, dashboardAsk: MutableState<Boolean>) {
    // With a dashboard present it opens directly. Otherwise it only raises the flag that shows the
    // install prompt.
    if (libraryScreenState(state).dashboard) onDashboard() else setLibraryDashboardAsk(dashboardAsk, true)
}

fun showUpdateDialog(updateDialog: MutableState<Boolean>) {
    setLibraryUpdateDialog(updateDialog, true)
}

fun changeViewMode(displayPrefs: SharedPreferences, viewMode: MutableState<LibraryViewMode>, mode: LibraryViewMode) {
    // The in-memory state changes first so the UI switches at once. apply() then writes
    // asynchronously, storing the enum name that libraryViewModeState parses back on the next
    // start.
    setLibraryViewMode(viewMode, mode)
    displayPrefs.edit().putString("view", mode.name).apply()
}

@Composable
fun BoxScope.libraryScreenBody(onLaunch: (Game) -> Unit, onGameSettings: (Game, DiscInfo?) -> Unit, onLoadState: (Game, SaveStateStore, Int) -> Unit, onMods: (Game, DiscInfo) -> Unit, onTrainers: (Game, DiscInfo) -> Unit, vm: LibraryViewModel, state: State<LibraryState>, onOpenSettings: () -> Unit, viewMode: MutableState<LibraryViewMode>) {
    // The games list is read once, while each branch test below reads state.value again.
    val games = libraryScreenState(state).visibleGames
    when {
        // Nothing is shown while loading.
        libraryScreenState(state).loading -> {}
        // Branch order sets precedence: loading, then missing folder, then empty list, then the
        // list. For example, folderReady false with games present still shows the no-folder
        // message.
        !libraryScreenState(state).folderReady -> Message(stringResource(R.string.library_no_folder)) {
            openSettingsButton(onOpenSettings)
        }

        games.isEmpty() -> Message(stringResource(R.string.library_empty_games))
        else -> GameList(
            games = games,
            info = libraryScreenState(state).info,
            icons = libraryScreenState(state).icons,
            features = libraryScreenState(state).features,
            mode = libraryScreenViewMode(viewMode),
            onLaunch = onLaunch,
            onGameSettings = onGameSettings,
            onLoadState = onLoadState,
            onMods = onMods,
            onTrainers = onTrainers,
            onConvert = remember(vm) { vm::askConvert },
        )
    }
}

@Composable
fun openSettingsButton(onOpenSettings: () -> Unit) {
    TextButton(onClick = onOpenSettings) { openSettingsLabel() }
}

fun dismissUpdateDialog(updateDialog: MutableState<Boolean>) {
    setLibraryUpdateDialog(updateDialog, false)
}

fun pickDashboardFile(pickDashboard: ManagedActivityResultLauncher<Array<String>, Uri?>, dashboardAsk: MutableState<Boolean>) {
    // The ask flag is cleared before launching so the prompt closes behind the picker. The MIME
    // filter offers only zip archives.
    setLibraryDashboardAsk(dashboardAsk, false)
    pickDashboard.launch(arrayOf("application/zip", "application/x-zip-compressed"))
}

fun dismissDashboardAsk(dashboardAsk: MutableState<Boolean>) {
    setLibraryDashboardAsk(dashboardAsk, false)
}

fun dismissWhenFinished(install: DashboardInstall, onDismiss: () -> Unit) {
    // Dismiss requests are ignored until the install reports finished, so an install in progress
    // keeps its dialog open.
    if (install.finished) onDismiss()
}

@Composable
fun dashboardInstallTitle(install: DashboardInstall) {
    Text(
        stringResource(
            when {
                // The error is checked first, so a failed install shows the failure title even
                // when finished is also set.
                install.error != null -> R.string.hdd_dashboard_failed
                install.finished -> R.string.hdd_dashboard_done
                else -> R.string.hdd_dashboard_installing
            },
        ),
    )
}

@Composable
fun dashboardInstallBody(install: DashboardInstall, context: Context) {
    when {
        // This uses the same precedence as the title, so error text wins over the success message.
        install.error != null -> Text(install.error)
        install.finished -> Text(stringResource(R.string.library_dashboard_installed))
        else -> ProgressBlock(
            fractionOf(install.done, install.total),
            install.what.ifEmpty {
                "${Formatter.formatShortFileSize(context, install.done)} / " +
                    Formatter.formatShortFileSize(context, install.total)
            },
        )
    }
}
