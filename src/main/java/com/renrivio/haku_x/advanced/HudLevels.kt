/*
 * Resolves the HUD level: 0 when disabled, a saved 1–4 is kept, anything else (null, 0, 5) becomes
 * 1.
 */
package com.renrivio.haku_x.advanced

object HudLevels {
    val labels = arrayOf("0 · Off", "1 · FPS only", "2 · Compact bar", "3 · Detailed panel", "4 · Full panel + frame-time graph")

    fun resolve(saved: Int?, enabled: Boolean): Int {
        return if (!enabled) 0 else if (saved in 1..4) saved!! else 1
    }
}
