package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

/** A full dump's conversion to XISO, from the question through the copy to its outcome. */
data class Conversion(
    val game: Game,
    val phase: Phase,
    val output: String,        // the XISO's file name, next to the original
    val done: Long = 0,
    val total: Long = 0,
    val error: String? = null,
    val originalMoved: Boolean = false,
) {
    enum class Phase { CONFIRM, RUNNING, DONE, FAILED }

    // Null while the size is not known yet, so the bar runs indeterminate.
    val fraction: Float? get() = if (total > 0) done.toFloat() / total else null
}
