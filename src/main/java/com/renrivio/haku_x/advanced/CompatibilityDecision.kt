/*
 * Carries one pool verdict from CompatibilityProfiles.resolvePool and derives its display text.
 */
package com.renrivio.haku_x.advanced

data class CompatibilityDecision(
    val enabled: Boolean,
    val mode: CompatibilityMode,
    val reason: String,
    val ruleId: String?,
) {
    val summary: String get() = "${mode.label} → ${if (enabled) "On" else "Off"} · $reason"

    /**
     * Enabled selects pool=high; otherwise pool=default.
     */
    val argument: String get() = if (enabled) "pool=high" else "pool=default"
}
