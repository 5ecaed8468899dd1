/*
 * Sets the shared menuFor state back to null whenever it is invoked.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

private class CloseGameMenuAction(
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
