package com.renrivio.haku_x.ui.library

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.update.UpdateDialog

/**
 * Each region code is a distinct bit, so several regions can be combined into one mask.
 */
@JvmField
val REGIONS: List<Region> = listOf(
    Region(0x1, "\uD83C\uDDFA\uD83C\uDDF8", "NTSC"),
    Region(0x2, "\uD83C\uDDEF\uD83C\uDDF5", "NTSC-J"),
    Region(0x4, "\uD83C\uDDEA\uD83C\uDDFA", "PAL")
)

@JvmField
val SMALL_PRINT = TextStyle(fontSize = 10.sp, letterSpacing = 0.2.sp, lineHeight = 12.sp)

@JvmField
val FLAG_SPAN = SpanStyle(fontSize = 14.sp)

@Composable
fun LibraryScreen(
    onLaunch: (Game) -> Unit,
    onOpenSettings: () -> Unit,
    onGameSettings: (String, String) -> Unit,
    onLoadState: (String, String, Int) -> Unit,
    onMods: (String, String) -> Unit,
    onTrainers: (String, String) -> Unit,
    onDashboard: () -> Unit,
    vm: LibraryViewModel = viewModel()
) {
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The view mode starts from the saved display preference
    val displayPrefs = remember { context.getSharedPreferences("library_ui", Context.MODE_PRIVATE) }
    // rememberSaveable keeps the mode across rotation and process restore, while the preference is
    // read only on first composition. The default of true starts a fresh install in the grid.
    var viewMode by rememberSaveable {
        mutableStateOf(displayPrefs.getBoolean(LibraryUi.UI_VIEW_MODE, true))
    }
    val update by Updates.available.collectAsStateWithLifecycle()
    var updateDialog by remember { mutableStateOf(false) }
    // Asks before picking a dashboard file through the system document picker
    var dashboardAsk by remember { mutableStateOf(false) }
    // A cancelled pick yields a null uri, and nothing is staged in that case.
    val pickDashboard = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.stageDashboardPart(it) }
    }
    // Poll only while the library is resumed
    LifecycleResumeEffect(Unit) {
        vm.startPolling()
        onPauseOrDispose { vm.stopPolling() }
    }

    Scaffold(
        content = { pad ->
            // Browsing directly is offered only with a custom firmware bundle present
            val customFw = remember {
                // This is checked only once per composition, so a bundle added while the screen is
                // showing is not seen until the screen is rebuilt. Zero means there is no bundle.
                HakuCore.firmwareBundle() != 0L
            }
            Column(
                Modifier
                    .padding(pad)
                    .fillMaxSize()
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the first dashboard in the list is shown here.
                    if (state.dashboards.isNotEmpty()) {
                        val dashboard = state.dashboards.first()
                        Row(
                            Modifier.weight(1f).clip(MaterialTheme.shapes.medium).clickable(onClick = onDashboard).padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (dashboard.icon != null) {
                                Image(
                                    bitmap = dashboard.icon,
                                    contentDescription = null,
                                    contentScale = ContentScale.Fit,
                                    filterQuality = FilterQuality.None,
                                    modifier = Modifier.size(30.dp).pixelated()
                                )
                            }
                            // The spacer stays even when the dashboard has no icon, so the label
                            // keeps its indent.
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(R.string.menu_dashboard),
                                style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    } else {
                        // No dashboard installed: the wordmark holds the space in its place
                        Image(
                            painter = painterResource(Utils.wordmark(LocalContext.current)),
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.weight(1f).height(44.dp).padding(start = 4.dp)
                        )
                    }
                    if (update != null) {
                        IconButton(onClick = { updateDialog = true }) {
                            Icon(Icons.Filled.SystemUpdate, contentDescription = null)
                        }
                    }
                    // The preference is written on every toggle so the next visit starts in the
                    // same mode. The icon shows the mode a tap will switch to, not the current
                    // one.
                    IconButton(onClick = {
                        viewMode = !viewMode
                        displayPrefs.edit().putBoolean(LibraryUi.UI_VIEW_MODE, viewMode).apply()
                    }) {
                        Icon(
                            if (viewMode) Icons.Filled.ViewList else Icons.Filled.GridView,
                            contentDescription = stringResource(
                                if (viewMode) R.string.library_view_list else R.string.library_view_grid
                            )
                        )
                    }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Filled.Settings,
                            contentDescription = stringResource(R.string.nav_settings))
                    }
                }
                val games = state.games
                when {
                    // An empty library shows the placeholder whichever view mode is saved.
                    games.isEmpty() -> LibraryPlaceholder(state, onDashboard)
                    viewMode -> LibraryGrid(
                        games = games, onLaunch = onLaunch, onBrowse = vm::browse,
                        onSettings = onGameSettings, onLoadState = onLoadState,
                        onMods = onMods, onTrainers = onTrainers,
                        footer = {
                            Row(
                                Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 24.dp),
                                Arrangement.Center
                            ) {
                                // Without a firmware bundle, this asks first and then installs a
                                // dashboard instead of browsing.
                                FilledTonalButton(onClick = {
                                    if (customFw) vm.browse()
                                    else dashboardAsk = true
                                }) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.PlaylistAdd,
                                        contentDescription = stringResource(R.string.cd_add_games)
                                    )
                                }
                            }
                        }
                    )
                    else -> LanguageProvider(languageTag = state.languageTag) { l10n ->
                        LazyColumn(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // Game paths act as item keys, so every path in the list must be
                            // unique or LazyColumn throws on the duplicate.
                            items(games, key = { it.path }) { game ->
                                GameListRow(
                                    game, onLaunch, { onGameSettings(game.path, game.title) },
                                    { onLoadState(game.path, game.title, it) }, { onMods(game.path, game.title) },
                                    { onTrainers(game.path, game.title) }
                                , l10n = l10n)
                            }
                            item {
                                if (customFw) TextButton(
                                    onClick = vm::browse,
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text(stringResource(R.string.library_browse)) }
                                else TextButton(
                                    onClick = { dashboardAsk = true },
                                    modifier = Modifier.fillMaxWidth()
                                ) { Text(stringResource(R.string.library_browse_menu)) }
                            }
                        }
                    }
                }
            }
        }
    )

    // A running conversion takes precedence over the loading dialog
    val conversion = state.conversion
    if (conversion != null) {
        ConversionDialog(conversion, vm)
    } else if (state.loading) {
        // The loading dialog gets read and toRead, the counts of items done and items to do.
        LoadingDialog(state.read, state.toRead)
    }

    if (updateDialog) {
        // If the update disappears while the flag is set, nothing is drawn, but the flag stays
        // true until the dialog is dismissed.
        update?.let { UpdateDialog(it) { updateDialog = false } }
    }

    if (dashboardAsk) ConfirmDialog(
        title = stringResource(R.string.library_dashboard_install_title),
        text = stringResource(R.string.library_dashboard_install_text),
        confirmLabel = stringResource(R.string.library_dashboard_choose),
        onConfirm = {
            dashboardAsk = false
            pickDashboard.launch(arrayOf("*/*"))
        },
        onDismiss = { dashboardAsk = false }
    )

    // The install dialog stays up for as long as dashboardInstall is non-null, and dismissing it
    // goes through the view model.
    state.dashboardInstall?.let { install ->
        DashboardInstallDialog(install, onDashboard, vm::dismissDashboardInstall)
    }
}

