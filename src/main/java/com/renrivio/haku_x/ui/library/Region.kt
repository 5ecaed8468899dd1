package com.renrivio.haku_x.ui.library

/** One selectable region: its bit, its flag and a display label. */
class Region(val bit: Int, val flag: String, val label: String)
