package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.LibraryViewMode

/** The app's mark, an X in a ring in the theme's primary colour; it stands for the dashboard. */
@Composable
fun HakuXMark(size: Dp) {
    val color = MaterialTheme.colorScheme.primary
    val label = stringResource(R.string.library_dashboard)
    Canvas(Modifier.size(size).semantics { contentDescription = label }) {
        val side = this.size.minDimension
        val stroke = side / 9
        drawCircle(color, radius = (side - stroke) / 2, style = Stroke(stroke))
        val start = side * 0.32f
        val end = side - start
        drawLine(color, Offset(start, start), Offset(end, end), stroke, StrokeCap.Round)
        drawLine(color, Offset(end, start), Offset(start, end), stroke, StrokeCap.Round)
    }
}

/** The view-mode button: its icon shows the current mode, its menu offers every mode. */
@Composable
fun LibraryViewPicker(mode: LibraryViewMode, onChange: (LibraryViewMode) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }) { Icon(viewIcon(mode), contentDescription = stringResource(R.string.library_view)) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (m in LibraryViewMode.entries) DropdownMenuItem(
                text = { Text(stringResource(viewLabel(m))) },
                onClick = { open = false; onChange(m) },
                leadingIcon = { Icon(viewIcon(m), contentDescription = null) },
                trailingIcon = { if (m == mode) Icon(Icons.Filled.Check, contentDescription = null) },
            )
        }
    }
}

private fun viewIcon(mode: LibraryViewMode) = when (mode) {
    LibraryViewMode.CARDS -> Icons.Filled.ViewAgenda
    LibraryViewMode.ICONS -> Icons.Filled.GridView
    LibraryViewMode.INFO -> Icons.Filled.Info
    LibraryViewMode.LIST -> Icons.AutoMirrored.Filled.ViewList
    LibraryViewMode.STATS -> Icons.Filled.BarChart
}

private fun viewLabel(mode: LibraryViewMode) = when (mode) {
    LibraryViewMode.CARDS -> R.string.library_view_cards
    LibraryViewMode.ICONS -> R.string.library_view_icons
    LibraryViewMode.INFO -> R.string.library_view_info
    LibraryViewMode.LIST -> R.string.library_view_list
    LibraryViewMode.STATS -> R.string.library_view_stats
}

@Composable
fun searchPlaceholder() {
    Text(stringResource(R.string.library_search_hint))
}

@Composable
fun searchLeadingIcon() {
    Icon(Icons.Filled.Search, contentDescription = null)
}

@Composable
fun searchDecorationContainer(interaction: MutableInteractionSource, shape: Shape) {
    OutlinedTextFieldDefaults.Container(
        enabled = true,
        isError = false,
        interactionSource = interaction,
        shape = shape,
    )
}

@Composable
fun openSettingsLabel() {
    Text(stringResource(R.string.settings_title))
}
