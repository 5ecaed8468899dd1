package com.renrivio.haku_x.advanced

/** A startup workaround's setting: chosen per title by the rules, or forced on or off. */
enum class CompatibilityMode(val label: String) {
    /**
     * AUTO leaves the choice to the per-title rules; ON and OFF override them.
     */
    AUTO("Auto"),
    ON("On"),
    OFF("Off"),
}
