package com.renrivio.haku_x.patches

import com.renrivio.haku_x.advanced.CompatibilityIdentity
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * A .hakuxpatch file: guarded byte writes to one title's default.xbe, for some of its revisions
 * and one core build. The file is a JSON object:
 *
 *   {"id": "...", "name": "...", "version": "1.0", "author": "...", "description": "...",
 *    "emulatorBase": "1.3.0", "titleId": "4D530004", "revisions": [8], "conflicts": ["other-id"],
 *    "writes": [{"address": "0x1A2B0", "expected": "74 05", "replacement": "EB 05"}]}
 *
 * Each write names the bytes that must be there before it replaces them.
 */
data class PatchPack(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val emulatorBase: String,
    val titleId: Long,
    val revisions: Set<Long>,
    val conflicts: Set<String>,
    val writes: List<PatchWrite>,
) {
    /** For the game's title and revision, on this core build ("1.3.0" of "1.3.0-advanced…"). */
    fun matches(game: String?, emulator: String): Boolean {
        val identity = CompatibilityIdentity.fromGameKey(game) ?: return false
        // The revision must be listed and emulatorBase must equal the build before any '-':
        // "1.3.0-advanced…" matches "1.3.0".
        return identity.titleId == titleId && identity.revision in revisions &&
            emulatorBase == emulator.substringBefore('-')
    }

    companion object {
        /** SHA-256 of the file, in 64 lowercase hex digits: the name a pack is stored under. */
        @OptIn(ExperimentalStdlibApi::class)
        fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

        fun parse(bytes: ByteArray): PatchPack {
            // The same 256 KiB limit readPatchBytes keeps.
            require(bytes.size <= 262_144) { "Patch exceeds 256 KiB" }
            val json = JSONObject(bytes.decodeToString())
            // A missing array gives an empty list.
            fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
            // Bytes are whitespace-separated hex pairs: "74 05" gives 0x74, 0x05. An empty string
            // fails, as it splits into one empty item.
            fun hexBytes(text: String) = text.trim().split(Regex("\\s+")).map {
                require(it.matches(Regex("[0-9A-Fa-f]{2}"))) { "Invalid patch byte \"$it\"" }
                it.toInt(16)
            }
            val writes = json.getJSONArray("writes").let { array ->
                (0 until array.length()).map { index ->
                    val write = array.getJSONObject(index)
                    // Hex with or without 0x: "0x1A2B0" is 107184.
                    val address = write.getString("address").removePrefix("0x").removePrefix("0X").toLong(16)
                    val expected = hexBytes(write.getString("expected"))
                    val replacement = hexBytes(write.getString("replacement"))
                    // Writes replace bytes in place, so the guard and its replacement have one
                    // length.
                    require(expected.size == replacement.size) { "Write at 0x${address.toString(16)} changes its length" }
                    // The write must end within 32-bit addresses: two bytes at 0xFFFFFFFE just
                    // fit.
                    require(address + expected.size <= 0x1_0000_0000L) { "Write at 0x${address.toString(16)} is outside the XBE" }
                    PatchWrite(address, expected, replacement)
                }
            }
            val titleId = json.getString("titleId").removePrefix("0x").toLong(16)
            // Zero is refused, and the id must fit in 32 bits.
            require(titleId in 1L..0xFFFF_FFFFL) { "Invalid title ID" }
            val revisions = json.getJSONArray("revisions").let { array -> (0 until array.length()).map { array.getLong(it) }.toSet() }
            // A pack naming no revision could never match a game.
            require(revisions.isNotEmpty()) { "Patch names no revision" }
            val id = json.getString("id")
            require(id.isNotBlank()) { "Patch has no id" }
            // The name falls back to the id, the other optional texts to empty; emulatorBase is
            // required.
            return PatchPack(
                id, json.optString("name", id), json.optString("version"), json.optString("author"),
                json.optString("description"), json.getString("emulatorBase"), titleId, revisions,
                strings(json.optJSONArray("conflicts")).toSet(), writes,
            )
        }
    }
}
