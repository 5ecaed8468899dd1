/*
 * Maps an eight-key ThemePalette onto a Material 3 ColorScheme and installs it, with a ripple
 * whose focused alpha is raised, around app content. HakuXTheme starts a load of AppTheme for the
 * current context and collects both its saved spec and its preview. A non-null preview wins, so a
 * preview recolors the UI without replacing the saved choice. Dark mode defaults to
 * appInDarkTheme, which passes the collected mode and the system setting to AppTheme.isDark.
 */
package com.renrivio.haku_x.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.RippleDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val defaultRippleAlpha = RippleDefaults.RippleAlpha

// Default ripple with a stronger focused alpha.
val FocusRipple = RippleConfiguration(
    rippleAlpha = RippleAlpha(
        defaultRippleAlpha.draggedAlpha,
        0.24f,
        defaultRippleAlpha.hoveredAlpha,
        defaultRippleAlpha.pressedAlpha
    )
)

/**
 * Wraps the packed Int from color, whose alpha byte is always FF, so every scheme color is opaque;
 * a key absent from the map throws.
 */
private fun ThemePalette.schemeColor(key: String) = Color(color(key))

fun ThemePalette.scheme(dark: Boolean): ColorScheme {
    // Starting from Material's defaults keeps every role not set below, such as onError and scrim,
    // at the library value for that mode.
    val base = if (dark) darkColorScheme() else lightColorScheme()
    // The palette has no error key, so error is a fixed red chosen only by mode.
    val error = Color(if (dark) 0xFFFFB4AB else 0xFFB3261E)
    // Several roles share one key: all three containers use raised with text on top, tertiary
    // repeats secondary, and inverse surface swaps text and background; on-colors come from on,
    // which picks black or white.
    return base.copy(
        primary = schemeColor("accent"),
        onPrimary = Color(on("accent")),
        primaryContainer = schemeColor("raised"),
        onPrimaryContainer = schemeColor("text"),
        inversePrimary = schemeColor("accent"),
        secondary = schemeColor("secondary"),
        onSecondary = Color(on("secondary")),
        secondaryContainer = schemeColor("raised"),
        onSecondaryContainer = schemeColor("text"),
        tertiary = schemeColor("secondary"),
        onTertiary = Color(on("secondary")),
        tertiaryContainer = schemeColor("raised"),
        onTertiaryContainer = schemeColor("text"),
        background = schemeColor("background"),
        onBackground = schemeColor("text"),
        surface = schemeColor("surface"),
        onSurface = schemeColor("text"),
        surfaceVariant = schemeColor("raised"),
        onSurfaceVariant = schemeColor("muted"),
        surfaceTint = schemeColor("accent"),
        inverseSurface = schemeColor("text"),
        inverseOnSurface = schemeColor("background"),
        error = error,
        outline = schemeColor("outline"),
        outlineVariant = schemeColor("outline"),
        surfaceBright = schemeColor("raised"),
        surfaceDim = schemeColor("background"),
        surfaceContainer = schemeColor("background"),
        surfaceContainerHigh = schemeColor("surface"),
        surfaceContainerHighest = schemeColor("raised"),
        surfaceContainerLow = schemeColor("raised"),
        surfaceContainerLowest = schemeColor("surface")
    )
}

@Composable
fun HakuXTheme(dark: Boolean = appInDarkTheme(), content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the load reruns only when the context instance changes; until then the
    // flows keep their current values.
    LaunchedEffect(context) { AppTheme.load(context) }
    val saved by AppTheme.spec.collectAsState()
    val preview by AppTheme.preview.collectAsState()
    // Recomputed on every recomposition, so a new preview or saved value, or a mode flip, rebuilds
    // the scheme.
    val palette = (preview ?: saved).palette(dark).scheme(dark)
    MaterialTheme(colorScheme = palette) {
        // Provided inside MaterialTheme so content sees both the scheme and FocusRipple.
        CompositionLocalProvider(LocalRippleConfiguration provides FocusRipple, content = content)
    }
}

@Composable
fun appInDarkTheme(): Boolean {
    val mode by AppTheme.mode.collectAsState()
    // isSystemInDarkTheme reads the configuration, so a system switch recomposes callers just as a
    // mode change does.
    return AppTheme.isDark(mode, isSystemInDarkTheme())
}
