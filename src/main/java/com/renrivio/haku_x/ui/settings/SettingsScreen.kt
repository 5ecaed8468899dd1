package com.renrivio.haku_x.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ShaderSettingsActivity
import com.renrivio.haku_x.advanced.RenderUpdateControl
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.ThemeSettings
import com.renrivio.haku_x.ui.update.UpdateDialog
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The values each choice setting stores, in the order its dialog lists them. The per-game
 * settings screen offers the same lists, so a game's override is always one of these.
 */
val ASPECTS = listOf("auto", "4:3", "16:9", "stretch")
/**
 * 1 is native resolution. scaleLabel treats any value of 1 or less as native.
 */
val SCALES = listOf(1, 2, 3, 4)
// The tokens the in-game menu's upscaling choice uses too.
val UPSCALERS = listOf("bilinear", "sgsr")
// "auto" follows the device's language (AppPrefs.autoLanguage).
val LANGUAGES = listOf("auto") + AppPrefs.XBOX_LANGUAGES
// The screen formats AppPrefs.videoFlags knows.
val FORMATS = listOf("normal", "widescreen", "letterbox")
/**
 * Stored tokens for the AV cable choice, in dialog order.
 */
val CABLES = listOf("standard", "svideo", "hdtv")

/**
 * Any value it does not know, including "auto", gets the auto label.
 */
@Composable
fun aspectLabel(v: String) = stringResource(
    when (v) {
        "4:3" -> R.string.settings_aspect_4_3
        "16:9" -> R.string.settings_aspect_16_9
        "stretch" -> R.string.settings_aspect_stretch
        else -> R.string.settings_aspect_auto
    },
)

/**
 * 2 becomes the settings_scale_value string formatted with 2.
 */
@Composable
fun scaleLabel(n: Int) =
    if (n <= 1) stringResource(R.string.settings_scale_native) else stringResource(R.string.settings_scale_value, n)

/**
 * Any value other than "sgsr" is labelled as bilinear.
 */
@Composable
fun upscaleLabel(v: String) =
    stringResource(if (v == "sgsr") R.string.settings_upscale_sgsr else R.string.settings_upscale_bilinear)

/** A language's own name in the device's language, e.g. "German" for "de". */
@Composable
fun languageLabel(v: String) =
    if (v == "auto") stringResource(R.string.settings_language_auto)
    else Locale.forLanguageTag(v).displayLanguage.replaceFirstChar { it.titlecase() }

/**
 * Unknown values are labelled as normal.
 */
@Composable
fun formatLabel(v: String) = stringResource(
    when (v) {
        "widescreen" -> R.string.settings_format_widescreen
        "letterbox" -> R.string.settings_format_letterbox
        else -> R.string.settings_format_normal
    },
)

/**
 * Unlike the other labels, this one falls back to HDTV for unknown values rather than to the first
 * option.
 */
@Composable
fun cableLabel(v: String) = stringResource(
    when (v) {
        "standard" -> R.string.settings_av_standard
        "svideo" -> R.string.settings_av_svideo
        else -> R.string.settings_av_hdtv
    },
)

