package com.renrivio.haku_x

/**
 * Forwards a tools frame capture request; the callback receives a nullable String.
 */
internal class ToolsCaptureFrame(
    private val activity: NativeCoreActivity,
) : Function1<(String?) -> Unit, Unit> {
    override fun invoke(callback: (String?) -> Unit) {
        activity.captureFrame(callback)
    }
}
