package com.renrivio.haku_x.ui.library

import android.content.res.Configuration
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameFeatures
import com.renrivio.haku_x.data.LibraryViewMode
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.thumbnailShape

/**
 * The library itself: a grid of games laid out according to [mode].
 *
 * Long-press opens a per-game menu.
 */
@Composable
fun GameList(
    games: List<Game>,
    info: Map<Uri, DiscInfo>,
    icons: Map<Uri, ImageBitmap>,
    features: Map<Uri, GameFeatures>,
    mode: LibraryViewMode,
    onLaunch: (Game) -> Unit,
    onGameSettings: (Game, DiscInfo?) -> Unit,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, DiscInfo) -> Unit,
    onTrainers: (Game, DiscInfo) -> Unit,
    onConvert: (Game) -> Unit,
) {
    // Long-press menu state: only one game's menu is open at a time.
    val menuFor = remember { mutableStateOf<Uri?>(null) }
    // Which game's load-state slot list is showing, together with its resolved store.
    val statesFor = remember { mutableStateOf<Pair<Game, SaveStateStore>?>(null) }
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
        // Keys tie each cell's state to its game's uri rather than its position, so reordering keeps
        // state with the right game; two games with the same uri would make the grid throw.
        items(games.size, key = { games[it].uri.toString() }) { index ->
            GameListItemContent(
                games, info, shape, colors, haptics, onLaunch, menuFor, features, mode, icons, thumbnailShape, context,
                onGameSettings, onTrainers, onMods, onConvert, statesFor,
            )(this, index)
        }
    }

    // Save-state slot list for the game picked from its menu; picking a slot loads it and closes the list.
    GameStatesSheet(statesFor, onLoadState)
}
