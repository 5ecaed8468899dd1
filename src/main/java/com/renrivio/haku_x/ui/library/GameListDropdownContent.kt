/*
 * Renders the game card's overflow menu items into a dropdown column, in a fixed order, showing
 * each optional item only when its condition on hasStates or disc holds. Every click first sets
 * menuShown to false, closing the menu, and then hands off. Settings, Cheats, Patches and Convert
 * call the supplied callbacks with the same game and disc. States calls nothing and instead sets
 * the shared statesShown flag.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SdStorage
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.rememberFocusOnShow

/**
 * Overflow dropdown for a single game card: Game Settings, then (when saved
 * states exist) States, for a recognised disc Cheats and Patches, and for a
 * full dump Convert to .pbp.
 */
internal class GameListDropdownContent(
    private val onGameSettings: (Game, DiscInfo?) -> Unit,
    private val game: Game,
    private val disc: DiscInfo?,
    private val hasStates: Boolean,
    private val store: SaveStateStore,
    private val onTrainers: (Game, DiscInfo?) -> Unit,
    private val onMods: (Game, DiscInfo?) -> Unit,
    private val onConvert: (Game) -> Unit,
    private val menuShown: MutableState<Boolean>,
    private val statesShown: MutableState<Boolean>,
) {

    /**
     * Runs as the dropdown's content lambda and writes only to the caller-owned menuShown and
     * statesShown states.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only this first item gets the requester from rememberFocusOnShow. Each onClick lambda is
        // remembered, so it is rebuilt only when its keys change; the MutableStates are read when
        // clicked, so they need not be keys.
        DropdownMenuItem(
            modifier = Modifier.focusRequester(rememberFocusOnShow()),
            text = { Text("Game Settings") },
            onClick = remember(onGameSettings, game, disc) {
                { menuShown.value = false; onGameSettings(game, disc) }
            },
            leadingIcon = { Icon(imageVector = Icons.Default.Settings, contentDescription = null) },
        )
        if (hasStates) {
            // Invokes no callback; it only swaps menuShown for statesShown, so whatever reads
            // statesShown controls what appears next.
            DropdownMenuItem(
                text = { Text("States…") },
                onClick = remember(game, store) {
                    { menuShown.value = false; statesShown.value = true }
                },
                leadingIcon = { Icon(imageVector = Icons.Default.Save, contentDescription = null) },
            )
        }
        // A null disc hides both Cheats and Patches; otherwise the same non-null disc is passed to
        // both callbacks.
        if (disc != null) {
            DropdownMenuItem(
                text = { Text("Cheats") },
                onClick = remember(onTrainers, game, disc) {
                    { menuShown.value = false; onTrainers(game, disc) }
                },
                leadingIcon = { Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text("Patches…") },
                onClick = remember(onMods, game, disc) {
                    { menuShown.value = false; onMods(game, disc) }
                },
                leadingIcon = { Icon(imageVector = Icons.Default.Tune, contentDescription = null) },
            )
        }
        // The safe call yields null for a null disc, and null is not true, so the item appears
        // only when isFullDump is true.
        if (disc?.isFullDump == true) {
            DropdownMenuItem(
                text = { Text("Convert to .pbp") },
                onClick = remember(onConvert, game) {
                    { menuShown.value = false; onConvert(game) }
                },
                leadingIcon = { Icon(imageVector = Icons.Default.SdStorage, contentDescription = null) },
            )
        }
    }
}
