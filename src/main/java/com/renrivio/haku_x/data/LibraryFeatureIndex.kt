package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.patches.PatchStore
import java.io.File
import org.json.JSONObject

/**
 * Builds each game's library feature flags from the stored per-game settings,
 * advanced options, mod choices, patches and trainer selections.
 */
class LibraryFeatureIndex(val context: Context) {
    /**
     * A missing or malformed file reads as an empty object, so every lookup below just finds
     * nothing.
     */
    fun json(name: String): JSONObject = runCatching {
        JSONObject(File(context.filesDir, name).readText())
    }.getOrDefault(JSONObject())

    fun snapshot(games: List<Game>, info: Map<Uri, DiscInfo>): Map<Uri, GameFeatures> {
        val online = AdvancedStore(context).onlinePlay
        val settingsPrefs = context.getSharedPreferences("per_game_settings", Context.MODE_PRIVATE).all
        val advanced = json("advanced.json")
        val modChoicesFile = File(context.filesDir, "mod_choices.json")
        // mod_choices.json takes precedence; only without it are Boolean entries from the older
        // preference store used, other types dropped.
        val modChoices = if (modChoicesFile.exists()) json("mod_choices.json") else JSONObject().apply {
            context.getSharedPreferences("per_game_mods", Context.MODE_PRIVATE).all.forEach { (key, value) ->
                if (value is Boolean) put(key, value)
            }
        }
        val patches = PatchStore(context)
        return games.associate { game ->
            val discInfo = info[game.uri]
            // A game without disc info still gets a key from title 0, version 0 and its relative
            // path.
            val gameKey = GameOverrides.gameKey(discInfo?.titleId ?: 0L, discInfo?.version ?: 0L, game.relativePath)
            // A trainer selection that fails to load is flagged per game
            // instead of failing the whole snapshot.
            val loaded = runCatching { TrainerStore(context, gameKey).load() }
            val trainer = loaded.getOrNull()
            // Blocked and armable are exclusive for an enabled trainer: which one holds depends
            // only on the online play setting. An online session runs no trainer (see ModRun).
            val features = GameFeatures(
                trainerOnlineBlocked = trainer != null && trainer.enabled && online,
                trainerHasOptions = trainer != null,
                trainerOnlineArmable = trainer != null && trainer.enabled && !online,
                trainerEnabledOptions = trainer?.options?.count { it == '1' } ?: 0,
                trainerInvalid = loaded.isFailure,
                tweaked = LibraryMarkers.hasSettings(gameKey, settingsPrefs) ||
                    advanced.optJSONObject("games")?.has(gameKey) == true ||
                    advanced.optJSONObject("shaderGames")?.has(gameKey) == true ||
                    LibraryMarkers.hasEnabledMods(gameKey, modChoices) ||
                    patches.configured(gameKey)
            )
            // Games sharing a URI collapse to one entry, the last one winning.
            game.uri to features
        }
    }
}
