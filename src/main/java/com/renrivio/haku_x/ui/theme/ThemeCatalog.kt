package com.renrivio.haku_x.ui.theme

import java.io.File
import java.security.MessageDigest

// The library is one directory of JSON files, each named by the theme's
// canonical hash.
class ThemeCatalog(private val directory: File) {
    fun read(): List<ThemeSpec> = synchronized(lock) {
        // A missing directory lists as null and reads as an empty library; files that fail to
        // parse are skipped.
        val imported = directory.listFiles().orEmpty()
            .filter(File::isFile)
            .filter { it.extension == "json" }
            .mapNotNull { file ->
                runCatching {
                    file.inputStream().use {
                        ThemeSpec.parse(String(it.readBytesLimited(), Charsets.UTF_8))
                    }
                }.getOrNull()
            }
            .filterNot(BuiltInThemes.all::contains)
            .distinct()
        // Sorting by name ignores case, and the hash breaks ties so equal names keep a stable
        // order.
        imported.sortedWith(compareBy<ThemeSpec> { it.name.lowercase() }.thenBy(::id))
    }

    fun add(value: ThemeSpec): Boolean = synchronized(lock) {
        // Normalise through a JSON round trip before storing.
        val theme = ThemeSpec.parse(value.json())
        // Built-in themes are never written, since read would filter them out anyway.
        if (theme in BuiltInThemes.all) return false
        if (!directory.isDirectory && !directory.mkdirs())
            error("Cannot create theme library")
        val destination = File(directory, "${id(theme)}.json")
        // An identical theme already stored counts as not added; an unreadable file with the same
        // name is overwritten.
        if (destination.isFile && runCatching {
                destination.inputStream().use {
                    ThemeSpec.parse(String(it.readBytesLimited(), Charsets.UTF_8))
                } == theme
            }.getOrDefault(false)) return false

        // Write to a temporary file first, then move it into place.
        val temporary = File.createTempFile("theme-", ".tmp", directory)
        try {
            temporary.outputStream().use {
                it.write(theme.json().toByteArray(Charsets.UTF_8))
                // Syncing before the rename keeps a crash from leaving a named but empty file.
                it.fd.sync()
            }
            if (!temporary.renameTo(destination))
                error("Cannot save imported theme")
        } catch (throwable: Throwable) {
            temporary.delete()
            throw throwable
        }
        // After a successful rename this delete finds nothing; it only matters if the rename left
        // the file behind.
        temporary.delete()
        true
    }

    companion object {
        // Shared by all catalog instances so reads and writes do not interleave.
        private val lock = Any()

        /**
         * The hash covers the name and all sixteen colours in key order, so two themes differing
         * in one colour get different files.
         */
        fun id(theme: ThemeSpec): String {
            val material = buildString {
                append(theme.name).append('\n')
                listOf(theme.light, theme.dark).forEach { palette ->
                    ThemePalette.KEYS.forEach { key ->
                        append(palette.colors.getValue(key)).append('\n')
                    }
                }
            }
            return MessageDigest.getInstance("SHA-256")
                .digest(material.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        // Built-in themes, then imported ones, then the selection, without duplicates.
        fun choices(selected: ThemeSpec, imported: List<ThemeSpec>): List<ThemeSpec> =
            (BuiltInThemes.all + imported + selected).distinct()

        // Imported themes that share a name are told apart by their position.
        fun label(theme: ThemeSpec, choices: List<ThemeSpec>): String {
            if (theme in BuiltInThemes.all) return theme.name
            val duplicates = choices.filter {
                it !in BuiltInThemes.all && it.name == theme.name
            }
            // With two imported themes named "Dusk", the second in choices is labelled "Dusk
            // (imported 2)".
            val unique = if (duplicates.size > 1)
                " ${duplicates.indexOf(theme) + 1}" else ""
            return "${theme.name} (imported$unique)"
        }
    }
}
