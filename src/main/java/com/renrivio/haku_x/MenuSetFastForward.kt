/*
 * Lets a menu callback turn fast-forward on or off through the activity.
 */
package com.renrivio.haku_x

internal class MenuSetFastForward(
    private val activity: NativeCoreActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        activity.setFastForward(enabled)
    }
}
