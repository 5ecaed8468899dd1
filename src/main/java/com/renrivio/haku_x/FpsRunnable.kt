/*
 * Refreshes the performance HUD and the hitch text on a repeating fpsHandler loop, and holds off
 * while the overlay pacer reports busy. Host stats come back from a worker into activity.hudHost
 * on the UI thread, and every later tick reads them from there.
 */
package com.renrivio.haku_x

import android.os.SystemClock
import androidx.core.view.isVisible
import com.renrivio.haku_x.advanced.HudFrame
import com.renrivio.haku_x.advanced.HudHost
import com.renrivio.haku_x.advanced.HudRenderStatus
import com.renrivio.haku_x.advanced.ShaderStore

internal class FpsRunnable(
    private val activity: NativeCoreActivity,
) : Runnable {
    override fun run() {
        // Zero means no wait is pending, so the first blocked attempt stamps the time and later
        // retries measure from that stamp.
        if (activity.linesWantedSince == 0L)
            activity.linesWantedSince = SystemClock.uptimeMillis()
        // A refusal retries in 50 ms and keeps the stamp, so the pacer's 200 ms limit always lets
        // a draw through in the end.
        if (!activity.overlayPacer.mayDraw(activity.linesWantedSince)) {
            activity.fpsHandler.postDelayed(this, 50);  return
        }
        activity.linesWantedSince = 0
        val stats = NativeCoreActivity.nativeGetFrameStats()
        if (activity.fpsOn) {
            val now = SystemClock.elapsedRealtime()
            // Host stats are sampled off the UI thread, at most once a second.
            val live = !activity.activityPaused && !activity.manualPaused &&
                activity.menuDialogs == 0
            if (live && activity.performanceHudLevel >= 2 && !activity.hudSamplePending &&
                now - activity.hudSampleAt >= 1000
            ) {
                activity.hudSampleAt = now; activity.hudSamplePending = true
                activity.hudWorker.execute {
                    // A sample that throws becomes an empty HudHost, so the UI post still runs.
                    val sampled = runCatching { activity.hudSampler.sample() }
                        .getOrDefault(HudHost())
                    activity.runOnUiThread {
                        activity.hudSamplePending = false
                        // Pending is cleared even after destroy; only the result is dropped.
                        if (!activity.isDestroyed) activity.hudHost = sampled
                    }
                }
            }
            activity.fpsView?.update(
                HudFrame.fromNative(stats),
                activity.hudHost,
                now,
                live,
                HudRenderStatus.line(
                    NativeCoreActivity.nativeShaderStatus(),
                    ShaderStore.stackWarning != null,
                ),
            )
        }
        activity.hitchView?.let { view ->
            if (activity.hitchesOn) {
                val text = NativeCoreActivity.nativeGetHleHitches()
                if (text.isNotEmpty()) { view.text = text; view.isVisible = true } else view.isVisible = false
            }
        }
        // HUD level 3 and above refreshes every 250 ms, and lower levels every 500 ms.
        activity.fpsHandler.postDelayed(
            this,
            if (activity.performanceHudLevel >= 3) 250L else 500L,
        )
    }
}
