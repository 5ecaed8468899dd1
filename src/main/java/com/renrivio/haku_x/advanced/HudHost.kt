/*
 * One snapshot of host readings; each numeric reading is null when not supplied, and thermal
 * defaults to "N/A".
 */
package com.renrivio.haku_x.advanced

data class HudHost(
    val cpu: Float? = null,
    val rssMiB: Float? = null,
    val usedGiB: Float? = null,
    val totalGiB: Float? = null,
    val battery: Int? = null,
    val watts: Float? = null,
    val temperature: Float? = null,
    val charging: Boolean = false,
    val thermal: String = "N/A",
)
