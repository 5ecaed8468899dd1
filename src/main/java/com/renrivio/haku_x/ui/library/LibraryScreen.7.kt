package com.renrivio.haku_x.ui.library

import android.graphics.Bitmap
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.LibraryViewMode
import com.renrivio.haku_x.data.SaveStateStore

@Composable
private fun DashboardInstallDialog(install: DashboardInstall?, onDismiss: () -> Unit, onStart: () -> Unit) {
    // Nothing is shown while there is no install in progress.
    if (install == null) return
    // Back and outside taps do nothing until the install has finished, so the probe and import
    // cannot be dismissed halfway through.
    AlertDialog(
        onDismissRequest = { if (install.finished) onDismiss() },
        title = { Text(stringResource(R.string.nx_pick_missing_title)) },
        text = {
            Text(
                when {
                    // Order matters: an error wins even over a finished install, and a progress
                    // message hides the needed count until the message is empty.
                    install.error != null -> install.error
                    install.finished -> stringResource(R.string.dashboard_nca_imported, install.imported)
                    install.message.isNotEmpty() -> install.message
                    install.count != null -> stringResource(R.string.dashboard_nca_needed, install.count)
                    else -> stringResource(R.string.dashboard_nca_probe)
                },
            )
        },
        confirmButton = {
            if (install.finished && install.error == null) {
                // The dialog is dismissed before the game starts, so it does not linger over the
                // launch.
                TextButton(onClick = { onDismiss(); onStart() }) { Text(stringResource(R.string.dashboard_start)) }
            } else if (install.finished) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_done)) }
            }
        },
        dismissButton = {
            if (install.finished && install.error == null) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.trainer_cancel)) }
            }
        },
    )
}

private fun LazyGridScope.gameListGridContent(
    mode: LibraryViewMode,
    games: List<Game>,
    features: Map<Game, GameFeatures>,
    info: Map<Game, GameInfo>,
    shape: androidx.compose.foundation.shape.RoundedCornerShape,
    colors: ColorScheme,
    haptics: HapticFeedback,
    onLaunch: (Game) -> Unit,
    menuFor: MutableState<Game?>,
    icons: Map<Game, Bitmap>,
    iconShape: androidx.compose.foundation.shape.RoundedCornerShape,
    context: android.content.Context,
    onGameSettings: (Game, GameSettings) -> Unit,
    onTrainers: (Game, Any?) -> Unit,
    onMods: (Game, Any?) -> Unit,
    onConvert: (Game) -> Unit,
    statesFor: MutableState<Pair<Game, SaveStateStore>?>,
) {
    // In stats mode the summary header spans every column of the row above the games.
    if (mode == LibraryViewMode.STATS) item(span = { GridItemSpan(maxLineSpan) }) { LibraryStatsHeader(games, features) }
    // Keys come from the game URI and must be unique in the grid; two games with the same URI
    // string would break it.
    items(games, key = { it.uri.toString() }) { game ->
        GameListItem(
            game = game,
            games = games,
            info = info,
            shape = shape,
            colors = colors,
            haptics = haptics,
            onPlay = { onLaunch(game) },
            menuFor = menuFor,
            features = features,
            mode = mode,
            icons = icons,
            iconShape = iconShape,
            context = context,
            onLaunch = onLaunch,
            onSettings = onGameSettings,
            onTrainers = onTrainers,
            onMods = onMods,
            onConvert = onConvert,
            statesFor = statesFor,
        )
    }
}

