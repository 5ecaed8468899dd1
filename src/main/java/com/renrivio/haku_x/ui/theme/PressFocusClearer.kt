/*
 * Resets the shared focused theme to null whenever a press or scroll pointer event arrives.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

class PressFocusClearer(private val focusedTheme: MutableState<ThemeSpec?>) {
    suspend fun AwaitPointerEventScope.clearOnPress() {
        // Never returns by itself; it stops only when the enclosing coroutine is cancelled.
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press || event.type == PointerEventType.Scroll) {
                focusedTheme.value = null
            }
        }
    }
}
