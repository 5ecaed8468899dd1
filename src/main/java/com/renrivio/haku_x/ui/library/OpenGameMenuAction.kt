package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.Game

/**
 * Opens the menu by storing this game's uri as the open menu key.
 */
private class OpenGameMenuAction(
    private val game: Game,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = game.uri
    }
}
