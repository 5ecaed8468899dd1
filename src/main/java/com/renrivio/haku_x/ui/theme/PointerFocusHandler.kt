/*
 * Opens a pointer event scope and hands it to PressFocusClearer, which clears the shared focused
 * theme on each press or scroll.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

class PointerFocusHandler(private val focusedTheme: MutableState<ThemeSpec?>) {
    suspend operator fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            with(PressFocusClearer(focusedTheme)) {
                clearOnPress()
            }
        }
    }
}
