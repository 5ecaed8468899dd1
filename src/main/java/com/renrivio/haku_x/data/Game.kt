package com.renrivio.haku_x.data

import android.net.Uri

/**
 * DiscInfoCache keys a game by uri and sizeBytes alone.
 */
data class Game(
    val title: String,
    val uri: Uri,
    val relativePath: String,  // relative to the *root* folder, e.g. "Halo 3/default.xex"
    val sizeBytes: Long,
    // This disc's folder.
    val folder: Uri,
)
