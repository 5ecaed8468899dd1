/*
 * Holds a named theme with light and dark palettes, written as version-1 JSON and read back
 * through strict checks on size, keys, version and name.
 */
package com.renrivio.haku_x.ui.theme

import org.json.JSONObject

data class ThemeSpec(val name: String, val light: ThemePalette, val dark: ThemePalette) {
    fun palette(isDark: Boolean) = if (isDark) dark else light

    fun json(): String = JSONObject()
        .put("version", 1).put("name", name)
        .put("light", light.json()).put("dark", dark.json()).toString(2)

    companion object {
        fun parse(text: String): ThemeSpec {
            require(text.toByteArray(Charsets.UTF_8).size <= 32768) { "Theme exceeds 32 KiB" }
            val o = JSONObject(text)
            // Keys must match exactly: any missing or extra key, such as a comment field, rejects
            // the file.
            require(o.keys().asSequence().toSet() == setOf("version", "name", "light", "dark")) {
                "Expected version, name, light and dark"
            }
            // The version must be numeric 1; 1.0 passes too, but the string "1" fails the type
            // check.
            require(o.get("version") is Number && o.getDouble("version") == 1.0) {
                "Unsupported theme version"
            }
            val rawName = o.get("name")
            require(rawName is String && rawName.isNotBlank() && rawName.length <= 64 &&
                rawName.all { !Character.isISOControl(it) }) {
                "Theme name must be 1–64 printable characters"
            }
            // Checks run on the untrimmed name, so surrounding spaces count toward the
            // 64-character limit.
            val name = rawName.trim()
            return ThemeSpec(name, ThemePalette.parse(o.getJSONObject("light")),
                ThemePalette.parse(o.getJSONObject("dark")))
        }
    }
}
