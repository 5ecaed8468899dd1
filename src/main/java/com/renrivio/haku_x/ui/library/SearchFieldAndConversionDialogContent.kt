package com.renrivio.haku_x.ui.library

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.fractionOf

@Composable
/**
 * Single-line search input driven by [BasicTextField] + `TextFieldState`.
 * Text changes are pushed to [onQueryChange] from a `snapshotFlow`
 * collector inside a `LaunchedEffect`.
 *
 * Key handling / intercepting behaviour
 * -------------------------------------
 * - `onPreviewKeyEvent` intercepts d-pad and A-button `KeyEvent`s on
 *   the focused modifier level. When the query is non-empty, LEFT and
 *   RIGHT return `false` from the intercept so the `BasicTextField`
 *   editor sees the keys and moves the caret within the query normally.
 * - UP and DOWN are always intercepted and routed to vertical focus
 *   movement.
 * - DIRECTION_CENTER / BUTTON_A are intercepted to show the IME.
 * - [onFocusChanged] resets `keyboardOptions.showKeyboardOnFocus`
 *   to `false` as soon as focus leaves the field so refocusing the
 *   field doesn't auto-pop the keyboard.
 */
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered and shared with the decorator, so the outline follows the field's own focus and
    // press state.
    val interactionSource = remember { MutableInteractionSource() }
    // 22dp corners are half of the field's 44dp height, so both ends are fully rounded.
    val shape = RoundedCornerShape(22.dp)
    // initialText is read only when the state is first created; later changes to query from the
    // caller do not replace what the field shows.
    val textFieldState = rememberTextFieldState(initialText = query)

    // Push query changes upward from the snapshot-flow collector.
    val latestOnQueryChange by rememberUpdatedState(onQueryChange)
    // Keyed only on the state, so the collector starts once. The callback is read through
    // rememberUpdatedState, so a new lambda from the caller takes effect without restarting it.
    // snapshotFlow also emits the starting text, so onQueryChange receives the initial query once
    // on start.
    LaunchedEffect(textFieldState) {
        // snapshotFlow skips a value equal to the last one, so moving the caret or selection alone
        // does not call onQueryChange.
        snapshotFlow { textFieldState.text.toString() }
            .collect { latestOnQueryChange(it) }
    }

    val focusManager = LocalFocusManager.current
    // This can be null when no software keyboard controller is available. The show() call below is
    // then skipped.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Starts false so d-pad focus landing on the field does not pop the keyboard; only an explicit
    // A/center press sets it.
    var showKeyboardOnFocus by remember { mutableStateOf(false) }

    // The caller's modifier comes first, so a weight from the enclosing row applies before the
    // fixed 44dp height.
    BasicTextField(
        state = textFieldState,
        modifier = modifier
            .height(44.dp)
            .onFocusChanged { focusState ->
                if (!focusState.isFocused) {
                    // Cleared on blur so the next focus arrival, e.g. by d-pad, behaves like the
                    // first one and keeps the keyboard hidden.
                    showKeyboardOnFocus = false
                }
            }
            .onPreviewKeyEvent { event ->
                when (event.key) {
                    // Both KeyDown and KeyUp are consumed, but focus moves only on KeyDown, so one
                    // press moves focus exactly once and the editor never sees either half.
                    Key.DirectionUp -> {
                        if (event.type == KeyEventType.KeyDown) {
                            focusManager.moveFocus(FocusDirection.Up)
                        }
                        true
                    }
                    Key.DirectionDown -> {
                        if (event.type == KeyEventType.KeyDown) {
                            focusManager.moveFocus(FocusDirection.Down)
                        }
                        true
                    }
                    Key.DirectionLeft -> {
                        // Only let focus escape LEFT when the field is empty.
                        // Otherwise we should not intercept the event so the
                        // BasicTextField editor can move the caret normally.
                        if (textFieldState.text.isEmpty()) {
                            if (event.type == KeyEventType.KeyDown) {
                                focusManager.moveFocus(FocusDirection.Left)
                            }
                            true
                        } else {
                            false
                        }
                    }
                    // Mirrors LEFT: consumed and used for focus only while the query is empty;
                    // with text, false hands the key to the editor for caret movement.
                    Key.DirectionRight -> {
                        if (textFieldState.text.isEmpty()) {
                            if (event.type == KeyEventType.KeyDown) {
                                focusManager.moveFocus(FocusDirection.Right)
                            }
                            true
                        } else {
                            false
                        }
                    }
                    // Open the IME on KeyUp, not KeyDown.
                    Key.DirectionCenter, Key.ButtonA -> {
                        // KeyDown is consumed too, so a single press opens the keyboard once, on
                        // release.
                        if (event.type == KeyEventType.KeyUp) {
                            // This stays true until the field loses focus, when onFocusChanged
                            // clears it.
                            showKeyboardOnFocus = true
                            keyboardController?.show()
                        }
                        // Returning true for every event type keeps center/A from reaching the
                        // text field's own handling.
                        true
                    }
                    else -> false
                }
            },
        keyboardOptions = KeyboardOptions(
            showKeyboardOnFocus = showKeyboardOnFocus,
        ),
        lineLimits = TextFieldLineLimits.SingleLine,
        interactionSource = interactionSource,
        textStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurface,
        ),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        // The outlined search box with its placeholder and search icon around the text.
        decorator = SearchFieldDecorator(textFieldState, interactionSource, shape),
    )
}

@Composable
/**
 * Conversion dialog body: the title, then a [ProgressBlock] with the
 * formatted byte progress when [Conversion.total] is known.
 */
fun ConversionDialogContent(
    title: String,
    conversion: Conversion,
    context: Context,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // The nullable fraction is handed to ProgressBlock unchanged, even when total is 0. Only
        // the label depends on a positive total.
        val progress: Float? = fractionOf(conversion.done, conversion.total)
        // Without a positive total, there is no byte label; the label is built only when both
        // sizes can be shown.
        val formatted = if (conversion.total > 0) {
            // stringResource is composable, so the label is resolved during composition and
            // follows the current locale.
            androidx.compose.ui.res.stringResource(
                R.string.library_convert_progress,
                Formatter.formatShortFileSize(context, conversion.done),
                Formatter.formatShortFileSize(context, conversion.total),
            )
        } else null
        ProgressBlock(progress = progress, label = formatted)
    }
}
