/*
 * Draws one game cell of the library grid: a bordered card that can take focus and shows the
 * game's content and title image, with a per-game action menu below it. The caller's menuFor state
 * links the pieces. A long press, the Menu key, or the menu callback passed to LibraryGameContent
 * sets it to the game's URI. Every menu item and every dismissal sets it back to null. Each cell
 * whose game has that URI shows the menu. Launching goes through onLaunch, while the Save states
 * item reports its choice by writing statesFor.
 */
package com.renrivio.haku_x.ui.library

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Gamepad
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameFeatures
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.LibraryViewMode
import com.renrivio.haku_x.data.SaveStateStore

/**
 * Holds the lookup maps keyed by game URI, the theme values and the action callbacks, so one
 * instance can be called for each grid index. The caller owns menuFor and statesFor, and this
 * class writes to both.
 */
internal class GameListItemContent(
    private val items: List<Game>,
    private val infoByUri: Map<Uri, DiscInfo>,
    private val shape: RoundedCornerShape,
    private val colors: ColorScheme,
    private val haptics: HapticFeedback,
    private val onLaunch: (Game) -> Unit,
    private val menuFor: MutableState<Uri?>,
    private val featuresByUri: Map<Uri, GameFeatures>,
    private val mode: LibraryViewMode,
    private val iconsByUri: Map<Uri, ImageBitmap>,
    private val iconShape: RoundedCornerShape,
    private val context: Context,
    private val onGameSettings: (Game, DiscInfo?) -> Unit,
    private val onTrainers: (Game, DiscInfo) -> Unit,
    private val onMods: (Game, DiscInfo) -> Unit,
    private val onConvert: (Game) -> Unit,
    private val statesFor: MutableState<Pair<Game, SaveStateStore>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie inside items, because an index outside it throws here.
        val game = items[index]
        // Info can be null when the disc has no entry. Null info hides Trainers and Mods, leaves
        // out Convert, and makes the game key fall back to 0L.
        val info = infoByUri[game.uri]
        // Kept separately for each cell and set by onFocusChanged. A focused card gets a 2.dp
        // primary border, and an unfocused one gets a 1.dp outlineVariant border.
        var isFocused by remember { mutableStateOf(false) }
        Box {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(colors.surface)
                    .border(
                        width = if (isFocused) 2.dp else 1.dp,
                        color = if (isFocused) colors.primary else colors.outlineVariant,
                        shape = shape,
                    )
                    .onFocusChanged { isFocused = it.isFocused }
                    .onKeyEvent { event ->
                        // The menu key opens this game's context menu
                        if (event.type == KeyEventType.KeyUp && event.key == Key.Menu) {
                            // The menu is opened on key-up, so a key-down of Menu is not consumed
                            // here.
                            menuFor.value = game.uri
                            // Returning true consumes the event so it goes no further.
                            true
                        } else {
                            // Any other key, or the key-down of Menu, is not handled here and
                            // stays free for other handlers.
                            false
                        }
                    }
                    .combinedClickable(
                        onLongClick = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            menuFor.value = game.uri
                        },
                        onClick = { onLaunch(game) },
                    )
                    .padding(8.dp),
            ) {
                // A game with no features entry gets a default GameFeatures, so LibraryGameContent
                // always receives a value.
                val rowFeatures = featuresByUri[game.uri]
                    ?: com.renrivio.haku_x.data.GameFeatures()
                // The arguments are positional. They are the art slot, which draws into the
                // modifier it is given, then the launch callback, then the open-menu callback.
                LibraryGameContent(
                    game,
                    info,
                    rowFeatures,
                    mode,
                    { modifier ->
                        val artSource = iconsByUri[game.uri]
                        // The disc's title image, when it has one.
                        if (artSource != null) {
                            // The image is cropped to a square and clipped to iconShape.
                            Image(
                                bitmap = artSource,
                                contentDescription = null,
                                modifier = modifier.aspectRatio(1f).clip(iconShape),
                            )
                        } else {
                            // The placeholder uses the same square and iconShape, so cells with
                            // and without art line up.
                            Box(
                                modifier = modifier
                                    .aspectRatio(1f)
                                    .clip(iconShape)
                                    .background(colors.surfaceVariant),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Outlined.Gamepad, null, Modifier.size(28.dp), tint = colors.onSurfaceVariant) }
                        }
                    },
                    { onLaunch(game) },
                    { menuFor.value = game.uri },
                )
            }

            // DropdownMenu is always passed expanded = true, because this condition alone decides
            // whether the menu is composed.
            if (menuFor.value == game.uri) {
                // Missing info gives 0L for both the title ID and the version, so the key then
                // depends only on relativePath. It is recomputed when the URI or the info changes.
                val gameKey = remember(game.uri, info) { GameOverrides.gameKey(info?.titleId ?: 0L, info?.version ?: 0L, game.relativePath) }
                // A new store is built only when gameKey changes.
                val store = remember(gameKey) { SaveStateStore(context, gameKey, game.uri.toString()) }
                // The saved states are read once for each store rather than on every
                // recomposition.
                val hasSavedState = remember(store) { store.saved().isNotEmpty() }
                // Dismissing clears menuFor, which takes the menu out of composition.
                DropdownMenu(expanded = true, onDismissRequest = { menuFor.value = null }) {
                    // Each item clears menuFor before it acts, so the menu closes whatever the
                    // callback does next.
                    DropdownMenuItem(text = { Text("Game settings", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface) }, onClick = { menuFor.value = null; onGameSettings(game, info) }, leadingIcon = { Icon(Icons.Outlined.Settings, null) })
                    // Trainers and mods are keyed by the disc's title, so they need its info.
                    if (info != null) {
                        DropdownMenuItem(text = { Text("Trainers", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface) }, onClick = { menuFor.value = null; onTrainers(game, info) }, leadingIcon = { Icon(Icons.Outlined.Bolt, null) })
                        DropdownMenuItem(text = { Text("Mods", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface) }, onClick = { menuFor.value = null; onMods(game, info) }, leadingIcon = { Icon(Icons.Outlined.Extension, null) })
                    }
                    // This item is disabled when there are no saved states. When chosen, it hands
                    // the game and its store to the caller through statesFor.
                    DropdownMenuItem(text = { Text("Save states", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface) }, onClick = { menuFor.value = null; statesFor.value = game to store }, leadingIcon = { Icon(Icons.Outlined.SaveAlt, null) }, enabled = hasSavedState)
                    // Only a full dump has a game partition to cut out.
                    if (info?.isFullDump == true) DropdownMenuItem(
                        text = { Text(stringResource(R.string.library_menu_convert), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface) },
                        onClick = { menuFor.value = null; onConvert(game) },
                        leadingIcon = { Icon(Icons.Outlined.Bolt, null) },
                    )
                }
            }
        }
    }
}
