/*
 * Exposes OverlayPacer.mayDraw as a function from a start time to a yes-or-no answer.
 */
package com.renrivio.haku_x

internal class OnScreenControllerMayDraw(
    private val pacer: OverlayPacer,
) : Function1<Long, Boolean> {
    override fun invoke(since: Long): Boolean {
        return pacer.mayDraw(since)
    }
}
