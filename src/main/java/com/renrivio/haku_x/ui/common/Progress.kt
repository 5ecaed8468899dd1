package com.renrivio.haku_x.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A progress bar, moving without end while [progress] is null, with an optional line below. */
@Composable
fun ProgressBlock(progress: Float?, label: String?) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        label?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * How far [done] is of [total], within 0..1; null while the total is unknown (zero or less), which
 * shows an endless bar.
 */
fun fractionOf(done: Number, total: Number): Float? =
    if (total.toDouble() <= 0.0) null
    else (done.toDouble() / total.toDouble()).coerceIn(0.0, 1.0).toFloat()

/** [fractionOf] with the done count as receiver. */
fun Long.fractionOf(total: Long): Float? = fractionOf(this, total)
