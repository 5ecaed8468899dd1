package com.renrivio.haku_x.data

import android.content.Context
import java.util.Locale

/** A global setting a game can override; [key] names it in the stored per-game keys. */
enum class GameSetting(val key: String) {
    UNCAPPED("uncap_fps"),
    ASPECT("aspect_ratio"),
    RENDER_SCALE("render_scale"),
    FXAA("fxaa"),
    UPSCALE("upscale_filter"),
    ASYNC_SHADERS("async_shaders"),
    PREBUILD_SHADERS("prebuild_shaders"),
    LANGUAGE("console_language"),
    CONSOLE_TIMING("console_timing"),
    SCREEN_FORMAT("video_screen_format"),
    VIDEO_480P("video_480p"),
    VIDEO_720P("video_720p"),
    VIDEO_1080I("video_1080i"),
    PAL60("video_pal60"),
    AV_PACK("video_av_pack"),
}

/**
 * One game's overrides of the global settings, kept in the "per_game_settings" preferences under
 * "<gameKey>/<setting key>". Values are the strings the global settings use ("true"/"false" for
 * switches); no value means the global one applies.
 */
class GameOverrides(context: Context, private val gameKey: String) {
    private val prefs = context.getSharedPreferences("per_game_settings", Context.MODE_PRIVATE)

    // Older versions keyed a title's settings by its title id alone ("4D530004" for
    // "4D530004.8"); path keys never had that form. Matches LibraryMarkers.hasSettings.
    private val legacyId = if (!gameKey.startsWith("path:")) gameKey.substringBefore('.') else null

    /** The game's own value, or the one stored under the legacy title key. */
    fun get(setting: GameSetting): String? =
        prefs.getString("$gameKey/${setting.key}", null)
            ?: legacyId?.let { prefs.getString("$it/${setting.key}", null) }

    /** Stores the game's value; null goes back to the global one. */
    fun set(setting: GameSetting, value: String?) {
        val editor = prefs.edit()
        // The legacy entry is dropped either way, so it can't come back from under a new value.
        legacyId?.let { editor.remove("$it/${setting.key}") }
        if (value == null) editor.remove("$gameKey/${setting.key}")
        else editor.putString("$gameKey/${setting.key}", value)
        editor.apply()
    }

    /** Drops every override of the game. */
    fun clear() {
        val editor = prefs.edit()
        GameSetting.entries.forEach { setting ->
            editor.remove("$gameKey/${setting.key}")
            legacyId?.let { editor.remove("$it/${setting.key}") }
        }
        editor.apply()
    }

    companion object {
        /**
         * The key a game's settings, mods, patches, trainers and states are stored under:
         * "TTTTTTTT.V" (title id in 8 hex digits, version in decimal) for a known title, e.g.
         * "4D530004.8", else "path:" and the disc's path in the games folder.
         */
        fun gameKey(titleId: Long, version: Long, relativePath: String?): String =
            if (titleId != 0L) "%08X.%d".format(Locale.ROOT, titleId, version)
            else "path:" + relativePath.orEmpty()
    }
}
