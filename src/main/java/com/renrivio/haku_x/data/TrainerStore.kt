/*
 * Keeps one game's active trainer file and its option switches in a folder that belongs to that
 * game key. A JSON config holds the current file name, the enabled flag, the option string, and a
 * history of earlier choices keyed by file name. select checks the incoming bytes, stores them
 * under a content-hash name, restores any remembered choices and saves them. enable and option
 * return an updated copy and persist it. load rejects a stored trainer whose name, content, title
 * or options no longer fit, and remove clears the live entries after keeping the current choices
 * in history.
 */
package com.renrivio.haku_x.data

import android.content.ContentResolver
import android.content.Context
import java.io.File
import org.json.JSONObject

private const val K_ENABLED = "enabled"
private const val K_FILE = "file"
private const val K_OPTIONS = "options"
private const val K_HISTORY = "history"

/**
 * One game's active trainer and which of its options are on.
 */
class TrainerStore(root: File, private val gameKey: String, private val resolver: ContentResolver) {
    constructor(context: Context, gameKey: String) : this(context.filesDir, gameKey, context.contentResolver)

    /**
     * The folder name comes from trainerHash of the game key, so each game key gets its own folder
     * and config.
     */
    private val dir = File(root, "trainers/${trainerHash(gameKey.toByteArray())}")
    private val config = File(dir, "choices.json")

    data class Selection(val trainer: Etm, val file: File, val enabled: Boolean, val options: String)

    fun readConfig(): JSONObject =
        if (config.isFile) JSONObject(config.readText()) else JSONObject()

    /** The active trainer, or null. */
    fun load(): Selection? {
        val c = readConfig()
        if (!c.has(K_FILE)) return null
        val name = c.getString(K_FILE)
        // Only a name made of 64 lowercase hex characters and ".etm" is opened, so the config
        // cannot point at a file outside this folder.
        require(Regex("[0-9a-f]{64}\\.etm").matches(name)) { "Invalid trainer filename" }
        val file = File(dir, name)
        val bytes = file.inputStream().use { it.readTrainerBytes() }
        // The bytes are hashed again, so a file changed on disk since import is rejected rather
        // than loaded under its old name.
        require("${trainerHash(bytes)}.etm" == name) { "Trainer checksum mismatch; import it again" }
        val trainer = Etm.parse(bytes)
        require(trainer.matches(gameKey)) { "Trainer title ID does not match this game" }
        val options = c.getString(K_OPTIONS)
        // There is one '0' or '1' per option label, so three labels give a string such as "010".
        require(options.length == trainer.labels.size && options.all { it == '0' || it == '1' }) { "Invalid trainer options" }
        return Selection(trainer, file, c.optBoolean(K_ENABLED), options)
    }

    fun save(s: Selection) {
        val c = readConfig()

        // Keep the previous trainer's choices before they disappear from live config.
        val history = c.optJSONObject(K_HISTORY) ?: JSONObject()
        // The outgoing trainer's choices are copied into history before the live keys are
        // overwritten below.
        if (c.has(K_FILE)) history.put(c.getString(K_FILE), JSONObject().put(K_ENABLED, c.optBoolean(K_ENABLED)).put(K_OPTIONS, c.optString(K_OPTIONS)))
        // The new choices go into history too, so a later select of this file restores what was
        // last saved.
        history.put(s.file.name, JSONObject().put(K_ENABLED, s.enabled).put(K_OPTIONS, s.options))
        c.put(K_HISTORY, history).put(K_FILE, s.file.name).put(K_ENABLED, s.enabled).put(K_OPTIONS, s.options)
        writeTrainerFile(config, c.toString().toByteArray())
    }

    /** Validate and activate a trainer, retaining its prior choices. */
    fun select(bytes: ByteArray): Selection {
        val trainer = Etm.parse(bytes)
        require(trainer.matches(gameKey)) { "Trainer title ID does not match this game (${gameKey.substringBefore('.')})" }
        val file = File(dir, "${trainerHash(bytes)}.etm")
        // The file is written only if it is missing or its bytes differ.
        if (!file.isFile || !file.readBytes().contentEquals(bytes)) writeTrainerFile(file, bytes)

        val c = readConfig()
        // If this file is already current, the live config is its prior state; otherwise its
        // history entry is used, or null if it was never chosen.
        val prior = if (c.optString(K_FILE) == file.name) c else c.optJSONObject(K_HISTORY)?.optJSONObject(file.name)
        val remembered = prior?.optString(K_OPTIONS)
            ?.takeIf { it.length == trainer.labels.size && it.all { ch -> ch == '0' || ch == '1' } }
        val selection = Selection(
            trainer, file, prior?.optBoolean(K_ENABLED) == true,
            remembered ?: "0".repeat(trainer.labels.size))
        save(selection)
        return selection
    }

    /**
     * The store keeps no selection of its own, so callers must go on using the returned copy.
     */
    fun enable(s: Selection, enabled: Boolean): Selection = s.copy(enabled = enabled).also(::save)

    fun option(s: Selection, index: Int, enabled: Boolean): Selection {
        require(index in s.options.indices) { "Unknown trainer option" }
        // Only one character changes, so with "000", index 1 and true the result is "010".
        val options = s.options.toCharArray().also { it[index] = if (enabled) '1' else '0' }.concatToString()
        return s.copy(options = options).also(::save)
    }

    /** Deselect while keeping this trainer's options for the next import. */
    fun remove() {
        // A selection that no longer loads (changed file, other title, bad options) is dropped
        // all the same, without a history entry.
        val s = runCatching { load() ?: return }.getOrNull()
        // If no file was selected, remove has already returned from inside runCatching. Saving
        // with enabled false leaves a history entry, so a later import restores these options but
        // stays off.
        if (s != null) save(s.copy(enabled = false))
        val c = readConfig()
        // The history key is kept, so only the active selection is cleared.
        c.remove(K_FILE); c.remove(K_ENABLED); c.remove(K_OPTIONS)
        writeTrainerFile(config, c.toString().toByteArray())
    }
}
