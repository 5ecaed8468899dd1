/*
 * Holds a palette as eight hex strings and turns them into packed ARGB ints. parse accepts only
 * the exact key set in #RRGGBB form, uppercases it, then enforces contrast for text and muted
 * against each background tone; json writes the keys back.
 */
package com.renrivio.haku_x.ui.theme

import java.util.Locale

import org.json.JSONObject

data class ThemePalette(val colors: Map<String, String>) {
    /**
     * drop(1) strips '#' and the OR forces full alpha: "#1A2B3C" becomes 0xFF1A2B3C, a negative
     * Int after toInt.
     */
    fun color(key: String): Int = (java.lang.Long.parseLong(colors.getValue(key).drop(1), 16) or 0xFF000000L).toInt()
    /**
     * 0.179 is where black and white give equal contrast: 1.05/(L+0.05) equals (L+0.05)/0.05 at
     * L≈0.179.
     */
    fun on(key: String): Int = if (Companion.luminance(color(key)) > 0.179) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()

    /**
     * Only KEYS are written, in KEYS order; any extra map entries are dropped.
     */
    fun json(): JSONObject = JSONObject().apply { KEYS.forEach { put(it, colors.getValue(it)) } }

    companion object {
        val KEYS = listOf("background", "surface", "raised", "text", "muted", "accent", "secondary", "outline")

        // Relative luminance of an sRGB color.
        fun luminance(c: Int): Double {
            fun ch(shift: Int): Double {
                val x = (c ushr shift and 0xFF) / 255.0
                return if (x <= 0.04045) x / 12.92 else Math.pow((x + 0.055) / 1.055, 2.4)
            }
            return ch(16) * 0.2126 + ch(8) * 0.7152 + ch(0) * 0.0722
        }

        fun contrast(a: Int, b: Int): Double {
            val x = luminance(a); val y = luminance(b)
            // Order of arguments does not matter; results run from 1 to 21, black against white
            // giving 1.05/0.05 = 21.
            return (maxOf(x, y) + 0.05) / (minOf(x, y) + 0.05)
        }

        fun parse(o: JSONObject): ThemePalette {
            require(o.keys().asSequence().toSet() == KEYS.toSet()) { "Each palette needs exactly: ${KEYS.joinToString()}" }
            // Non-strings, shorthand like "#FFF" and eight-digit values all fail here.
            val colors = KEYS.associateWith { k -> (o.get(k) as? String)?.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }?.uppercase(Locale.ROOT) ?: throw IllegalArgumentException("$k must be an opaque #RRGGBB color") }
            val palette = ThemePalette(colors)
            listOf("background", "surface", "raised").forEach { bg ->
                require(contrast(palette.color("text"), palette.color(bg)) >= 4.5) { "Text needs 4.5:1 contrast against $bg" }
                require(contrast(palette.color("muted"), palette.color(bg)) >= 3.0) { "Muted text needs 3:1 contrast against $bg" }
            }
            return palette
        }
    }
}