/** The app's settings: every global preference, and the screens that hold the rest. */
@Composable
fun SettingsScreen(
    onTrainers: () -> Unit,
    onPatches: () -> Unit,
    onAdvanced: () -> Unit,
    onBack: () -> Unit,
    onControls: () -> Unit,
    onControllers: () -> Unit,
    onHdd: () -> Unit,
    onGpuDriver: () -> Unit,
    onMigrate: () -> Unit,
    onInsignia: () -> Unit,
) {
    val context = LocalContext.current
    // Created once per composition of this screen. Every row below reads and writes through it.
    val prefs = remember { AppPrefs(context) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Mirrors the stored list. It is re-read from prefs after every change, so the list shows what
    // was saved.
    var folders by remember { mutableStateOf(prefs.gamesFolders) }
    // A non-null value shows the removal dialog for that folder.
    var removing by remember { mutableStateOf<Uri?>(null) }
    // The migration row only shows when there is something to migrate; the search reads storage.
    var previous by remember { mutableStateOf(false) }
    // Keyed on Unit, so the search runs once, off the main thread. The row appears only after it
    // finishes.
    LaunchedEffect(Unit) { previous = withContext(Dispatchers.IO) { hasPreviousVersion(context) } }
    val mode by AppTheme.mode.collectAsState()
    var exporting by remember { mutableStateOf(false) }
    // Kept as a MutableState so checkForUpdate can clear it when the check ends.
    val updateChecking = remember { mutableStateOf(false) }
    // A non-null release shows the update dialog. Dismissing it sets this back to null.
    val updateRelease = remember { mutableStateOf<Updates.Release?>(null) }

    // A cancelled picker returns null and nothing changes. The permission is persisted before the
    // URI is stored.
    val addFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            Storage.persistPermission(context, uri)
            prefs.gamesFolders = prefs.gamesFolders + uri
            folders = prefs.gamesFolders
        }
    }
    // Logs.export writes into a folder (a document tree), not a single new document.
    val exportTo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) scope.launch {
            // Disables the export row and changes its subtitle while the export runs.
            exporting = true
            announceLogsExport(snackbar, scope, context, uri)
            exporting = false
        }
    }

    SubScreen(title = stringResource(R.string.settings_title), onBack = onBack, snackbarHost = snackbar) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) {
            Section(stringResource(R.string.settings_section_games))
            Hint(stringResource(R.string.settings_games_folder_title))
            // If folderPlace throws, the subtitle shows the raw URI.
            folders.forEach { uri ->
                ListItem(
                    headlineContent = { Text(Storage.folderLabel(context, uri)) },
                    supportingContent = { Text(runCatching { Storage.folderPlace(context, uri) }.getOrDefault(uri.toString())) },
                    trailingContent = {
                        IconButton(onClick = { removing = uri }) {
                            Icon(Icons.Outlined.Delete, stringResource(R.string.settings_games_folder_remove))
                        }
                    },
                )
            }
            // Passing null lets the picker start at its own default location.
            ActionItem(
                stringResource(R.string.settings_games_folder_add),
                stringResource(R.string.settings_games_folder_add_desc),
            ) { addFolder.launch(null) }
            ActionItem(stringResource(R.string.hdd_title), stringResource(R.string.hdd_settings_desc), onClick = onHdd)
            // Stays hidden until the background search reports something to migrate.
            if (previous) ActionItem(
                stringResource(R.string.settings_migrate),
                stringResource(R.string.settings_migrate_desc),
                onClick = onMigrate,
            )
            ActionItem("Game patches", "Import and toggle guarded patches for every game", onClick = onPatches)
            ActionItem("Trainer browser", "Scan a folder and manage the trainer catalog", onClick = onTrainers)

            Section(stringResource(R.string.settings_section_display))
            ThemeSettings()
            ChoiceItem(
                stringResource(R.string.settings_theme), null,
                listOf(
                    "system" to stringResource(R.string.settings_theme_system),
                    "light" to stringResource(R.string.settings_theme_light),
                    "dark" to stringResource(R.string.settings_theme_dark),
                ),
                mode,
            ) { AppTheme.set(context, it) }
            // Each switch and choice row reads its preference once and writes it on every change.
            PrefSwitch(R.string.settings_uncap, R.string.settings_uncap_desc, prefs::uncapped)
            PrefChoice(R.string.settings_aspect, null, ASPECTS, prefs::aspectRatio) { aspectLabel(it) }
            PrefSwitch(R.string.settings_show_fps, R.string.settings_show_fps_desc, prefs::showFps)
            PrefSwitch(R.string.settings_show_hitches, R.string.settings_show_hitches_desc, prefs::showHitches)

            Section(stringResource(R.string.settings_section_graphics))
            PrefChoice(R.string.settings_scale, null, SCALES, prefs::renderScale) { scaleLabel(it) }
            PrefChoice(R.string.settings_upscale, R.string.settings_upscale_desc, UPSCALERS, prefs::upscaleFilter) { upscaleLabel(it) }
            PrefSwitch(R.string.settings_fxaa, R.string.settings_fxaa_desc, prefs::fxaa)
            PrefSwitch(R.string.settings_async_shaders, R.string.settings_async_shaders_desc, prefs::asyncShaders)
            PrefSwitch(R.string.settings_prebuild_shaders, R.string.settings_prebuild_shaders_desc, prefs::prebuildShaders)
            RenderUpdateControl()
            ActionItem("Shaders", "Browse shader presets or choose the global one") {
                ShaderSettingsActivity.open(context, null)
            }
            ActionItem(stringResource(R.string.settings_gpu_driver_title), gpuDriverLabel(), onClick = onGpuDriver)
            ActionItem("Advanced & experimental", "The global CPU, RAM and GPU profile", onClick = onAdvanced)

            Section(stringResource(R.string.settings_section_console))
            PrefChoice(R.string.settings_language, R.string.settings_language_desc, LANGUAGES, prefs::language) { languageLabel(it) }
            ClockItem(prefs)
            // Only debug builds show this switch. Release builds leave the stored value as it is.
            if (BuildConfig.DEBUG) {
                PrefSwitch(R.string.settings_console_timing, R.string.settings_console_timing_desc, prefs::consoleTiming)
            }

            Section(stringResource(R.string.settings_section_console_video))
            Hint(stringResource(R.string.settings_console_video_desc))
            PrefChoice(R.string.settings_screen_format, null, FORMATS, prefs::screenFormat) { formatLabel(it) }
            PrefSwitch(R.string.settings_480p, R.string.settings_480p_desc, prefs::video480p)
            PrefSwitch(R.string.settings_720p, R.string.settings_720p_desc, prefs::video720p)
            PrefSwitch(R.string.settings_1080i, R.string.settings_1080i_desc, prefs::video1080i)
            PrefSwitch(R.string.settings_pal60, R.string.settings_pal60_desc, prefs::pal60)
            PrefChoice(R.string.settings_av_cable, null, CABLES, prefs::avPack) { cableLabel(it) }

            Section(stringResource(R.string.settings_section_controls))
            ActionItem(stringResource(R.string.controllers_title), stringResource(R.string.controllers_settings_desc), onClick = onControllers)
            ActionItem(stringResource(R.string.settings_overlay), stringResource(R.string.settings_overlay_desc), onClick = onControls)

            // Draws its own section heading.
            NetworkSettings(prefs, onInsignia)

            Section(stringResource(R.string.settings_section_logs))
            ActionItem(
                stringResource(R.string.settings_export_logs),
                stringResource(if (exporting) R.string.settings_export_logs_working else R.string.settings_export_logs_desc),
                enabled = !exporting,
            ) { exportTo.launch(null) }

            Section(stringResource(R.string.settings_section_updates))
            ActionItem(
                stringResource(R.string.settings_update_check),
                stringResource(if (updateChecking.value) R.string.settings_update_checking else R.string.settings_update_check_desc),
                enabled = !updateChecking.value,
            ) {
                // Set before launch, so the row is disabled at once and a double tap cannot start
                // two checks.
                updateChecking.value = true
                scope.launch { checkForUpdate(context, updateChecking, snackbar, scope, updateRelease) }
            }
            // Updates.check reads it: previews are offered only while it is on.
            PrefSwitch("Preview builds", "Also offer test versions before their release", prefs::updatePreviews)
        }
    }

    // Removing a folder only updates the stored list. Nothing here releases the folder's
    // permission.
    removing?.let { uri ->
        ConfirmDialog(
            title = stringResource(R.string.settings_games_folder_title),
            text = stringResource(R.string.settings_games_folder_remove_text, Storage.folderLabel(context, uri)),
            confirmLabel = stringResource(R.string.settings_games_folder_remove_confirm),
            onConfirm = {
                prefs.gamesFolders = prefs.gamesFolders - uri
                folders = prefs.gamesFolders
                removing = null
            },
            onDismiss = { removing = null },
        )
    }
    // Dismissing clears the release, which hides the dialog.
    updateRelease.value?.let { UpdateDialog(it) { updateRelease.value = null } }
}

