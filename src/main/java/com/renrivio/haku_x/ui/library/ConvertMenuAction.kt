/*
 * Clears menuFor, then passes the captured game to onConvert, so the menu state is reset before
 * the callback runs.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.Game

private class ConvertMenuAction(
    private val onConvert: (Game) -> Unit,
    private val game: Game,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        onConvert(game)
    }
}
