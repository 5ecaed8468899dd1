/*
 * Decides whether a game identity and an emulator build fall under one compatibility rule.
 */
package com.renrivio.haku_x.advanced

/**
 * A compatibility rule matched on title, revision, emulator build and, optionally, XBE hashes.
 */
data class CompatibilityRule(
    val id: String,
    val titleId: Long,
    val revisions: Set<Long>,
    val emulatorBase: String,
    val automatic: Boolean,
    val reason: String,
    val evidence: String,
    val xbeHashes: Set<String> = emptySet(),
    val restartRequired: Boolean = true,
    val onlinePolicy: String =
        "Allowed in protected online sessions: allocation layout only; no guest code injection",
) {
    fun matches(identity: CompatibilityIdentity?, emulatorVersion: String): Boolean {
        val value = identity ?: return false
        return value.titleId == titleId &&
            value.revision in revisions &&
            emulatorVersion.substringBefore('-') == emulatorBase &&
            (xbeHashes.isEmpty() || value.xbeSha256?.lowercase() in xbeHashes)
    }
}
