/*
 * Holds the app's theme state as StateFlows: the active ThemeSpec (starting as
 * BuiltInThemes.xbox), an optional preview, the imported list and a mode string (starting as
 * "system"). load sets the mode from AppPrefs and the spec from ThemeStore, records the spec in
 * the catalog, then rereads the imported list. select adds both the outgoing and the new spec to
 * the catalog, so a replaced imported theme stays listed, then saves the new one and drops any
 * preview.
 */
package com.renrivio.haku_x.ui.theme

import android.content.Context
import com.renrivio.haku_x.data.AppPrefs
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AppTheme {
    private val _spec = MutableStateFlow(BuiltInThemes.xbox)
    val spec: StateFlow<ThemeSpec> = _spec

    private val _preview = MutableStateFlow<ThemeSpec?>(null)
    val preview: StateFlow<ThemeSpec?> = _preview

    private val _imported = MutableStateFlow<List<ThemeSpec>>(emptyList())
    val imported: StateFlow<List<ThemeSpec>> = _imported

    private val _mode = MutableStateFlow("system")
    val mode: StateFlow<String> = _mode

    fun preview(value: ThemeSpec?) {
        _preview.value = value
    }

    /**
     * Builds a fresh catalog over filesDir/ui-themes on each call; all instances share one lock,
     * so their reads and writes do not interleave.
     */
    fun catalog(context: Context) = ThemeCatalog(File(context.filesDir, "ui-themes"))

    fun refreshImported(context: Context) {
        _imported.value = catalog(context).read()
    }

    fun importTheme(context: Context, value: ThemeSpec) = catalog(context).add(value)

    fun select(context: Context, value: ThemeSpec) {
        catalog(context).add(_spec.value)
        catalog(context).add(value)
        refreshImported(context)
        ThemeStore.save(context, value)
        _spec.value = value
        _preview.value = null
    }

    fun load(context: Context) {
        _mode.value = AppPrefs(context).theme
        _spec.value = ThemeStore.read(context)
        // Wrapped so a failed catalog write does not stop loading, unlike select, where such a
        // failure throws.
        runCatching { catalog(context).add(_spec.value) }
        refreshImported(context)
    }

    fun set(context: Context, value: String) {
        AppPrefs(context).theme = value
        _mode.value = value
    }

    // Dark when the mode is "dark", or "system" while the system reports night mode.
    fun isDark(mode: String, systemDark: Boolean): Boolean =
        mode == "dark" || (mode == "system" && systemDark)

    fun isDark(context: Context): Boolean =
        isDark(AppPrefs(context).theme,
               context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
}
