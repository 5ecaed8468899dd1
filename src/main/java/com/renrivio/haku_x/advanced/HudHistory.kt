/*
 * Keeps a rolling series of positive frame times in strictly increasing time order.
 */
package com.renrivio.haku_x.advanced

class HudHistory {
    data class Point(val time: Long, val ms: Float)

    private val points = ArrayDeque<Point>()

    fun add(time: Long, ms: Float) {
        if (!ms.isFinite() || ms <= 0f || (points.lastOrNull()?.time ?: Long.MIN_VALUE) >= time) return
        points.addLast(Point(time, ms))
        /**
         * Caps the series at 160 points and drops any point more than 30,000 ms older than the
         * newest.
         */
        while (points.size > 160 || points.first().time < time - 30_000) points.removeFirst()
    }

    fun snapshot(): List<Point> = points.toList()
}
