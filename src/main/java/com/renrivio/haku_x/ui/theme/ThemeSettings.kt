/*
 * Lets the user pick, live-preview, import and export color themes. The saved selection, the live
 * preview and the imported themes come from AppTheme flows. While the menu is open, its scroll
 * position or an item's keyboard focus pushes a preview into AppTheme, and closing the menu or
 * leaving the screen clears it. Tapping an item, importing files or exporting JSON starts a
 * coroutine job that receives the shared busy and message state. Controls are disabled while busy
 * is true, and the message is shown as a hint at the end.
 */
package com.renrivio.haku_x.ui.theme

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.Hint
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ThemeSettings() {
    val context = LocalContext.current
    val selected by AppTheme.spec.collectAsState()
    val preview by AppTheme.preview.collectAsState()
    // The label and swatches follow the preview while one is set and fall back to the saved
    // selection otherwise.
    val current = preview ?: selected
    val imported by AppTheme.imported.collectAsState()
    // Both the scroll-position mapping and the index lookups below depend on this list's order.
    val themes = ThemeCatalog.choices(selected, imported)
    val dark = appInDarkTheme()
    // The state holders themselves are passed to the jobs, so those coroutines can update the
    // message after this composition has moved on.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Passed as an object for the same reason, so jobs can set and clear busy.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    var open by remember { mutableStateOf(false) }
    // The pending export JSON is saveable, so it survives recreation while the save dialog is open
    // and the result callback still finds it.
    var export by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val list = rememberScrollState()
    // Holds the theme last previewed by focus or scroll. It is cleared on a touch-down, when that
    // item loses focus, or when the menu closes.
    val focused = remember { mutableStateOf<ThemeSpec?>(null) }

    // Closes the theme menu and drops any live preview.
    fun closeMenu() {
        open = false
        focused.value = null
        AppTheme.preview(null)
    }

    // Leaving the screen drops any preview, so the app is not left showing an unsaved palette.
    DisposableEffect(Unit) { onDispose { AppTheme.preview(null) } }
    // Restarts when the menu opens or closes or the list changes. Restarting cancels the collector
    // below.
    LaunchedEffect(open, themes) {
        if (!open) {
            AppTheme.preview(null)
            return@LaunchedEffect
        }
        // Suspends until the menu is measured and can scroll. Int.MAX_VALUE is ScrollState's range
        // before measurement, so scrolling earlier would map against a wrong range.
        snapshotFlow { list.maxValue }.first { it > 0 && it != Int.MAX_VALUE }
        // Opens with the saved theme scrolled into view. If selected is missing from themes,
        // indexOf passes -1.
        list.scrollTo(
            ThemePreviewScroll.offset(
                themes.indexOf(selected),
                themes.size,
                list.maxValue,
            ),
        )
        // The first emission is the position just set by scrollTo, so drop(1) keeps opening the
        // menu from triggering a preview. Each later position is mapped to an index, and a theme
        // at that index is previewed.
        snapshotFlow { list.value }
            .drop(1)
            .collect {
                ThemePreviewScroll.index(it, list.maxValue, themes.size)
                    ?.let(themes::getOrNull)
                    ?.let { focused.value = it; AppTheme.preview(it) }
            }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            importThemes(busyState, messageState, uris, context)
        }
    }
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        val text = export
        // The text is taken and cleared before the uri check. A cancelled save therefore also
        // re-enables the export action, which requires export == null.
        export = null
        if (uri != null && text != null) scope.launch {
            ThemeExportJob(busyState, context, uri, text, messageState).exportTheme()
        }
    }

    Hint("One palette for the app and pause menus. Light/dark mode is selected separately below.")
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { go ->
            if (!busy) {
                // While busy, the menu neither opens nor closes.
                if (go) open = true else closeMenu()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
    ) {
        OutlinedTextField(
            value = ThemeCatalog.label(current, themes),
            onValueChange = {},
            singleLine = true,
            readOnly = true, enabled = !busy,
            label = { Text("Theme") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, !busy)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { closeMenu() },
            scrollState = list,
            modifier = Modifier
                .heightIn(max = 320.dp)
                .pointerInput(Unit) {
                    // A touch takes over from keyboard focus as the preview source.
                    awaitEachGesture {
                        // The Initial pass with requireUnconsumed false sees the down before the
                        // items consume it.
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                        focused.value = null
                    }
                },
        ) {
            themes.forEach { theme ->
                val chosen = theme == selected
                val shown = theme == preview
                DropdownMenuItem(
                    text = { Text(ThemeCatalog.label(theme, themes)) },
                    onClick = {
                        closeMenu()
                        scope.launch {
                            ThemeApplyJob(busyState, context, theme, messageState).applyTheme()
                        }
                    },
                    enabled = !busy,
                    trailingIcon = {
                        if (chosen) Icon(Icons.Filled.Check, null)
                    },
                    modifier = Modifier
                        .background(
                            if (shown) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                        )
                        .onFocusChanged {
                            // Gaining focus while the menu is open previews the theme. On losing
                            // focus, focused is cleared only if this item owns it, so another
                            // item's newer focus is kept.
                            when {
                                it.isFocused && open -> {
                                    focused.value = theme
                                    AppTheme.preview(theme)
                                }
                                focused.value == theme -> focused.value = null
                            }
                        }
                        .semantics { this.selected = chosen },
                )
            }
        }
    }
    Hint("Scroll or focus a theme to preview it live. Tap to keep it; close the menu to cancel.")

    // The swatches use the palette for the current light or dark mode.
    val colors = current.palette(dark)
    Row(
        Modifier
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The role names are looked up by string in the palette.
        listOf("background", "surface", "text", "accent", "secondary").forEach { role ->
            Box(
                Modifier
                    .size(28.dp)
                    .background(Color(colors.color(role)))
                    .border(1.dp, MaterialTheme.colorScheme.outline),
            )
        }
    }

    ActionItem(
        if (busy) "Working…" else "Import themes JSON",
        "Select one or several .json files. Imported themes stay in the menu. Extract ZIP packs first.",
        null,
        enabled = !busy,
    ) { picker.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
    ActionItem(
        "Export current theme",
        "Save a template to edit or share. Colors only; no images or extra files.",
        null,
        enabled = !busy && export == null,
    ) { export = selected.json(); exporter.launch("hakux-theme.json") }
    // The last job message stays visible until a job replaces it.
    message?.let { Hint(it) }
}
