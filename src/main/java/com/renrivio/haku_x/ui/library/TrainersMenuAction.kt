/*
 * Resets menuFor to null, then calls onTrainers with the captured game and disc, in the same order
 * as the mods and settings actions.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game

private class TrainersMenuAction(
    private val onTrainers: (Game, DiscInfo) -> Unit,
    private val game: Game,
    private val disc: DiscInfo,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        onTrainers(game, disc)
    }
}
