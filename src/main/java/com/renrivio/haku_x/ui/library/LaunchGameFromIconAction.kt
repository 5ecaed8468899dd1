/*
 * Each invocation passes the captured game to onLaunch, the same as LaunchGameAction.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

private class LaunchGameFromIconAction(
    private val onLaunch: (Game) -> Unit,
    private val game: Game
) : () -> Unit {
    override fun invoke() {
        onLaunch(game)
    }
}
