package com.renrivio.haku_x.data

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * One game's mod and cheat switches, in <filesDir>/mod_choices.json: one flat object of
 * "<gameKey>/mod/<id>" and "<gameKey>/cheat/<name>" to true or false, as LibraryFeatureIndex reads
 * it. Until that file exists the older "per_game_mods" preferences hold the same keys; the first
 * change carries them over. Only a stored true counts as on.
 */
class ModChoices(private val context: Context, private val gameKey: String) {
    private val file = File(context.filesDir, "mod_choices.json")

    private fun read(): JSONObject =
        if (file.exists()) runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
        else JSONObject().apply {
            context.getSharedPreferences("per_game_mods", Context.MODE_PRIVATE).all.forEach { (key, value) ->
                if (value is Boolean) put(key, value)
            }
        }

    fun mod(id: String): Boolean = read().optBoolean("$gameKey/mod/$id", false)

    fun cheat(name: String): Boolean = read().optBoolean("$gameKey/cheat/$name", false)

    fun setMod(id: String, on: Boolean) = set("$gameKey/mod/$id", on)

    fun setCheat(name: String, on: Boolean) = set("$gameKey/cheat/$name", on)

    private fun set(key: String, on: Boolean) = synchronized(LOCK) {
        val choices = read().put(key, on)
        // Renamed into place, so a reader sees the old or the new choices, never half of them.
        val temp = File(context.filesDir, "mod_choices.json.tmp")
        temp.writeText(choices.toString())
        check(temp.renameTo(file)) { "Cannot save mod choices" }
    }

    companion object {
        private val LOCK = Any()
    }
}
