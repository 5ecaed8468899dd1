/*
 * Clears menuFor, then calls onGameSettings with the captured game and disc, so the menu state is
 * reset before the settings callback runs.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game

private class GameSettingsMenuAction(
    private val onGameSettings: (Game, DiscInfo) -> Unit,
    private val game: Game,
    private val disc: DiscInfo,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        onGameSettings(game, disc)
    }
}
