/*
 * Records a planner verdict for one entry, and ready gates the online manifest.
 */
package com.renrivio.haku_x.patches

data class PatchDecision(
    val entry: PatchEntry,
    val enabled: Boolean,
    val status: String,
    val ready: Boolean,
)
