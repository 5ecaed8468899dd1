/*
 * Collects one launch's outcome, and for the online manifest its loaded hashes must match
 * loadedEntries.
 */
package com.renrivio.haku_x.patches

data class PatchLaunch(
    val loaded: List<String> = emptyList(),
    val decisions: List<PatchDecision> = emptyList(),
    val errors: List<String> = emptyList(),
    val lines: List<String> = emptyList(),
    val loadedEntries: List<PatchEntry> = emptyList(),
)
