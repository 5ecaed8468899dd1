package com.renrivio.haku_x.advanced

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * All Advanced Settings state lives in one JSON document.
 */
class AdvancedStore(@JvmField val dir: File) {
    constructor(context: Context) : this(context.filesDir)

    @JvmField
    val file = File(dir, "advanced.json")

    /**
     * A missing, unreadable or malformed file reads as an empty document, so every getter falls
     * back to its default instead of throwing.
     */
    fun read(): JSONObject = try {
        JSONObject(file.readText())
    } catch (_: Throwable) {
        JSONObject()
    }

    /** Serialise the read-modify-write as well as publishing it atomically:
     *  two writer instances must not be able to fork the document. (Every
     *  mutator funnels through here) */
    fun change(block: (JSONObject) -> Unit) {
        // Two locks are held, in this order: the monitor orders writers inside this process, the
        // file lock orders store instances in other processes. A file channel lock alone can throw
        // when the same process already holds an overlapping lock, so the monitor must stay
        // outermost.
        synchronized(WRITE_LOCK) {
            // The file lock covers the read, the temp write and the rename, so
            // other store instances sharing the directory cannot interleave.
            RandomAccessFile(File(dir, "advanced.lock"), "rw").use { lockFile ->
                lockFile.channel.lock().use {
                    // The document is reread under the lock, so the block always sees the latest
                    // published state and no concurrent change is lost.
                    val root = read()
                    block(root)
                    val temp = File(dir, "advanced.json.tmp")
                    FileOutputStream(temp).use {
                        it.write(root.toString().toByteArray())
                        // The bytes reach the disk before the rename, so a crash cannot publish a
                        // truncated document.
                        it.fd.sync()
                    }
                    // The rename replaces advanced.json in one step; readers see either the old or
                    // the new document, never a partial one. If it fails, the edit is lost and the
                    // caller gets an exception.
                    if (!temp.renameTo(file)) {
                        error("Could not save advanced settings")
                    }
                }
            }
        }
    }

    /** null when unset or outside 0..4. */
    var performanceHudLevel: Int?
        get() = read().optInt("performanceHudLevel", -1).takeIf { it in 0..4 }
        set(value) {
            // Out-of-range values throw here instead of being stored, since the getter would read
            // them back as null anyway.
            require(value == null || value in 0..4)
            change { if (value == null) it.remove("performanceHudLevel") else it.put("performanceHudLevel", value) }
        }

    var onlinePlay: Boolean
        get() = OnlinePlayPolicy.fromJson(read()).onlinePlay
        set(value) = change { it.put("onlinePlay", value) }

    fun hasProfile(game: String): Boolean =
        read().optJSONObject("games")?.has(game) == true

    /** The game's stored profile, else the global profile, else defaults. */
    fun profile(game: String?): AdvancedProfile {
        val root = read()
        if (game != null) {
            // A stored game profile wins outright; it is not merged with the global one.
            root.optJSONObject("games")?.optJSONObject(game)?.let { return AdvancedProfile.fromJson(it) }
        }
        return AdvancedProfile.fromJson(root.optJSONObject("global") ?: JSONObject())
    }

    fun saveProfile(game: String?, profile: AdvancedProfile) = change {
        if (game == null) {
            it.put("global", profile.toJson())
        } else {
            // The games map is created on the first per-game save and put back, since
            // optJSONObject returns null when the key is missing.
            val games = it.optJSONObject("games") ?: JSONObject()
            games.put(game, profile.toJson())
            it.put("games", games)
        }
    }

    fun resetProfile(game: String?) = change {
        // Removing the global profile makes every game without its own profile use the defaults.
        if (game == null) it.remove("global") else it.optJSONObject("games")?.remove(game)
    }

    fun hasShader(game: String): Boolean =
        read().optJSONObject("shaderGames")?.has(game) == true

    var shaderStacking: Boolean
        get() = read().optBoolean("shaderStacking", false)
        set(value) = change { it.put("shaderStacking", value) }

    fun renderShader(game: String?): ShaderSelection {
        val root = read()
        if (game != null) {
            root.optJSONObject("renderGames")?.optJSONObject(game)?.let {
                return ShaderSelection.parse(it)
            }
        }
        return ShaderSelection.parse(root.optJSONObject("renderGlobal") ?: JSONObject())
    }

    fun hasRenderShader(game: String): Boolean =
        read().optJSONObject("renderGames")?.has(game) == true

    fun saveRenderShader(game: String?, selection: ShaderSelection) = change {
        if (game == null) {
            it.put("renderGlobal", selection.json())
        } else {
            val games = it.optJSONObject("renderGames") ?: JSONObject()
            games.put(game, selection.json())
            it.put("renderGames", games)
        }
    }

    fun resetRenderShader(game: String) = change {
        it.optJSONObject("renderGames")?.remove(game)
    }