/** Keeps the screen on while a conversion runs */
@Composable
fun ConversionDialog(conversion: Conversion, vm: LibraryViewModel) {
    val view = LocalView.current
    val l10n = LocalL10n.current
    // Keyed on the view, so the screen-on flag is cleared whenever the dialog leaves composition,
    // whether the conversion finishes or is cancelled.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    AlertDialog(
        onDismissRequest = {},
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // conversion.lines must hold at least one line, because last() throws on an empty
                // list.
                Text(conversion.lines.last(), style = MonoSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A negative progress marks an unknown amount of work and shows an indeterminate
                // bar; any value from 0 upward is drawn as a fraction of the full width.
                if (conversion.progress < 0f) LinearProgressIndicator(Modifier.fillMaxWidth(),
                    color = leftAccent())
                else LinearProgressIndicator(progress = { conversion.progress },
                    modifier = Modifier.fillMaxWidth(), color = leftAccent())
                Text(
                    l10n.string(
                        R.string.convert_converting_n,
                        if (conversion.progress < 0f) "…" else "${(conversion.progress * 100).toInt()}%",
                        conversion.index,
                        conversion.total,
                    ),
                    style = MonoSmall
                )
                TextButton(
                    onClick = vm::cancelConversion,
                    modifier = Modifier.align(Alignment.End),
                    shape = ButtonShape
                ) { Text(stringResource(R.string.common_cancel)) }
            }
        },
        confirmButton = {}
    )
}
