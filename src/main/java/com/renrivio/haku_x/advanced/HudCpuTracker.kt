package com.renrivio.haku_x.advanced

/** Process CPU usage, as a percentage spread over all cores, between two consecutive samples. */
class HudCpuTracker {
    private var previous: Pair<Long, Long>? = null

    fun sample(epochMillis: Long, processCpuMillis: Long, processors: Int): Float? {
        val old = previous
        previous = epochMillis to processCpuMillis
        // Gaps outside 1 to 4000 ms, or a CPU counter going backwards, give no reading but still
        // rebase the sample.
        if (old == null || epochMillis - old.first !in 1L..4_000L ||
            processCpuMillis < old.second || processors < 1
        ) return null
        // For example, 2000 ms of CPU over 1000 ms on 4 cores gives 50%.
        return ((processCpuMillis - old.second) * 100f /
            (epochMillis - old.first) / processors).coerceIn(0f, 100f)
    }
}
