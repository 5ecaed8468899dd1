/*
 * Checks how game keys become CompatibilityIdentity values, and which identities and core versions
 * a CompatibilityRule matches.
 */
package com.renrivio.haku_x.advanced

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompatibilityTest {
	@Test
	fun identityComesOnlyFromATitleRevisionKey() {
		assertEquals(CompatibilityIdentity(0x4D530004, 8), CompatibilityIdentity.fromGameKey("4d530004.8"))
		assertEquals(4294967295L, CompatibilityIdentity.fromGameKey("4D530004.4294967295")?.revision)
		// These are refused: null, plain text, seven hex digits, no revision, a negative revision,
		// a zero title id, a revision past 4294967295, and a path key.
		listOf(null, "Halo", "4D53004.8", "4D530004", "4D530004.-1", "00000000.1", "4D530004.4294967296", "path:games/halo.iso")
			.forEach { assertEquals(it, null, CompatibilityIdentity.fromGameKey(it)) }
	}

	@Test
	fun ruleMatchesTitleRevisionCoreBaseAndHashes() {
		val rule = CompatibilityRule("r", 0x4D530004, setOf(8L), "1.3.0", true, "", "")
		val halo = CompatibilityIdentity(0x4D530004, 8)
		// The version after the hyphen is ignored, so "1.3.0-…" matches 1.3.0.
		assertTrue(rule.matches(halo, "1.3.0-advanced5.19.1-updater"))
		assertFalse(rule.matches(null, "1.3.0"))
		assertFalse(rule.matches(halo.copy(revision = 7), "1.3.0"))
		assertFalse(rule.matches(halo.copy(titleId = 0x4D530005), "1.3.0"))
		assertFalse(rule.matches(halo, "1.3.1-advanced"))

		// Once hashes are listed, the identity's xbeSha256 must be one of them, compared without
		// case, and an identity with no hash fails.
		val pinned = rule.copy(xbeHashes = setOf("ab12"))
		assertTrue(pinned.matches(halo.copy(xbeSha256 = "AB12"), "1.3.0"))
		assertFalse(pinned.matches(halo, "1.3.0"))
		assertFalse(pinned.matches(halo.copy(xbeSha256 = "cd34"), "1.3.0"))
	}
}
