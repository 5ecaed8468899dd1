/*
 * Validates user input for memory search, peek and poke and builds the matching command strings.
 * Bad input throws IllegalArgumentException through require, or IllegalStateException from address
 * through error.
 */
package com.renrivio.haku_x.advanced

object MemoryCommand {
    fun search(type: String, value: String): String {
        require(type in listOf("u16", "u32", "f32")) { "Choose a supported value type" }
        val clean = value.trim()
        if (type == "f32") {
            val parsed = clean.toFloatOrNull()
            require(parsed != null && parsed.isFinite()) { "Enter a finite decimal number" }
            return "$type=$parsed"
        }
        // Hex needs a 0x prefix, otherwise the input is read as decimal; e.g. u16 "0x1F" gives 31,
        // and negatives fail the range check below.
        val parsed = if (clean.startsWith("0x", true)) clean.drop(2).toLongOrNull(16) else clean.toLongOrNull()
        val maximum = if (type == "u16") 0xffffL else 0xffff_ffffL
        require(parsed != null && parsed in 0..maximum) { "Value is outside this unsigned type" }
        return "$type=$parsed"
    }

    fun address(value: String): Long {
        val parsed = value.trim().removePrefix("0x").removePrefix("0X").toLongOrNull(16)
        return parsed?.takeIf { it in 0..0xffff_ffffL } ?: error("Enter a 32-bit hexadecimal address")
    }

    fun peek(value: String): String {
        val address = address(value)
        // A peek reads 0x40 bytes, so the window must end within the 32-bit space
        require(address <= 0xffff_ffc0L) { "Address range wraps around" }
        return "peek=${address.toString(16)}:40"
    }

    fun poke(addr: String, value: String, size: Int): String {
        require(size in listOf(1, 2, 4))
        // The data value is parsed as hexadecimal too, so "10" means 16.
        val address = address(addr); val data = address(value)
        // For size 2 the value limit is (1 shl 16) - 1 = 0xffff; size 4 uses the 32-bit maximum
        // directly.
        require(address + size - 1 <= 0xffff_ffffL && data <= if (size == 4) 0xffff_ffffL else (1L shl (size * 8)) - 1) { "Address or value exceeds the selected write size" }
        return "poke=${address.toString(16)}:${data.toString(16)}:$size"
    }
}
