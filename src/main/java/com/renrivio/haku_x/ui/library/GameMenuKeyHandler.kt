/*
 * Stores the given game's uri in menuFor when the Y button or Menu key is released.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.renrivio.haku_x.data.Game

private class GameMenuKeyHandler(
    private val game: Game,
    private val menuFor: MutableState<Uri?>
) : (KeyEvent) -> Boolean {
    // Consumes both press and release of Y / Menu; the menu opens on release.
    override fun invoke(event: KeyEvent): Boolean {
        // Any other key returns false, so the event is left for other handlers.
        if (event.key != Key.ButtonY && event.key != Key.Menu) return false
        // For example, a ButtonY KeyDown returns true and leaves menuFor unchanged, and the
        // matching KeyUp then sets it.
        if (event.type == KeyEventType.KeyUp) menuFor.value = game.uri
        return true
    }
}
