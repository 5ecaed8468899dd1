/*
 * Stores the captured game's uri in menuFor when invoked, with no haptic feedback or key check.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.Game

private class OpenGameMenuAction(
    private val game: Game,
    private val menuFor: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = game.uri
    }
}
