package com.renrivio.haku_x.advanced

data class HudFrame(
    val fps: Float,
    val averageMs: Float,
    val lastMs: Float,
) {
    companion object {
        /** Native values are untrusted until finite, non-negative, and at least one is positive. */
        fun fromNative(values: FloatArray?): HudFrame? {
            if (values == null || values.size < 3) return null
            val metrics = values.take(3)
            // An all-zero frame is treated as no data rather than a real reading.
            if (!metrics.all { it.isFinite() && it >= 0f } || metrics.all { it == 0f }) return null
            return HudFrame(values[0], values[1], values[2])
        }
    }
}