/** The driver in use, as the GPU driver row's subtitle. */
@Composable
private fun gpuDriverLabel(): String {
    val context = LocalContext.current
    // Read once while this row stays in composition.
    val driver = remember { GpuDriverHelper.selectedMetadata(context) }
    // The package version is preferred, and the driver version is used when it is null. If both
    // are null, the generic custom label is shown.
    val version = driver?.run { packageVersion ?: driverVersion }
    return when {
        driver == null -> stringResource(R.string.settings_gpu_driver_system)
        version != null -> stringResource(R.string.settings_gpu_driver_active_version, version)
        else -> stringResource(R.string.settings_gpu_driver_custom)
    }
}

/**
 * The console clock: the device's own, or a date and time the user picks. A picked time is kept
 * as its distance from the device's clock in milliseconds, so the console's clock keeps running.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClockItem(prefs: AppPrefs) {
    // Null means the device clock. Otherwise it is the console time minus the device time, in
    // milliseconds.
    var offset by remember { mutableStateOf(prefs.clockOffset) }
    var choosing by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    // Computed only on recomposition, so the shown time does not tick while the screen is open.
    val shown = offset?.let {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(System.currentTimeMillis() + it))
    } ?: stringResource(R.string.settings_clock_phone)
    ActionItem(stringResource(R.string.settings_clock), "$shown. ${stringResource(R.string.settings_clock_desc)}") { choosing = true }
    if (choosing) ChoiceDialog(
        title = stringResource(R.string.settings_clock),
        options = listOf(false to stringResource(R.string.settings_clock_phone), true to stringResource(R.string.settings_clock_set)),
        selected = offset != null,
        onSelect = { custom ->
            choosing = false
            if (custom) picking = true else { offset = null; prefs.clockOffset = null }
        },
        onDismiss = { choosing = false },
    )
    if (picking) {
        // The pickers open at the current console time in the device's time zone, or at device
        // time when there is no offset.
        val now = Instant.ofEpochMilli(System.currentTimeMillis() + (offset ?: 0L)).atZone(ZoneId.systemDefault())
        // The date picker counts days as UTC midnights.
        val date = rememberDatePickerState(now.toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Starts at the current console hour and minute. The minute is kept and seconds are
        // dropped.
        val time = rememberTimePickerState(now.hour, now.minute)
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    date.selectedDateMillis?.let { day ->
                        val at = Instant.ofEpochMilli(day).atZone(ZoneOffset.UTC).toLocalDate()
                            .atTime(time.hour, time.minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                        // Picking 10:00 when the device reads 09:00 gives an offset of 3,600,000.
                        // The console then runs an hour ahead. A cleared date saves nothing, but
                        // the dialog still closes.
                        offset = at - System.currentTimeMillis()
                        prefs.clockOffset = offset
                    }
                    picking = false
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text(stringResource(android.R.string.cancel)) } },
        ) {
            // With the mode toggle hidden, the date is always picked from the calendar.
            DatePicker(date, title = { Hint(stringResource(R.string.settings_clock_set_pick)) }, showModeToggle = false)
            TimeInput(time, Modifier.align(Alignment.CenterHorizontally))
        }
    }
}

/** A row showing the current choice; tapping it opens the choices. */
@Composable
private fun <T> ChoiceItem(title: String, desc: String?, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    // A generic row that opens a ChoiceDialog and closes it after a pick or a dismiss.
    var open by remember { mutableStateOf(false) }
    // Null when the stored value is not among the options. The row then shows only the
    // description.
    val current = options.firstOrNull { it.first == selected }?.second
    ActionItem(title, listOfNotNull(current, desc).joinToString(". ")) { open = true }
    if (open) ChoiceDialog(title, options, selected, { onSelect(it); open = false }, { open = false })
}

/** A choice setting kept in [pref], labelled by [label]. */
@Composable
private fun <T> PrefChoice(
    @StringRes title: Int, @StringRes desc: Int?, values: List<T>,
    pref: KMutableProperty0<T>, label: @Composable (T) -> String,
) {
    // Read from the preference once. Each pick updates both the row and the stored value.
    var value by remember { mutableStateOf(pref.get()) }
    ChoiceItem(stringResource(title), desc?.let { stringResource(it) }, values.map { it to label(it) }, value) {
        value = it; pref.set(it)
    }
}

/**
 * An overload that resolves string resources and forwards them to the string version.
 */
@Composable
private fun PrefSwitch(@StringRes title: Int, @StringRes desc: Int, pref: KMutableProperty0<Boolean>) =
    PrefSwitch(stringResource(title), stringResource(desc), pref)

/** An on/off setting kept in [pref]. */
@Composable
private fun PrefSwitch(title: String, desc: String, pref: KMutableProperty0<Boolean>) {
    // The switch state is read from the preference once. Each toggle writes straight back to it.
    var on by remember { mutableStateOf(pref.get()) }
    SwitchItem(title, desc, on) { on = it; pref.set(it) }
}
