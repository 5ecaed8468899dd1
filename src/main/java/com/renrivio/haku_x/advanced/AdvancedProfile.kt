/*
 * Holds per-title advanced settings, turns them into "advanced=" launch arguments and round-trips
 * them through JSON. Quirk output follows the order of QUIRKS, and the pool argument comes from
 * CompatibilityProfiles.resolvePool and is appended last. fromJson fills defaults for missing
 * fields and also reads an older boolean pool flag.
 */
package com.renrivio.haku_x.advanced

import org.json.JSONObject

/**
 * Advanced per-title overrides, turned into launch arguments for the native core.
 */
data class AdvancedProfile(
    val ram128: Boolean,
    val fullX87: Boolean,
    val precisionControl: Boolean,
    val armAfp: Boolean,
    val quirks: Map<String, Int>,
    val poolMode: CompatibilityMode
) {
    /**
     * Iterates QUIRKS rather than the map, so unknown keys are ignored and the order is fixed.
     * Zero or absent values are omitted. For example, {no_wbuf:1, lrz_clear:-1} gives
     * "-lrz_clear,+no_wbuf", and an empty map gives "".
     */
    fun quirkSpec(): String =
        QUIRKS.keys.mapNotNull { name -> quirks[name]?.takeIf { it != 0 }?.let { (if (it > 0) "+" else "-") + name } }
            .joinToString(",")

    fun poolDecision(game: String?, emulatorVersion: String): CompatibilityDecision =
        CompatibilityProfiles.resolvePool(poolMode, game, emulatorVersion)

    /**
     * For example, ram128=false and fullX87=true produce "advanced=ram:64" and "advanced=x87:80".
     */
    fun arguments(game: String?, emulatorVersion: String): List<String> = listOf(
        "advanced=ram:${if (ram128) 128 else 64}",
        "advanced=x87:${if (fullX87) 80 else 64}",
        "advanced=pc:${if (precisionControl) 1 else 0}",
        "advanced=afp:${if (armAfp) 1 else 0}",
        "advanced=quirks:${quirkSpec()}",
        poolDecision(game, emulatorVersion).argument
    )

    /**
     * The quirks map is written as-is, including keys or values that fromJson later drops.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("ram128", ram128)
        .put("fullX87", fullX87)
        .put("precisionControl", precisionControl)
        .put("armAfp", armAfp)
        .put("quirks", JSONObject(quirks))
        .put("poolMode", poolMode.name)

    companion object {
        /** Known quirk keys with descriptions; 1 enables, -1 disables, 0 keeps the default. */
        val QUIRKS = linkedMapOf(
            "vi_after_pipeline" to "Repeat vertex input after pipeline changes",
            "state_after_pipeline" to "Repeat all dynamic state after pipeline changes",
            "eq_depth_step" to "Depth equality tolerance",
            "lrz_clear" to "LRZ depth-clear workaround",
            "blend_const_reset" to "Restore blend constants",
            "no_push_desc" to "Avoid push descriptors",
            "ds_same_load" to "Match depth/stencil load operations",
            "z_eq_w" to "Clip-space depth workaround",
            "fresh_clear" to "Clear fresh attachments",
            "swap_w32" to "Align swapchain width to 32 pixels",
            "no_timestamps" to "Disable GPU timestamp queries",
            "present_cpu_wait" to "CPU wait before presentation",
            "no_wbuf" to "Use rasterizer depth instead of W-buffer writes",
            "no_sem_wait" to "Poll timeline counters instead of host semaphore waits"
        )

        // precisionControl and armAfp default to true, while ram128 and fullX87 default to false.
        fun fromJson(json: JSONObject): AdvancedProfile = AdvancedProfile(
            ram128 = json.optBoolean("ram128", false),
            fullX87 = json.optBoolean("fullX87", false),
            precisionControl = json.optBoolean("precisionControl", true),
            armAfp = json.optBoolean("armAfp", true),
            quirks = QUIRKS.keys.mapNotNull { name ->
                json.optJSONObject("quirks")?.optInt(name)?.takeIf { it == -1 || it == 1 }?.let { name to it }
            }.toMap(),
            poolMode = when {
                // Older profiles stored a boolean poolHigh flag; profiles with neither field fall back to AUTO.
                json.has("poolMode") -> CompatibilityMode.entries
                    .firstOrNull { it.name == json.opt("poolMode") } ?: CompatibilityMode.OFF
                // Only a boolean true maps to ON; a string "true" gives OFF.
                json.has("poolHigh") ->
                    if (json.opt("poolHigh") == true) CompatibilityMode.ON else CompatibilityMode.OFF
                else -> CompatibilityMode.AUTO
            }
        )
    }
}
