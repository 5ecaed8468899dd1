/*
 * Presents a flat list of slash-separated preset paths as a browsable folder tree. entries derives
 * the immediate children of a folder on the fly, and up, open and parent move between folders,
 * with up and open skipping a top-level slang-shaders-* wrapper folder. next cycles through the
 * files that share the selected preset's folder. No state is kept, so every call works only from
 * the presets list passed in.
 */
package com.renrivio.haku_x.advanced

object ShaderCatalog {
    data class Entry(val path: String, val name: String, val directory: Boolean)

    fun entries(presets: List<String>, folder: String): List<Entry> {
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        return presets.asSequence().filter { it.startsWith(prefix) }.mapNotNull {
            // A preset equal to the prefix itself leaves an empty remainder and is dropped.
            val rest = it.removePrefix(prefix).takeIf(String::isNotEmpty) ?: return@mapNotNull null
            val name = rest.substringBefore('/')
            // With folder "a", "a/b/c.slangp" yields Entry("a/b", "b", true). Every preset under
            // "a/b" collapses into that one entry, and directories sort ahead of files.
            Entry("$prefix$name", name, rest.contains('/'))
        }.distinctBy { it.path }
            .sortedWith(compareBy<Entry> { !it.directory }
                .thenComparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) })
            .toList()
    }

    fun parent(folder: String): String {
        return folder.substringBeforeLast('/', "")
    }

    // A top-level slang-shaders-* folder goes straight back to the root.
    fun up(folder: String): String {
        val parent = parent(folder)
        // The parent-without-slash test limits this to depth two: "x/slang-shaders-master" returns
        // "" instead of "x".
        return if (folder.substringAfterLast('/').startsWith("slang-shaders-") && !parent.contains('/')) {
            ""
        } else {
            parent
        }
    }

    // A top-level folder holding only a slang-shaders-* folder opens that folder directly.
    fun open(presets: List<String>, entry: Entry): String {
        // Only top-level entries, whose paths have no slash, are checked for a single wrapper
        // child.
        if (entry.path.contains('/')) return entry.path
        val children = entries(presets, entry.path)
        return if (children.size == 1 && children[0].directory &&
            children[0].name.startsWith("slang-shaders-")) {
            children[0].path
        } else {
            entry.path
        }
    }

    fun next(presets: List<String>, selected: String): String? {
        val folder = when {
            // With nothing selected, this starts in the folder of the first builtin-v1/ preset, or
            // else the first preset's folder, and returns null when the list is empty.
            selected.isEmpty() -> presets.firstOrNull { it.startsWith("builtin-v1/") }
                ?.let(::parent)
                ?: presets.firstOrNull()?.let(::parent)
                ?: return null
            else -> parent(selected)
        }
        val files = entries(presets, folder).filterNot { it.directory }.map { it.path }
        if (files.isEmpty()) return null
        // When selected is not a file in this folder, indexOf gives -1, so the first file is
        // chosen. After the last file, the index wraps back to 0.
        return files[(files.indexOf(selected) + 1) % files.size]
    }
}
