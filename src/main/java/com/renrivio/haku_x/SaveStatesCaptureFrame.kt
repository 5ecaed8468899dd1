package com.renrivio.haku_x

/**
 * Forwards a frame capture request; the callback receives a nullable String.
 */
internal class SaveStatesCaptureFrame(
    private val activity: NativeCoreActivity,
) : Function1<(String?) -> Unit, Unit> {
    override fun invoke(callback: (String?) -> Unit) {
        activity.captureFrame(callback)
    }
}
