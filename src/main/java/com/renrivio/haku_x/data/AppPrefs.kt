package com.renrivio.haku_x.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import java.util.Locale

class AppPrefs(context: Context) {
    /**
     * All settings share this one private preferences file. Renaming it would orphan every saved
     * value.
     */
    private val sp: SharedPreferences = context.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)

    // ── Games folders (multi-root) ────────────────────────────────────────────
    // Stored as newline-joined URI strings.
    var gamesFolders: List<Uri>
        get() {
            // An empty stored list still counts as set, so it never falls back to the
            // single-folder key; blank lines are skipped.
            sp.getString("gamesFolders", null)?.let { return it.lines().filter { l -> l.isNotBlank() }.map(Uri::parse) }
            // Falls back to the single-folder key when the list key is absent.
            return listOfNotNull(sp.getString("gamesFolderUri", null)?.let(Uri::parse))
        }
        set(value) {
            sp.edit().apply {
                // Duplicates are dropped before storing, and the first occurrence keeps its place.
                // An empty list is stored as an empty string, which reads back as no folders.
                putString("gamesFolders", value.distinct().joinToString("\n"))
                // A null here removes the single-folder key, so both keys say "no folders" for an
                // empty list.
                putString("gamesFolderUri", value.distinct().firstOrNull()?.toString())  // keep old key in sync
                apply()
            }
        }

    // Single-root accessor (first of the list).
    var gamesFolderUri: Uri?
        get() = gamesFolders.firstOrNull()
        set(value) { gamesFolders = listOfNotNull(value) + gamesFolders.drop(1) }

    // When set, dropStale also removes the old per-file BIOS keys.
    var previousMigrated: Boolean
        get() = sp.getBoolean("previous_version_migrated", false)
        set(v) {
            sp.edit {
                putBoolean("previous_version_migrated", v)
            }
        }
    fun rememberLaunch(uri: android.net.Uri, relativePath: String?, title: String?) {
        // This write is synchronous, so the launch is on disk before the game starts.
        sp.edit(commit = true) {
            putString("dvdUri", uri.toString())
            // The old path is cleared so that lastGamePath cannot describe an earlier launch than
            // lastGameUri.
            remove("dvdPath")
            putString("current_game_relative_path", relativePath)
            putString("current_game_title", title)
        }
    }
    val lastGameUri: android.net.Uri?
        get() = sp.getString("dvdUri", null)?.let { android.net.Uri.parse(it) }
    val lastGamePath: String?
        get() = sp.getString("dvdPath", null)
    // The last launch's place in its games folder and its title, as rememberLaunch stored them.
    val lastGameRelativePath: String?
        get() = sp.getString("current_game_relative_path", null)
    val lastGameTitle: String?
        get() = sp.getString("current_game_title", null)

    // lastGameUsable = the saved last game still resolves; usableFolders = the
    // folders that still resolve. Unusable folders and the unusable last game are
    // dropped, together with obsolete keys.
    fun dropStale(lastGameUsable: Boolean, usableFolders: List<Uri>) {
        val before = gamesFolders
        // Folders are rewritten only when the count changed, and they keep their stored order.
        // This write finishes before the edit below, so the removals there still win when every
        // folder is gone.
        if (usableFolders.size != before.size) gamesFolders = before.filter { it in usableFolders }
        // Legacy BIOS keys are removed only once migration has been marked done.
        val legacyKeys = if (previousMigrated)
            listOf("mcpxUri", "mcpxPath", "flashUri", "flashPath", "hddUri", "hddPath")
        else emptyList()
        sp.edit {
            (legacyKeys + listOf(
                "library_cover_grid",
                "library_box_art_lookup",
            )).forEach { remove(it) }
            // The URI and the path are both removed, so lastGameUri and lastGamePath go null
            // together.
            if (!lastGameUsable) {
                remove("dvdUri"); remove("dvdPath")
            }
            // If every folder is gone, also fall back to first-run setup.
            if (usableFolders.isEmpty() && before.isNotEmpty()) {
                remove("gamesFolderUri"); remove("gamesFolders")
                putBoolean("setup_complete", false)
            }
        }
    }

    // The console language as a tag from XBOX_LANGUAGES, or "auto" to follow the device locale.
    var language: String
        get() = sp.getString("console_language", "auto") ?: "auto"
        set(v) { sp.edit { putString("console_language", v) } }

    companion object {
        val XBOX_LANGUAGES = listOf("en", "ja", "de", "fr", "es", "it", "ko", "zh", "pt")
        /**
         * An unsupported device language falls back to "en", the first entry in the list.
         */
        fun autoLanguage(): String =
            Locale.getDefault().language.takeIf { it in XBOX_LANGUAGES } ?: XBOX_LANGUAGES[0]

        // Xbox user language value for a tag: 1-based over XBOX_LANGUAGES, unknown tags map to 1.
        fun xboxLanguage(language: String): Int =
            (XBOX_LANGUAGES.indexOf(if (language == "auto") autoLanguage() else language).coerceAtLeast(0)) + 1

        // The video EEPROM flags for the chosen output modes: at most one of the
        // screen format flags (0x10000 widescreen, 0x100000 letterbox), the
        // resolution/refresh flags OR together.
        fun videoFlags(format: String, p480: Boolean, p720: Boolean, i1080: Boolean, pal60: Boolean): Int {
            var f = 0
            // Any other format, such as "normal", adds no screen-format flag.
            when (format) { "widescreen" -> f = f or 0x10000; "letterbox" -> f = f or 0x100000 }
            if (p720) f = f or 0x20000
            if (i1080) f = f or 0x40000
            if (p480) f = f or 0x80000
            if (pal60) f = f or 0x400000
            // For example, widescreen with 480p and 720p gives 0x10000 | 0x80000 | 0x20000 =
            // 0xB0000.
            return f
        }
    }

    // Shader cache options.
    var asyncShaders: Boolean
        get() = sp.getBoolean("async_shaders", true)
        set(v) { sp.edit { putBoolean("async_shaders", v) } }
    var prebuildShaders: Boolean
        get() = sp.getBoolean("prebuild_shaders", true)
        set(v) { sp.edit { putBoolean("prebuild_shaders", v) } }

    // The video EEPROM settings, stored as plain booleans / a mode string.
    //   screen format: "normal" (4:3), "widescreen", "letterbox"
    //   resolutions:   480p/720p/1080i flags OR together (see videoFlags)
    var screenFormat: String
        get() = sp.getString("video_screen_format", "normal") ?: "normal"
        set(v) { sp.edit { putString("video_screen_format", v) } }
    var video480p: Boolean
        get() = sp.getBoolean("video_480p", true)
        set(v) { sp.edit { putBoolean("video_480p", v) } }
    var video720p: Boolean
        get() = sp.getBoolean("video_720p", false)
        set(v) { sp.edit { putBoolean("video_720p", v) } }
    var video1080i: Boolean
        get() = sp.getBoolean("video_1080i", false)
        set(v) { sp.edit { putBoolean("video_1080i", v) } }
    // The AV pack, default "hdtv".
    var avPack: String
        get() = sp.getString("video_av_pack", "hdtv") ?: "hdtv"
        set(v) { sp.edit { putString("video_av_pack", v) } }
    // The PAL 60 Hz flag (0x400000 in videoFlags).
    var pal60: Boolean
        get() = sp.getBoolean("video_pal60", false)
        set(v) { sp.edit { putBoolean("video_pal60", v) } }

    // Whether the one-time Turnip note has been shown.
    var turnipNoteShown: Boolean
        get() = sp.getBoolean("turnip_note_shown", false)
        set(v) { sp.edit { putBoolean("turnip_note_shown", v) } }

    // Marks first-run setup as finished (or not).
    fun setSetupComplete(value: Boolean) {
        // dropStale also clears this flag when every games folder has gone.
        sp.edit { putBoolean("setup_complete", value) }
    }

    // The console network mode, default "off".
    var networkMode: String
        get() = sp.getString("console_network", "off") ?: "off"
        set(v) { sp.edit { putString("console_network", v) } }

    // The Kai engine, "" = none.
    var kaiEngine: String
        get() = sp.getString("network_kai_engine", "") ?: ""
        set(v) { sp.edit { putString("network_kai_engine", v) } }

    // LAN peers, "" = none.
    var lanPeers: String
        get() = sp.getString("network_lan_peers", "") ?: ""
        set(v) { sp.edit { putString("network_lan_peers", v) } }

    // Insignia DNS, "" = none saved.
    var insigniaDns: String
        get() = sp.getString("network_insignia_dns", "") ?: ""
        set(v) { sp.edit { putString("network_insignia_dns", v) } }

    // A pending Insignia setup URI, "" = none.
    var insigniaSetupUri: String
        get() = sp.getString("insignia_setup_uri", "") ?: ""
        set(v) { sp.edit { putString("insignia_setup_uri", v) } }

    var insigniaRegistered: Boolean
        get() = sp.getBoolean("insignia_registered", false)
        set(v) { sp.edit { putBoolean("insignia_registered", v) } }

    var insigniaWizardResume: Boolean
        get() = sp.getBoolean("insignia_wizard_resume", false)
        set(v) { sp.edit { putBoolean("insignia_wizard_resume", v) } }

    var fxaa: Boolean
        get() = sp.getBoolean("fxaa", false)
        set(v) { sp.edit { putBoolean("fxaa", v) } }

    // The internal-resolution scale, default 1.
    var renderScale: Int
        get() = sp.getInt("render_scale", 1)
        set(v) { sp.edit { putInt("render_scale", v) } }

    // The upscale filter, default "bilinear".
    var upscaleFilter: String
        get() = sp.getString("upscale_filter", "bilinear") ?: "bilinear"
        set(v) { sp.edit { putString("upscale_filter", v) } }

    var uncapped: Boolean
        get() = sp.getBoolean("uncap_fps", false)
        set(v) { sp.edit { putBoolean("uncap_fps", v) } }

    var consoleTiming: Boolean
        get() = sp.getBoolean("console_timing", true)
        set(v) { sp.edit { putBoolean("console_timing", v) } }

    var updatePreviews: Boolean
        get() = sp.getBoolean("advanced_update_previews", true)
        set(v) { sp.edit { putBoolean("advanced_update_previews", v) } }

    var showFps: Boolean
        get() = sp.getBoolean("show_fps", true)
        set(v) { sp.edit { putBoolean("show_fps", v) } }

    var showHitches: Boolean
        get() = sp.getBoolean("show_hitches", true)
        set(v) { sp.edit { putBoolean("show_hitches", v) } }

    // The app colour scheme, default "system".
    var theme: String
        get() = sp.getString("app_theme", "system") ?: "system"
        set(v) { sp.edit { putString("app_theme", v) } }

    // The aspect ratio, default "auto".
    var aspectRatio: String
        get() = sp.getString("aspect_ratio", "auto") ?: "auto"
        set(v) { sp.edit { putString("aspect_ratio", v) } }

    // The console clock offset; null = none stored.
    var clockOffset: Long?
        get() = if (sp.contains("console_clock_offset")) sp.getLong("console_clock_offset", 0L) else null
        set(v) { sp.edit { if (v == null) remove("console_clock_offset") else putLong("console_clock_offset", v) } }

}
