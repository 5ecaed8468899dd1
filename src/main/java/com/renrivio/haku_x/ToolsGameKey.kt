/*
 * Gives the tools screen the activity's game key string.
 */
package com.renrivio.haku_x

internal class ToolsGameKey(
    private val activity: NativeCoreActivity,
) : Function0<String> {
    override fun invoke(): String {
        return activity.gameKey()
    }
}
