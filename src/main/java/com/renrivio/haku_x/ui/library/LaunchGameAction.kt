/*
 * Each invocation calls onLaunch with the game captured at construction.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

private class LaunchGameAction(
    private val onLaunch: (Game) -> Unit,
    private val game: Game
) : () -> Unit {
    override fun invoke() {
        onLaunch(game)
    }
}