// Slot picker for the game whose save states were requested from the menu.
@Composable
private fun GameStatesSheet(
    statesFor: MutableState<Pair<Game, SaveStateStore>?>,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
) {
    // A null pair renders nothing; the sheet shows only while a game and its store are set.
    val (game, store) = statesFor.value ?: return
    // The sheet state is cleared before the load callback runs, so the picker closes whatever that
    // callback does.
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
private fun GameListItem(
    game: Game,
    games: List<Game>,
    info: Map<Game, GameInfo>,
    shape: androidx.compose.foundation.shape.RoundedCornerShape,
    colors: ColorScheme,
    haptics: HapticFeedback,
    onPlay: () -> Unit,
    menuFor: MutableState<Game?>,
    features: Map<Game, GameFeatures>,
    mode: LibraryViewMode,
    icons: Map<Game, Bitmap>,
    iconShape: androidx.compose.foundation.shape.RoundedCornerShape,
    context: android.content.Context,
    onLaunch: (Game) -> Unit,
    onSettings: (Game, GameSettings) -> Unit,
    onTrainers: (Game, Any?) -> Unit,
    onMods: (Game, Any?) -> Unit,
    onConvert: (Game) -> Unit,
    statesFor: MutableState<Pair<Game, SaveStateStore>?>,
) {
    Surface(
        shape = shape,
        color = colors.surfaceContainer,
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onPlay,
                onLongClick = { haptics.performHapticFeedback(HapticFeedbackType.LongPress); menuFor.value = game },
            ),
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GameIcon(game, icons[game], iconShape, context, modifier = Modifier.padding(end = 12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    GameTitle(game)
                    // The subtitle is left out in stats mode, where the stats line takes that
                    // space.
                    if (mode != LibraryViewMode.STATS) game.sub()?.let { GameTitle(it, style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant) }
                }
            }
            if (mode == LibraryViewMode.STATS) GameStatsLine(games, info, features, game)
            // Identity comparison opens only the menu of the item whose long press stored this
            // exact Game instance, so an equal but distinct object elsewhere in the list stays
            // closed.
            DropdownMenu(expanded = menuFor.value === game, onDismissRequest = { menuFor.value = null }) {
                GameMenuItems(
                    game = game,
                    features = features,
                    onDismiss = { menuFor.value = null },
                    onLaunch = onLaunch,
                    onSettings = onSettings,
                    onTrainers = onTrainers,
                    onMods = onMods,
                    onConvert = onConvert,
                    statesFor = statesFor,
                )
            }
        }
    }
}

@Composable
private fun ConversionDialog(
    vm: LibraryViewModel,
    conversion: Conversion?,
) {
    // No conversion means no dialog.
    val c = conversion ?: return
    when {
        // Neither output nor error means the conversion is still running; the dialog cannot be
        // dismissed, so the only exit is cancelling.
        c.output == null && c.error == null -> AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.library_convert_title)) },
            text = { Text(stringResource(R.string.library_convert_running, c.pct)) },
            confirmButton = {
                TextButton(onClick = vm::cancelConversion) { Icon(Icons.Rounded.Stop, null); Text(stringResource(R.string.library_convert_cancel)) }
            },
        )
        // If output and error are both set, the success dialog wins and the error is never shown.
        c.output != null -> AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.library_convert_title)) },
            text = {
                val s = if (c.originalMoved)
                    stringResource(R.string.library_convert_done, c.output, "Original ISOs")
                else
                    stringResource(R.string.library_convert_done_kept, c.output)
                Text(s)
            },
            confirmButton = {
                TextButton(onClick = vm::dismissConversion) { Text(stringResource(R.string.settings_done)) }
            },
        )
        else -> AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.library_convert_title)) },
            text = { Text(c.error ?: "") },
            confirmButton = {
                TextButton(onClick = vm::dismissConversion) { Text(stringResource(R.string.settings_done)) }
            },
        )
    }
}

@Composable
private fun SearchDecoration(
    visualTransformation: VisualTransformation,
    innerTextField: @Composable () -> Unit,
    label: @Composable (() -> Unit)?,
    value: String,
    onValueChange: (String) -> Unit,
    colors: TextFieldColors,
    interaction: MutableInteractionSource,
    shape: Shape,
) {
    // Enabled and error flags are fixed here and in the container, so the field always draws in
    // its normal enabled style.
    OutlinedTextFieldDefaults.DecorationBox(
        value = value,
        visualTransformation = visualTransformation,
        innerTextField = innerTextField,
        label = label,
        singleLine = true,
        enabled = true,
        isError = false,
        interactionSource = interaction,
        colors = colors,
        trailingIcon = {
            if (value.isNotEmpty()) IconButton(onClick = { onValueChange("") }) { Icon(Icons.Rounded.Close, null) }
        },
        container = {
            OutlinedTextFieldDefaults.Container(
                enabled = true,
                isError = false,
                interactionSource = interaction,
                shape = shape,
            )
        },
    )
}

@Composable
fun LoadingDialog(read: Int, toRead: Int) {
    // Back press and outside taps are both disabled, and there is no button, so the dialog stays
    // until the caller stops composing it.
    AlertDialog(
        onDismissRequest = {},
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
        title = { Text(stringResource(R.string.library_loading)) },
        text = {
            Column {
                // A positive total is required before dividing; with zero or less the bar is
                // indeterminate and no count is shown.
                if (toRead > 0) {
                    // Fraction of entries read, for example 3 of 12 gives 0.25.
                    LinearProgressIndicator(
                        progress = { read.toFloat() / toRead },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        stringResource(R.string.library_loading_progress, read, toRead),
                        modifier = Modifier.padding(top = 8.dp),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {},
    )
}
