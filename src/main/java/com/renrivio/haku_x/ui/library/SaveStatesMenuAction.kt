/*
 * Clears menuFor, then stores the game and its save-state store as one pair in statesFor,
 * replacing any pair already held there.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.SaveStateStore

private class SaveStatesMenuAction(
    private val game: Game,
    private val store: SaveStateStore,
    private val menuFor: MutableState<String?>,
    private val statesFor: MutableState<Pair<Game, SaveStateStore>?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        statesFor.value = game to store
    }
}
