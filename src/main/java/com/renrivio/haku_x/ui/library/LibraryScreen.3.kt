package com.renrivio.haku_x.ui.library

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.LibraryViewMode
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.thumbnailShape

/** Progress dialog for a dashboard install; dismissible once the install has finished. */
@Composable
fun DashboardInstallDialog(install: DashboardInstall, onStart: () -> Unit, onDismiss: () -> Unit) {
    // The copy buttons use the application context taken from this, not the activity context.
    val context = LocalContext.current
    // Not dismissible by back or scrim until the install has finished.
    AlertDialog(
        onDismissRequest = { if (install.finished) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = install.finished, dismissOnClickOutside = install.finished),
        title = { Text(install.title) },
        text = {
            val clip = context.applicationContext
            Column(modifier = Modifier.fillMaxWidth()) {
                // The bar is drawn only while running; the prompt and finished states show just
                // the message.
                if (install.running) {
                    // Progress is clamped, so a stray value such as 1.3 draws a full bar and a
                    // negative one an empty bar.
                    LinearProgressIndicator(progress = { install.fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                }
                Text(install.message, style = MaterialTheme.typography.bodySmall)
                // File and log paths are shown only on failure, each with a copy button.
                val imageUri = if (install.finished && !install.success) install.imageUri else null
                // While running, or after a successful install, both paths are null and the whole
                // failure block below is skipped.
                val logPath = if (install.finished && !install.success) install.logPath else null
                // The spacer is added only when at least one path will be shown.
                if (imageUri != null || logPath != null) {
                    Spacer(Modifier.height(8.dp))
                    if (imageUri != null) {
                        Text("File: $imageUri", style = SMALL_PRINT, modifier = Modifier.fillMaxWidth())
                        TextButton(onClick = { copyLabeledText(clip, "installer image", imageUri) }) { Text("Copy file path") }
                    }
                    if (logPath != null) {
                        Text("Log: $logPath", style = SMALL_PRINT, modifier = Modifier.fillMaxWidth())
                        TextButton(onClick = { copyLabeledText(clip, "installer log", logPath) }) { Text("Copy log path") }
                    }
                }
            }
        },
        // No button while the install is still running.
        confirmButton = {
            when {
                // Confirm on the optional-update prompt only.
                install.awaitingConfirm -> TextButton(onClick = onStart) { Text("Install update") }
                // The update prompt is checked first, so if an install is both awaiting
                // confirmation and finished, "Install update" is shown rather than "OK".
                install.finished -> TextButton(onClick = onDismiss) { Text("OK") }
                else -> {}
            }
        },
        // Offered only while the user can still decline the update.
        dismissButton = {
            if (install.awaitingConfirm) TextButton(onClick = onDismiss) { Text("Later") }
        },
    )
}

/** Small print used for secondary labels. */
@JvmField
val SMALL_PRINT = TextStyle(fontFamily = FontFamily.Monospace)

/**
 * The library itself: a grid of games laid out according to [mode].
 *
 * Long-press opens a per-game menu.
 */
@Composable
fun GameList(
    games: List<Game>,
    info: Map<Game, LoadedGame?>,
    icons: Map<Game, ImageBitmap>,
    features: Map<Game, GameFeatures>,
    mode: LibraryViewMode,
    onLaunch: (Game) -> Unit,
    onGameSettings: (Game, LoadedGame?) -> Unit,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, LoadedGame?) -> Unit,
    onTrainers: (Game, LoadedGame?) -> Unit,
    onConvert: (Game) -> Unit,
) {
    // Long-press menu state: only one game's menu is open at a time.
    var menuGame by remember { mutableStateOf<Game?>(null) }
    // Which game's load-state slot list is showing, together with its resolved store.
    var statesFor by remember { mutableStateOf<Pair<Game, com.renrivio.haku_x.data.SaveStateStore>?>(null) }
    // Read once here and passed down to every item.
    val context = LocalContext.current
    // Haptic feedback for game presses.
    val haptics = LocalHapticFeedback.current
    // Landscape gives the default layout two columns.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Shape and palette shared by all rows; the corner shape is remembered across recompositions.
    val colors = MaterialTheme.colorScheme
    val shape = remember { RoundedCornerShape(12.dp) }
    val listGameNameStyle = MaterialTheme.typography.titleMedium.copy(color = colors.onSurface)
    val listStateLabelStyle = SMALL_PRINT.copy(color = colors.onSurfaceVariant, fontFamily = FontFamily.Monospace)
    // One shared thumbnail shape is handed to every item.
    val iconShape = thumbnailShape

    // Columns per mode: adaptive cells for icons, a single column for list and stats,
    // otherwise one column in portrait and two in landscape.
    val cells = when (mode) {
        // As many columns as fit at 112dp or wider. At 360dp screen width, 32dp of side padding
        // leaves 328dp, which gives two columns, since three plus 16dp of spacing would need
        // 352dp.
        LibraryViewMode.ICONS -> GridCells.Adaptive(112.dp)
        // List and stats stay single-column even in landscape.
        LibraryViewMode.LIST, LibraryViewMode.STATS -> GridCells.Fixed(1)
        else -> GridCells.Fixed(if (isLandscape) 2 else 1)
    }

    LazyVerticalGrid(
        columns = cells,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys tie each cell's state to its game id rather than its position, so reordering keeps
        // state with the right game; two games with the same id would make the grid throw.
        items(games, key = { it.id }) { game ->
            ListGameItem(
                game = game, mode = mode, gameFeatures = features[game], loadedGame = info[game],
                shape = shape, colors = colors, haptics = haptics,
                onLaunch = { onLaunch(game) },
                menuOpen = menuGame == game,
                onLongPress = { menuGame = game },
                onDismissMenu = { menuGame = null },
                icon = icons[game], iconShape = iconShape, context = context,
                onOpenSettings = { onGameSettings(game, info[game]) },
                onOpenTrainers = { onTrainers(game, info[game]) },
                onOpenMods = { onMods(game, info[game]) },
                onRequestConvert = { onConvert(game) },
                onLoadStates = { store -> statesFor = game to store },
            )
        }
    }

    // Save-state slot list for the game picked from its menu; picking a slot loads it and closes the list.
    statesFor?.let { (game, store) ->
        LoadStatesDialog(
            gameTitle = game.title,
            store = store,
            onLoadSlot = { slot -> onLoadState(game, store, slot); statesFor = null },
            onDismiss = { statesFor = null },
        )
    }

}
