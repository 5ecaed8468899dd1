/*
 * Parses a classic .etm trainer image into an Etm and checks whether a game key names one of its
 * titles. parse validates the header, reads the fixed little-endian offsets of the option, text
 * and title tables, then walks the label-offset table; any bad bound throws
 * IllegalArgumentException.
 */
package com.renrivio.haku_x.data

// A classic .etm trainer file: its name, note, option labels and the title ids it applies to.
data class Etm(val name: String, val note: String, val labels: List<String>, val titleIds: List<Long>) {
    /**
     * Only the key's hex part before the first dot counts, so "4D530064.xex" matches title
     * 0x4D530064, while zero or non-hex keys never match.
     */
    fun matches(gameKey: String): Boolean =
        gameKey.substringBefore('.').toLongOrNull(16)?.takeIf { it != 0L }?.let(titleIds::contains) == true

    companion object {
        fun parse(d: ByteArray): Etm {
            require(d.size in 35..65536) { "ETM size must be 35\u201365536 bytes" }

            // little-endian unsigned 32-bit value at p
            fun u(p: Int): Long {
                require(p >= 0 && p <= d.size - 4) { "Truncated ETM table" }
                // Bytes are combined low byte first, so 01 02 00 00 gives 0x201.
                return (0..3).fold(0L) { acc, i -> acc or ((d[p + i].toLong() and 0xffL) shl (i * 8)) }
            }

            require(u(0) == d.size.toLong() && d[4] == 1.toByte() && d[5] == 0.toByte() && u(6) == 35L && u(26) == 0L) {
                "Unsupported trainer header. Import a classic .etm file; XBTF is unsupported."
            }
            val options = u(10)
            val text = u(14)
            val ids = u(18)
            val entry = u(22)
            require(
                entry >= 35L && entry < d.size && options >= 35L && text > options && text < d.size &&
                    text - options <= 100L
            ) { "ETM entry/options outside file" }
            require(ids >= 35L && ids <= options && options - ids >= 8L) { "ETM title table outside file" }

            // At most three ids are kept, so ids=35 and options=47 gives three.
            val titleIds = (0 until minOf(3, ((options - ids) / 4).toInt())).map { u(ids.toInt() + it * 4) }

            // zero-terminated table of label offsets: name, note, then the option labels
            val strings = mutableListOf<String>()
            var p = text.toInt()
            while (true) {
                val offset = u(p)
                // A table that runs past the end of the file fails inside u(p) instead of looping.
                p += 4
                if (offset == 0L) break
                require(strings.size < text - options + 2 && offset < d.size) { "ETM label outside file" }
                val start = offset.toInt()
                val end = (start until d.size).firstOrNull { d[it] == 0.toByte() }
                require(end != null) { "Unterminated ETM label" }
                strings.add(String(d, start, end - start, Charsets.ISO_8859_1))
            }
            // Name and note come first, so at least one option label must follow.
            require(strings.size >= 3) { "ETM has no named options" }
            return Etm(strings[0], strings[1], strings.drop(2), titleIds)
        }
    }
}
