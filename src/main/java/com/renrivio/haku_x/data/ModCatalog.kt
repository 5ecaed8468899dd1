package com.renrivio.haku_x.data

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A built-in mod: the XBE patches it applies as (xbe file, "va: old -> new") pairs, and the
 * refresh rate it asks the core for (0 for none).
 */
data class ModInfo(
    val id: String,
    val name: String,
    val description: String,
    val author: String,
    val patches: List<Pair<String, String>>,
    val refresh: Int,
)

/** A built-in cheat; [once] cheats are applied a single time, [code] goes to the core as is. */
data class CheatInfo(val name: String, val note: String, val once: Boolean, val code: List<String>)

/**
 * The mods and cheats that ship with the app, in its assets: one document per game,
 * mods/<gameKey>.json, of the form
 *
 *   {"mods": [{"id": "...", "name": "...", "description": "...", "author": "...", "refresh": 60,
 *              "patches": [{"xbe": "default.xbe", "patch": "0x1A2B0: 74 05 -> EB 05"}]}],
 *    "cheats": [{"name": "...", "note": "...", "once": false, "code": ["..."]}]}
 *
 * A mod's replacement files sit under mods/<gameKey>/<mod id>/ at their path on the disc.
 */
object ModCatalog {
    class Game(val mods: List<ModInfo>, val cheats: List<CheatInfo>) {
        val isEmpty get() = mods.isEmpty() && cheats.isEmpty()
    }

    /** The game's mods and cheats; a game without a document has none. */
    fun load(context: Context, gameKey: String): Game {
        val text = try {
            context.assets.open("mods/$gameKey.json").use { it.readBytes().decodeToString() }
        } catch (_: FileNotFoundException) {
            return Game(emptyList(), emptyList())
        }
        val root = JSONObject(text)
        fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
        val mods = root.optJSONArray("mods").objects().map { mod ->
            ModInfo(
                mod.getString("id"),
                mod.getString("name"),
                mod.optString("description"),
                mod.optString("author"),
                mod.optJSONArray("patches").objects().map { it.optString("xbe", "default.xbe") to it.getString("patch") },
                mod.optInt("refresh"),
            )
        }
        val cheats = root.optJSONArray("cheats").objects().map { cheat ->
            val code = cheat.optJSONArray("code") ?: JSONArray()
            CheatInfo(cheat.getString("name"), cheat.optString("note"), cheat.optBoolean("once"), (0 until code.length()).map(code::getString))
        }
        return Game(mods, cheats)
    }

    /**
     * Copies mod [modId]'s replacement files out of the assets to <filesDir>/mods/<gameKey>/<mod
     * id>/, where the core can open them, and pairs each file's path on the disc with its copy.
     * An identical copy is kept, so every launch after the first writes nothing.
     */
    fun extract(context: Context, gameKey: String, modId: String): List<Pair<String, File>> {
        val base = "mods/$gameKey/$modId"
        val out = File(context.filesDir, base)
        val files = ArrayList<Pair<String, File>>()
        fun walk(path: String) {
            val children = context.assets.list(if (path.isEmpty()) base else "$base/$path").orEmpty()
            if (children.isNotEmpty()) return children.forEach { walk(if (path.isEmpty()) it else "$path/$it") }
            if (path.isEmpty()) return
            val target = File(out, path)
            context.assets.open("$base/$path").use { input ->
                val bytes = input.readBytes()
                if (!target.isFile || !target.readBytes().contentEquals(bytes)) {
                    target.parentFile?.mkdirs()
                    // Written aside and renamed, so the core never opens a half-copied file.
                    val temp = File(target.parentFile, "${target.name}.tmp")
                    temp.writeBytes(bytes)
                    check(temp.renameTo(target)) { "Cannot extract $path" }
                }
            }
            files += path to target
        }
        walk("")
        return files
    }
}
