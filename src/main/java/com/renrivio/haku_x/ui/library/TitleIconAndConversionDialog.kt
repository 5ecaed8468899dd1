/*
 * Draws a title's icon, or a letter when it has none, and the dialog for converting a title,
 * chosen by the conversion's phase. The Conversion value supplies the game, phase, output, error
 * and whether the original was moved; every button reaches the view model through startConversion,
 * cancelConversion or dismissConversion. Only the running phase keeps the screen on and blocks
 * back and outside taps, so Cancel is its only exit.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.XisoConverter
import com.renrivio.haku_x.ui.common.ConfirmDialog
import java.util.Locale

/**
 * The box is clipped before the background is drawn, so the colour fills only the shape; Fit
 * scaling keeps the whole icon visible, with the background around it.
 */
@Composable
fun TitleIcon(game: Game, icon: ImageBitmap?, shape: Shape, bg: Color, fg: Color, size: Dp = 48.dp) {
    // Fallback shown without an icon: first letter or digit of the title, upper-cased
    val letter = game.title.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase(Locale.ROOT) ?: "?"
    // For a title like "  3 Kings" the fallback skips the spaces and shows "3"; a title with no
    // letter or digit shows "?", and Locale.ROOT keeps the upper-casing the same on every device
    // locale.
    Box(
        modifier = Modifier.size(size).clip(shape).background(bg),
        contentAlignment = Alignment.Center
    ) {
        if (icon != null) {
            Image(bitmap = icon, contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            Text(letter, color = fg, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun ConversionDialog(conversion: Conversion, vm: LibraryViewModel) {
    // The context is read at the top so the running branch can pass it into the content builder.
    val context = LocalContext.current
    val title = conversion.game.title
    when (conversion.phase) {
        // The message is formatted with the title, the output and XisoConverter.ORIGINALS;
        // confirming calls startConversion and dismissing calls dismissConversion.
        Conversion.Phase.CONFIRM -> ConfirmDialog(
            title = androidx.compose.ui.res.stringResource(R.string.library_convert_title),
            text = stringResource(R.string.library_convert_message, title, conversion.output, XisoConverter.ORIGINALS),
            confirmLabel = androidx.compose.ui.res.stringResource(R.string.library_convert_action),
            onConfirm = vm::startConversion,
            onDismiss = vm::dismissConversion,
        )
        Conversion.Phase.RUNNING -> {
            // Keep the screen on while the conversion runs
            val view = LocalView.current
            // Keyed on Unit, the effect runs once when the running branch enters composition; when
            // the phase moves on and the branch leaves, onDispose restores the earlier flag
            // instead of forcing it off.
            DisposableEffect(Unit) {
                val previous = view.keepScreenOn
                view.keepScreenOn = true
                onDispose { view.keepScreenOn = previous }
            }
            // The empty dismiss handler and disabled dialog properties mean back and outside taps
            // do nothing, and with no confirm button only Cancel reaches the view model.
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                dismissButton = {
                    TextButton(onClick = vm::cancelConversion) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.library_converting)) },
                text = { ConversionDialogContent(title, conversion, context) },
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                )
            )
        }
        // Done names the output and where the original went; failed shows the error. Back,
        // outside tap and OK all call dismissConversion.
        Conversion.Phase.DONE -> AlertDialog(
            onDismissRequest = vm::dismissConversion,
            confirmButton = {
                TextButton(onClick = vm::dismissConversion) { Text("OK") }
            },
            title = { Text(stringResource(R.string.library_convert_done_title)) },
            text = {
                val s = if (conversion.originalMoved)
                    stringResource(R.string.library_convert_done, conversion.output, XisoConverter.ORIGINALS)
                else
                    stringResource(R.string.library_convert_done_kept, conversion.output)
                Text(s)
            },
        )
        // When error is null, the output is shown in its place.
        Conversion.Phase.FAILED -> AlertDialog(
            onDismissRequest = vm::dismissConversion,
            confirmButton = {
                TextButton(onClick = vm::dismissConversion) { Text("OK") }
            },
            title = { Text(androidx.compose.ui.res.stringResource(R.string.library_convert_failed_title)) },
            text = { Text(conversion.error ?: conversion.output) },
        )
    }
}
