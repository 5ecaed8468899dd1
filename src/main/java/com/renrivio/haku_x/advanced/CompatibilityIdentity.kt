/*
 * Parses a game key into the title ID and revision that compatibility rules match against.
 */
package com.renrivio.haku_x.advanced

data class CompatibilityIdentity(
    val titleId: Long,
    val revision: Long,
    val xbeSha256: String? = null,
) {
    companion object {
        /** Accepts only a `titleHex.revision` key, never a display name. */
        fun fromGameKey(key: String?): CompatibilityIdentity? {
            val match = Regex("""^([0-9a-fA-F]{8})\.([0-9]+)$""").matchEntire(key ?: return null)
                ?: return null
            // The title must be eight hex digits, e.g. 4D530004 gives 0x4D530004; a zero title is
            // rejected.
            val title = match.groupValues[1].toLongOrNull(16)?.takeIf { it != 0L } ?: return null
            // The revision must fit the unsigned 32-bit range, so 4294967296 returns null.
            val revision = match.groupValues[2].toLongOrNull()?.takeIf { it <= UInt.MAX_VALUE.toLong() }
                ?: return null
            return CompatibilityIdentity(title, revision)
        }
    }
}
