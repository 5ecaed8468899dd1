/*
 * Pairs a patch pack with its content hash and source list.
 */
package com.renrivio.haku_x.patches

data class PatchEntry(
    val hash: String,
    val pack: PatchPack,
    val sources: List<String>,
    val available: Boolean = true,
)
