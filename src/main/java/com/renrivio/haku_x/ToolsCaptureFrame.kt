package com.renrivio.haku_x

import android.graphics.Bitmap

/**
 * Forwards a tools frame capture request; the callback receives the frame as a nullable Bitmap.
 */
internal class ToolsCaptureFrame(
    private val activity: NativeCoreActivity,
) : Function1<(Bitmap?) -> Unit, Unit> {
    override fun invoke(callback: (Bitmap?) -> Unit) {
        activity.captureFrame(callback)
    }
}
