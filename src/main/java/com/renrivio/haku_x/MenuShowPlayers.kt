/*
 * Lets a menu callback open the activity's players screen.
 */
package com.renrivio.haku_x

internal class MenuShowPlayers(
    private val activity: NativeCoreActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showPlayers()
    }
}
