/*
 * Adapts a search text field's decoration callback to SearchDecoration, passing the current text,
 * interaction source and shape along with the inner field that does the editing.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable

/** Unboxes the TextFieldState into a plain String for the decoration composable. */
internal class SearchFieldDecorator(private val state: TextFieldState, private val interaction: MutableInteractionSource, private val shape: RoundedCornerShape) : TextFieldDecorator {
    @Composable override fun Decoration(innerTextField: @Composable () -> Unit) {
        // The text is read from the state at each composition, so the decoration follows every
        // edit.
        SearchDecoration(state.text.toString(), innerTextField, interaction, shape)
    }
}
