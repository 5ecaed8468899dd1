/*
 * Draws a game's title icon through TitleIcon, taking the bitmap from the icons map by the game's
 * uri, colors from the scheme's surfaceVariant pair, and a size picked by the library view mode.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.LibraryViewMode

private class GameIconContent(
    private val game: Game,
    private val icons: Map<Uri, ImageBitmap>,
    private val iconShape: RoundedCornerShape,
    private val colors: ColorScheme,
    private val mode: LibraryViewMode
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icons lookup gives null when no bitmap is stored for the uri, and that null goes to
        // TitleIcon unchanged.
        TitleIcon(
            game = game,
            icon = icons[game.uri],
            shape = iconShape,
            bg = colors.surfaceVariant,
            fg = colors.onSurfaceVariant,
            // Icon size depends on the library view mode.
            size = when (mode) {
                // ICONS gives 80.dp and INFO gives 64.dp, and every other mode falls to 48.dp.
                LibraryViewMode.ICONS -> 80.dp
                LibraryViewMode.INFO -> 64.dp
                else -> 48.dp
            }
        )
    }
}
