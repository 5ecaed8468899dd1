package com.renrivio.haku_x.data

import java.io.File

/** A known trainer: its id, its parsed form, its file, and where it came from. */
data class TrainerEntry(val id: String, val trainer: Etm, val file: File, val sources: List<String>)
