/*
 * Lets a menu callback open the activity's cheats screen.
 */
package com.renrivio.haku_x

internal class MenuShowCheats(
    private val activity: NativeCoreActivity,
) : Function0<Unit> {
    override fun invoke() {
        activity.showCheats()
    }
}
