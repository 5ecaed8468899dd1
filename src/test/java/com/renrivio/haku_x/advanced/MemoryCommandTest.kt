/*
 * Checks the command text MemoryCommand builds for search, peek and poke, and the exact message
 * each refused input throws.
 */
package com.renrivio.haku_x.advanced

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MemoryCommandTest {
	private fun refused(message: String, command: () -> Any) = assertEquals(message, assertThrows(Exception::class.java) { command() }.message)

	@Test
	fun searchTakesUnsignedOrFiniteValuesOfTheChosenType() {
		// Input is trimmed and may be hex with a 0x or 0X prefix. "0X1f" becomes u16=31, and
		// "1.50" is written back as 1.5.
		assertEquals(listOf("u16=65535", "u32=4294967295", "u16=31", "f32=1.5"), listOf(MemoryCommand.search("u16", " 65535 "), MemoryCommand.search("u32", "4294967295"), MemoryCommand.search("u16", "0X1f"), MemoryCommand.search("f32", "1.50")))
		refused("Choose a supported value type") { MemoryCommand.search("u8", "1") }
		listOf("u16" to "65536", "u16" to "0x10000", "u32" to "4294967296", "u32" to "-1", "u32" to "ten")
			.forEach { (type, value) -> refused("Value is outside this unsigned type") { MemoryCommand.search(type, value) } }
		// 1e39 is beyond the float range, so it is refused along with NaN and Infinity.
		listOf("NaN", "Infinity", "1e39", "x").forEach { refused("Enter a finite decimal number") { MemoryCommand.search("f32", it) } }
	}

	@Test
	fun peekAndPokeStayInsideThe32BitSpace() {
		assertEquals(listOf(0x10L, 0x10L), listOf(MemoryCommand.address("10"), MemoryCommand.address(" 0x10 ")))
		listOf("100000000", "-1", "0xg").forEach { refused("Enter a 32-bit hexadecimal address") { MemoryCommand.address(it) } }
		assertEquals("peek=ffffffc0:40", MemoryCommand.peek("ffffffc0"))
		// A peek covers 0x40 bytes. From ffffffc0 it ends exactly at the top of the 32-bit space,
		// and from ffffffc1 it would pass it.
		refused("Address range wraps around") { MemoryCommand.peek("ffffffc1") }

		assertEquals(listOf("poke=10:ff:1", "poke=fffffffe:ffff:2", "poke=fffffffc:ffffffff:4"), listOf(MemoryCommand.poke("0x10", "ff", 1), MemoryCommand.poke("fffffffe", "ffff", 2), MemoryCommand.poke("fffffffc", "ffffffff", 4)))
		// The value must fit in size bytes, and address plus size may not pass the top. fffffffd
		// with 4 bytes runs one byte over.
		listOf(Triple("10", "100", 1), Triple("10", "10000", 2), Triple("ffffffff", "1", 2), Triple("fffffffd", "1", 4))
			.forEach { (address, value, size) -> refused("Address or value exceeds the selected write size") { MemoryCommand.poke(address, value, size) } }
		// A size of 3 fails Kotlin's require check, not a user-facing message.
		refused("Failed requirement.") { MemoryCommand.poke("10", "1", 3) }
	}
}