    /** One-time move of active shader selections (global and per game) into
     *  the render stage; the document is then marked with renderStagesV1. */
    fun migrateRenderStages() {
        // The flag is checked once without the lock to skip the write on every later start, then
        // again inside change, because another writer may have migrated in between.
        if (read().optBoolean("renderStagesV1", false)) return
        change {
            if (it.optBoolean("renderStagesV1", false)) return@change
            // An already existing render selection is kept over the moved one.
            moveSelection(it.optJSONObject("shaderGlobal")) { saved ->
                if (!it.has("renderGlobal")) it.put("renderGlobal", saved)
            }
            val renderGames = it.optJSONObject("renderGames") ?: JSONObject()
            it.optJSONObject("shaderGames")?.let { games ->
                games.keys().asSequence().toList().forEach { name ->
                    val selection = games.optJSONObject(name)
                    // A game with an empty preset and no render entry gets an
                    // explicit default render entry, so it does not inherit
                    // the render global.
                    if (selection?.optString("preset") == "" && !renderGames.has(name)) {
                        // The explicit default entry is put in before moveSelection, so a moved
                        // selection for the same game is not stored over it.
                        renderGames.put(name, ShaderSelection().json())
                    }
                    moveSelection(selection) { saved ->
                        if (!renderGames.has(name)) renderGames.put(name, saved)
                    }
                }
            }
            // The updated render map and the marker are written in the same change, so a migration
            // is either fully published or not at all.
            it.put("renderGames", renderGames).put("renderStagesV1", true)
        }
    }

    private fun moveSelection(selection: JSONObject?, save: (JSONObject) -> Unit) {
        selection ?: return
        // Only a selection whose render mode is known and not OFF is moved.
        val mode = RenderUpdate.mode(ShaderSelection.parse(selection))
        if (mode != null && mode != RenderUpdate.Mode.OFF) {
            // The copy is made before the original is cleared below; saving the same object would
            // clear the saved selection too.
            save(JSONObject(selection.toString()))
            // The original entry stays, with its preset and parameters cleared.
            selection.put("preset", "").put("parameters", JSONObject())
        }
    }

    fun shader(game: String?): ShaderSelection {
        val root = read()
        if (game != null) {
            root.optJSONObject("shaderGames")?.optJSONObject(game)?.let {
                return ShaderSelection.parse(it)
            }
        }
        return ShaderSelection.parse(root.optJSONObject("shaderGlobal") ?: JSONObject())
    }

    fun saveShader(game: String?, selection: ShaderSelection) = change {
        if (game == null) {
            it.put("shaderGlobal", selection.json())
        } else {
            val games = it.optJSONObject("shaderGames") ?: JSONObject()
            games.put(game, selection.json())
            it.put("shaderGames", games)
        }
    }

    fun resetShader(game: String) = change {
        it.optJSONObject("shaderGames")?.remove(game)
    }

    /** Any stored selection whose preset points into the pack has its preset
     *  and parameters cleared. */
    fun clearShaderPack(pack: String) = change {
        // The slash keeps one pack from matching another whose name only starts the same way, e.g.
        // pack "crt" does not clear "crt2/scan.glslp".
        val prefix = "$pack/"
        fun clean(selection: JSONObject?) {
            selection ?: return
            if (selection.optString("preset").startsWith(prefix)) {
                selection.put("preset", "").put("parameters", JSONObject())
            }
        }
        clean(it.optJSONObject("shaderGlobal"))
        // Render selections can reference the pack too.
        clean(it.optJSONObject("renderGlobal"))
        it.optJSONObject("renderGames")?.let { games ->
            games.keys().asSequence().toList().forEach { key ->
                clean(games.optJSONObject(key))
            }
        }
        it.optJSONObject("shaderGames")?.let { games ->
            games.keys().asSequence().toList().forEach { key ->
                clean(games.optJSONObject(key))
            }
        }
    }

    /** The stored key bindings with a positive key code; an empty map is
     *  valid. FAST_FORWARD is never included. */
    fun keys(): Map<EmulatorAction, Int> {
        val bindings = read().optJSONObject("keys") ?: JSONObject()
        return EmulatorAction.entries
            .filter { it != EmulatorAction.FAST_FORWARD }
            .mapNotNull { action ->
                val code = bindings.optInt(action.name, 0)
                // A stored code of zero or below, or a missing one, counts as unbound; optInt
                // gives 0 for a missing or non-numeric value.
                if (code > 0) action to code else null
            }
            .toMap()
    }

    fun bind(action: EmulatorAction, key: Int?) = change { root: JSONObject ->
        val bindings = root.optJSONObject("keys") ?: JSONObject()
        // A null key removes the binding, so keys() no longer reports that action.
        if (key == null) bindings.remove(action.name) else bindings.put(action.name, key)
        root.put("keys", bindings)
        Unit
    }

    /** Whether key-driven fast forward is held rather than toggled; off by
     *  default. */
    var holdFastForward: Boolean
        get() = read().optBoolean("holdFastForward", false)
        set(value) = change { it.put("holdFastForward", value) }

    /** The in-game quick-save slot (1 by default), clamped to 1..10 on both
     *  read and write. */
    var quickSlot: Int
        get() = read().optInt("quickSlot", 1).coerceIn(1, 10)
        set(value) = change { it.put("quickSlot", value.coerceIn(1, 10)) }

    companion object {
        // Orders writers within the process.
        @JvmField
        val WRITE_LOCK = Any()
    }
}
