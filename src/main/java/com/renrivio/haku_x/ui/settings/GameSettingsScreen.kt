/*
 * Shows a per-game settings screen where each overridable setting, grouped into titled sections,
 * displays either this game's stored override or the global value read from AppPrefs. The stored
 * overrides are copied once per game key into a state map. Tapping a row records it as the item
 * being edited, which opens a choice dialog. A pick is written to GameOverrides and to the state
 * map so the rows recompose. A reset action clears storage and nulls every map entry, and the
 * graphics section also holds a live render-scale control and a link to this game's shader
 * settings.
 */
package com.renrivio.haku_x.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ShaderSettingsActivity
import com.renrivio.haku_x.advanced.RenderUpdateControl
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen

/**
 * Boolean settings travel as the strings "true" and "false", so each global lambda converts with
 * toString and onOff treats anything other than exactly "true" as off.
 */
private val ON_OFF = listOf("true", "false")

/**
 * One overridable setting: which enum it is, its title, the values it
 * can take, how to read the global value, and how to label a value.
 */
private class Overridable(
    val setting: GameSetting,
    @StringRes val title: Int,
    val values: List<String>,
    val global: (AppPrefs) -> String,
    val label: @Composable (String) -> String,
)

/** Labels a boolean setting value as on or off. */
@Composable
private fun onOff(value: String) = stringResource(
    if (value == "true") R.string.game_settings_on else R.string.game_settings_off,
)

// Debug builds add console timing to the console section.
private val SECTIONS: List<Pair<Int, List<Overridable>>> = listOf(
    R.string.settings_section_display to listOf(
        Overridable(GameSetting.UNCAPPED, R.string.settings_uncap, ON_OFF,
            { it.uncapped.toString() }, { onOff(it) }),
        Overridable(GameSetting.ASPECT, R.string.settings_aspect, ASPECTS,
            { it.aspectRatio }, { aspectLabel(it) }),
    ),
    R.string.settings_section_graphics to listOf(
        Overridable(GameSetting.RENDER_SCALE, R.string.settings_scale, SCALES.map { it.toString() },
            { it.renderScale.toString() }, { scaleLabel(it.toInt()) }),
        Overridable(GameSetting.FXAA, R.string.settings_fxaa, ON_OFF,
            { it.fxaa.toString() }, { onOff(it) }),
        Overridable(GameSetting.UPSCALE, R.string.settings_upscale, UPSCALERS,
            { it.upscaleFilter }, { upscaleLabel(it) }),
        Overridable(GameSetting.ASYNC_SHADERS, R.string.settings_async_shaders, ON_OFF,
            { it.asyncShaders.toString() }, { onOff(it) }),
        Overridable(GameSetting.PREBUILD_SHADERS, R.string.settings_prebuild_shaders, ON_OFF,
            { it.prebuildShaders.toString() }, { onOff(it) }),
    ),
    R.string.settings_section_console to listOfNotNull(
        Overridable(GameSetting.LANGUAGE, R.string.settings_language, LANGUAGES,
            { it.language }, { languageLabel(it) }),
        if (BuildConfig.DEBUG) {
            // In release builds this branch yields null, which listOfNotNull drops, leaving only
            // the language row in the console section.
            Overridable(GameSetting.CONSOLE_TIMING, R.string.settings_console_timing, ON_OFF,
                { it.consoleTiming.toString() }, { onOff(it) })
        } else null,
    ),
    // Console video output settings.
    R.string.settings_section_console_video to listOf(
        Overridable(GameSetting.SCREEN_FORMAT, R.string.settings_screen_format, FORMATS,
            { it.screenFormat }, { formatLabel(it) }),
        Overridable(GameSetting.VIDEO_480P, R.string.settings_480p, ON_OFF,
            { it.video480p.toString() }, { onOff(it) }),
        Overridable(GameSetting.VIDEO_720P, R.string.settings_720p, ON_OFF,
            { it.video720p.toString() }, { onOff(it) }),
        Overridable(GameSetting.VIDEO_1080I, R.string.settings_1080i, ON_OFF,
            { it.video1080i.toString() }, { onOff(it) }),
        Overridable(GameSetting.PAL60, R.string.settings_pal60, ON_OFF,
            { it.pal60.toString() }, { onOff(it) }),
        Overridable(GameSetting.AV_PACK, R.string.settings_av_cable, CABLES,
            { it.avPack }, { cableLabel(it) }),
    ),
)

/**
 * Per-game overrides of the global settings for [gameKey].
 */
