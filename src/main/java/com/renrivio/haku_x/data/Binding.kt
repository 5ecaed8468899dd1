package com.renrivio.haku_x.data

/** One physical input bound to an Xbox input: a key, or one direction of an axis. */
sealed class Binding {
    /** The stored form, read back by [decode]. */
    abstract fun encode(): String

    data class Key(val code: Int) : Binding() {
        /**
         * Key 96 is stored as "k:96".
         */
        override fun encode() = "k:$code"
    }

    /** [dir] is +1 or -1: which half of the axis presses the input. */
    data class Axis(val axis: Int, val dir: Int) : Binding() {
        /**
         * The negative half of axis 1 is stored as "a:1:-1".
         */
        override fun encode() = "a:$axis:$dir"
    }

    companion object {
        /** "k:<code>" or "a:<axis>:<dir>"; null for anything else. */
        fun decode(s: String): Binding? {
            // A wrong number of parts, such as "a:1", or a non-numeric part decodes to null.
            val parts = s.split(':')
            return when {
                parts.size == 2 && parts[0] == "k" -> parts[1].toIntOrNull()?.let(::Key)
                parts.size == 3 && parts[0] == "a" -> {
                    val axis = parts[1].toIntOrNull() ?: return null
                    parts[2].toIntOrNull()?.let { Axis(axis, it) }
                }
                else -> null
            }
        }
    }
}
