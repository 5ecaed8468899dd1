/*
 * Lets a menu callback exit the game through the activity.
 */
package com.renrivio.haku_x

internal class MenuExitGame(
    private val activity: NativeCoreActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.exitGame()
    }
}
