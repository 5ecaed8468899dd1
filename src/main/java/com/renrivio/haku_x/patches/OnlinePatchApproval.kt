/*
 * Holds one registry record that approves a patch pack for online play on given revisions.
 */
package com.renrivio.haku_x.patches

data class OnlinePatchApproval(
    val patchId: String,
    val titleId: Long,
    val revisions: Set<Long>,
    val emulatorBase: String,
    val contentSha256: String,
    val semanticSha256: String,
    val rationale: String,
    val reviewReference: String,
)
