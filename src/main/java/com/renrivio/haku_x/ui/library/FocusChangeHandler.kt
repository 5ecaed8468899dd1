/*
 * Copies FocusState.hasFocus into the shared focused state on every focus change, so it is also
 * true while a child holds focus.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class FocusChangeHandler(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.hasFocus
    }
}
