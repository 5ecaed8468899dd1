package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.fractionOf

// Progress content of the loading dialog; the disc count label is shown only once the total is known.
@Composable
internal fun LoadingDialogBody(read: Int, toRead: Int) {
    // The fraction is passed even when toRead is 0. Only the label waits for a known total.
    val fraction = fractionOf(read, toRead)
    ProgressBlock(
        progress = fraction,
        label =
            if (toRead > 0) {
                // For read 3 and toRead 10, the string receives 3 and then 10, in that order.
                stringResource(R.string.library_loading_discs, read, toRead)
            } else {
                // With no known total, a null label leaves the count out rather than showing zero
                // of zero.
                null
            },
    )
}

// Full-screen centred message with an optional action below it.
@Composable
fun Message(
    text: String,
    action: @Composable () -> Unit = {},
) {
    // A lazy column lets a message taller than the screen scroll, while the centre arrangement
    // keeps a shorter one in the middle.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The text and the action share one item, so they scroll and stay centred together.
        item {
            Text(text)
            action()
        }
    }
}
