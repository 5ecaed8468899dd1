/*
 * Paces overlay redraws against the busy time from busyMs and reports draws of an attached view
 * that happen while it is busy.
 */
package com.renrivio.haku_x

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

class OverlayPacer(
    private val busyMs: () -> Int,
    private val onDrawnWhileBusy: () -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var drawnAt = 0L
    private val check = Runnable {
        val busy = busyMs()
        // Calls onDrawnWhileBusy when the last draw is within busy + 8 ms before now; e.g. busy 30, drawnAt
        // 1000, run at 1032 gives 1002 <= 1008.
        if (busy > 0 && SystemClock.uptimeMillis() - busy <= drawnAt + SLACK_MS) onDrawnWhileBusy()
        drawnAt = 0L
    }

    /**
     * Drawing is allowed when busyMs is under 40 or 200 ms have passed since the start; with busy
     * 50 and start 1000, it refuses at 1100 and allows at 1200.
     */
    fun mayDraw(since: Long): Boolean =
        busyMs() < 40 || SystemClock.uptimeMillis() - since >= 200L

    fun attach(view: View) {
        view.viewTreeObserver.addOnDrawListener {
            if (busyMs() <= 0) return@addOnDrawListener
            drawnAt = SystemClock.uptimeMillis()
            // Each draw while busy pushes the check back to 32 ms later, so a burst of draws leads
            // to a single check.
            handler.removeCallbacks(check)
            handler.postDelayed(check, SLACK_MS + 24L)
        }
    }

    private companion object {
        const val SLACK_MS = 8L
    }
}
