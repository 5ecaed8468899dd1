/*
 * Pairs the patch entries found by a scan with its error messages.
 */
package com.renrivio.haku_x.patches

data class PatchScan(val entries: List<PatchEntry>, val errors: List<String>)