@Composable
fun GameSettingsScreen(gameKey: String, title: String, onBack: () -> Unit, onAdvanced: () -> Unit) {
    // The context feeds AppPrefs, GameOverrides and the shader screen launch.
    val context = LocalContext.current
    // This is remembered without a key, so one AppPrefs instance serves every game shown by this
    // composable.
    val prefs = remember { AppPrefs(context) }
    // This is keyed by gameKey, so switching games builds a new GameOverrides bound to the new key
    // instead of writing to the old game.
    val overrides = remember(gameKey) { GameOverrides(context, gameKey) }
    // Mirrors the stored overrides in state so the rows and the reset
    // button recompose when a value changes.
    val values = remember(gameKey) {
        // The map holds null for "no override", so the row text and the reset button can tell
        // overridden settings from global ones.
        mutableStateMapOf<GameSetting, String?>().apply {
            // Every GameSetting entry is loaded, including any without a row, so the reset button
            // is enabled whenever any stored override exists.
            GameSetting.entries.forEach { put(it, overrides.get(it)) }
        }
    }
    // A null value means no dialog is open; otherwise it holds the row whose choices are shown.
    var editing by remember { mutableStateOf<Overridable?>(null) }

    // Reset clears storage first and then nulls each map entry. The button's enabled check reads
    // the map, so it turns off as soon as no override remains.
    SubScreen(
        title = stringResource(R.string.game_settings_title),
        subtitle = title,
        onBack = onBack,
        actions = {
            TextButton(
                onClick = {
                    overrides.clear()
                    GameSetting.entries.forEach { values[it] = null }
                },
                enabled = values.values.any { it != null },
            ) { Text(stringResource(R.string.game_settings_reset)) }
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            ActionItem(
                title = "Advanced profile for this game",
                subtitle = "CPU, RAM and GPU workarounds",
                onClick = onAdvanced,
            )
            Hint(stringResource(R.string.game_settings_desc))
            // Sections render in their declared order: display, graphics, console, then console
            // video.
            SECTIONS.forEach { (sectionTitle, items) ->
                Section(stringResource(sectionTitle))
                // The graphics section is recognised by its string resource id, and the extra
                // controls go above its setting rows.
                if (sectionTitle == R.string.settings_section_graphics) {
                    // Live render-scale control for this game.
                    RenderUpdateControl(game = gameKey)
                    // Opens the shader settings for this game.
                    val shadersClick = remember(context, gameKey) {
                        { ShaderSettingsActivity.open(context, gameKey) }
                    }
                    // shadersClick is remembered per context and game, so the same lambda is
                    // passed on each recomposition.
                    ActionItem(
                        title = "Shaders",
                        subtitle = "Browse or override this game's preset",
                        onClick = shadersClick,
                    )
                }
                // With an override, for example FXAA set to "false", the row shows the "this game"
                // text with the off label in the primary colour. Without one, it shows the
                // "global" text with the label of the AppPrefs value.
                items.forEach { item ->
                    val override = values[item.setting]
                    // Overridable instances are fixed in SECTIONS, so keying on the item gives
                    // each row one stable click lambda.
                    val onClick = remember(item) { { editing = item } }
                    ListItem(
                        modifier = Modifier.clickable(onClick = onClick),
                        headlineContent = { Text(stringResource(item.title)) },
                        supportingContent = {
                            if (override != null) Text(
                                stringResource(R.string.game_settings_this_game, item.label(override)),
                                color = MaterialTheme.colorScheme.primary,
                            ) else Text(
                                stringResource(R.string.game_settings_global, item.label(item.global(prefs))),
                            )
                        },
                    )
                }
            }
        }
    }

    // The options start with null, paired with text naming the current global label, followed by
    // each allowed value. The dialog's selection is the current override, so a setting without one
    // highlights "use global". Choosing null passes null to overrides.set and to the map, so the
    // row falls back to its global text. Each choice, or a dismiss, closes the dialog by clearing
    // editing.
    editing?.let { item ->
        val useGlobal = stringResource(
            R.string.game_settings_use_global,
            item.label(item.global(prefs)),
        )
        // "Use global" (null) comes first, followed by the setting's own values.
        ChoiceDialog(
            title = stringResource(item.title),
            options = listOf<String?>(null)
                .map { v -> v to useGlobal } +
                item.values.map { v -> v to item.label(v) },
            selected = values[item.setting],
            onSelect = { v ->
                overrides.set(item.setting, v)
                values[item.setting] = v
                editing = null
            },
            onDismiss = { editing = null },
        )
    }
}
