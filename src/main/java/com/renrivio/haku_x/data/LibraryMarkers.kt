package com.renrivio.haku_x.data

import org.json.JSONObject

/**
 * Pure predicates behind the library's per-game badges, kept separate from the
 * disk-touching index so they can be tested with plain maps.
 */
object LibraryMarkers {
    /**
     * A setting counts when stored under the current key or, for keys that
     * aren't "path:" keys, under the legacy key made of the part before the
     * first '.'.
     */
    fun hasSettings(game: String, settings: Map<String, *>): Boolean {
        // For "1234.5" the legacy id is "1234"; path keys have no legacy form.
        val legacyId = if (!game.startsWith("path:")) game.substringBefore('.') else null
        return GameSetting.entries.any { setting ->
            settings.containsKey("$game/${setting.key}") ||
                (legacyId != null && settings.containsKey("$legacyId/${setting.key}"))
        }
    }

    /** Any mod or cheat enabled for the game. */
    fun hasEnabledMods(game: String, choices: JSONObject): Boolean =
        choices.keys().asSequence().any {
            (it.startsWith("$game/mod/") || it.startsWith("$game/cheat/")) &&
                choices.optBoolean(it, false)
        }

    /**
     * Sums the positive sizes only, so unknown sizes (zero or negative) don't reduce the total; a
     * sum past Long.MAX_VALUE sticks at Long.MAX_VALUE instead of wrapping negative.
     */
    fun knownBytes(sizes: Iterable<Long>): Long =
        sizes.fold(0L) { total, size ->
            if (size <= 0L) total
            else if (size > Long.MAX_VALUE - total) Long.MAX_VALUE
            else total + size
        }
}
