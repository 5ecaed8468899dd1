/*
 * Checks what OnlinePlayPolicy allows in each mode, and when OnlineLaunchGuard forces a launch
 * online because the network may be overridden.
 */
package com.renrivio.haku_x.advanced

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlinePlayTest {
	@Test
	fun onlinePlayLocksGuestToolsAndOfflineCutsTheNetwork() {
		val online = OnlinePlayPolicy(true)
		val offline = OnlinePlayPolicy(false)
		// Online play blocks guest mods and memory tools but keeps state loading and the requested
		// network mode. Offline play allows all three and turns the network off.
		assertEquals(listOf(false, false, true, "nat"), listOf(online.allowGuestMods, online.allowMemoryTools, online.allowStateLoad, online.networkMode("nat")))
		assertEquals(listOf(true, true, true, "off"), listOf(offline.allowGuestMods, offline.allowMemoryTools, offline.allowStateLoad, offline.networkMode("nat")))
		assertEquals(listOf(offline, online), listOf(offline.propagateFrom(null), offline.propagateFrom(true)))
		// Only a JSON boolean false turns online play off. A missing key or the string "false"
		// leaves it on.
		assertEquals(listOf(true, true, false), listOf("{}", """{"onlinePlay":"false"}""", """{"onlinePlay":false}""").map { OnlinePlayPolicy.fromJson(JSONObject(it)).onlinePlay })
	}

	@Test
	fun anOfflineRequestWithANetworkOverrideIsPinnedOnline() {
		// A blank first value counts as no override, and NC_NETX is not NC_NET, though a spaced "
		// NC_NET " entry is.
		assertFalse(OnlineLaunchGuard.hasNetworkOverride(" ", listOf("", "A=1;NC_NETX=1")))
		assertTrue(OnlineLaunchGuard.hasNetworkOverride("1", listOf("")))
		// A null entry in the list counts as an override.
		assertTrue(OnlineLaunchGuard.hasNetworkOverride(null, listOf("", null)))
		assertTrue(OnlineLaunchGuard.hasNetworkOverride(null, listOf("A=1; NC_NET =tap")))

		val offline = OnlinePlayPolicy(false)
		assertEquals(offline, OnlineLaunchGuard.pin(offline, null, listOf("", "")))
		assertEquals(OnlinePlayPolicy(true), OnlineLaunchGuard.pin(offline, null, listOf("NC_NET", "")))
		assertEquals(OnlinePlayPolicy(true), OnlineLaunchGuard.pin(OnlinePlayPolicy(true), null, listOf("", "")))
		// Off a device getprop cannot be run, so the properties are unreadable and count as an override.
		assertEquals(OnlinePlayPolicy(true), OnlineLaunchGuard.resolve(offline))
	}
}
