/*
 * Plays the long-press haptic and then stores the game's uri in menuFor, so the feedback fires
 * before the menu state changes.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.renrivio.haku_x.data.Game

private class LongPressMenuAction(
    private val haptics: HapticFeedback,
    private val game: Game,
    private val menuFor: MutableState<Uri?>
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        menuFor.value = game.uri
    }
}
