/*
 * Exercises PatchPack parsing, matching and hashing, and the online manifest built from patch
 * entries. A pack is parsed from JSON bytes that give a title id, revisions, an emulator base and
 * hex-string writes. `matches` then checks it against a game key (title id, a dot, revision) and a
 * core build string. `OnlineCompatibilityManifest.lines` turns entries into manifest lines only
 * when each entry has an approval. It throws when two approved entries rewrite the same address
 * with different bytes.
 */
package com.renrivio.haku_x.patches

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PatchPackTest {
    /**
     * Core build string the packs are matched against. The pack's emulatorBase is 1.3.0, and a
     * 1.4.0 build is refused below.
     */
    private val core = "1.3.0-advanced5.19.1-updater"

    /**
     * Builds a one-write pack for title 4D530004. `revisions` defaults to [8], so each case below
     * can change one field.
     */
    private fun pack(address: String, expected: String, replacement: String, revisions: String = "[8]") = PatchPack.parse(
        """{"id": "fps", "emulatorBase": "1.3.0", "titleId": "4D530004", "revisions": $revisions,
            "writes": [{"address": "$address", "expected": "$expected", "replacement": "$replacement"}]}""".toByteArray()
    )

    @Test
    fun matchesItsTitleRevisionAndCoreBuildOnly() {
        val pack = pack("0x11010", "10 11", "90 9a")
        // Address and byte strings parse to numbers, and case does not matter: "90 9a" gives 0x90,
        // 0x9A.
        assertEquals(listOf(PatchWrite(0x11010, listOf(0x10, 0x11), listOf(0x90, 0x9A))), pack.writes)
        // The key is title id plus revision. Revision 9, title 4D530005, another core build, a
        // path key and null all fail.
        assertTrue(pack.matches("4D530004.8", core))
        assertFalse(pack.matches("4D530004.9", core))
        assertFalse(pack.matches("4D530005.8", core))
        assertFalse(pack.matches("4D530004.8", "1.4.0-advanced6"))
        assertFalse(pack.matches("path:games/test.iso", core))
        assertFalse(pack.matches(null, core))
    }

    @Test
    fun refusesWritesItCannotApply() {
        // Each case throws IllegalArgumentException: expected and replacement of different lengths
        // (2 bytes vs 1), a two-byte write starting at 0xFFFFFFFF, a non-hex byte 1G, and an empty
        // revisions list.
        listOf(
            { pack("0x10", "10 11", "90") },
            { pack("0xFFFFFFFF", "10 11", "90 90") },
            { pack("0x10", "1G", "90") },
            { pack("0x10", "10", "90", revisions = "[]") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        // The hash is 64 lowercase hex characters, even for empty input.
        assertEquals(64, PatchPack.hash(ByteArray(0)).length)
        assertTrue(PatchPack.hash("x".toByteArray()).all { it in '0'..'9' || it in 'a'..'f' })
    }

    @Test
    fun anOnlineSessionLoadsOnlyReviewedPatchesThatDoNotConflict() {
        // Both entries write at the same address with the same expected bytes but different
        // replacements.
        val fps = PatchEntry(PatchPack.hash("fps".toByteArray()), pack("0x11010", "10 11", "90 9a"), listOf("fps"))
        val other = PatchEntry(PatchPack.hash("other".toByteArray()), pack("0x11010", "10 11", "90 90"), listOf("other"))
        // Approves one entry by its hash and semantic hash, for title 0x4D530004, revision 8 and
        // base 1.3.0.
        fun approval(entry: PatchEntry) = OnlinePatchApproval("fps", 0x4D530004, setOf(8), "1.3.0", entry.hash,
            OnlinePatchRegistry.semanticHash(entry.pack), "Keeps the frame rate in sync", "review 1")
        // A manifest line is tab-separated: "patch", default.xbe, "p-" plus the first 32 hash
        // characters, then the write as "address: expected -> replacement" in upper-case hex.
        assertEquals(listOf("patch\tdefault.xbe\tp-${fps.hash.take(32)}\t0x11010: 10 11 -> 90 9A"),
            OnlineCompatibilityManifest.lines(listOf(fps), "4D530004.8", core, listOf(approval(fps))))
        // An entry without an approval is refused.
        assertThrows(IllegalArgumentException::class.java) { OnlineCompatibilityManifest.lines(listOf(fps), "4D530004.8", core, emptyList()) }
        // Both entries are approved, but they clash at 0x11010, so the pair is refused.
        assertThrows(IllegalArgumentException::class.java) {
            OnlineCompatibilityManifest.lines(listOf(fps, other), "4D530004.8", core, listOf(approval(fps), approval(other)))
        }
    }
}
