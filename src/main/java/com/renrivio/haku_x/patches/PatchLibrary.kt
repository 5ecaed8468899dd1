/*
 * Builds the patch list from imported copies plus the .hakuxpatch files under the stored folder
 * tree, caching each folder file in the store by hash. Each hash collects its source labels.
 * Hashes seen in the folder on earlier scans are kept when the folder cannot be read this time,
 * and that set is saved back to the store. Every hash is then loaded from the store into an entry,
 * load failures become error strings, and entries are sorted by lowercase pack name, then by hash.
 */
package com.renrivio.haku_x.patches

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

class PatchLibrary(private val context: Context) {
    val store = PatchStore(context)

    fun scan(): PatchScan {
        val entries = linkedMapOf<String, MutableList<String>>()
        val errors = mutableListOf<String>()
        val imported = store.imported()
        val previousFolderEntries = store.folderEntries()
        imported.forEach { hash -> entries.getOrPut(hash) { mutableListOf() }.add("Imported copy") }
        var count = 0
        // Any limit breach (depth over 8, more than 2048 items visited, or 512 distinct hashes
        // including imported ones) aborts the whole walk into the catch below, while one
        // unreadable file only adds an error.
        fun walk(dir: DocumentFile, depth: Int) {
            if (depth > 8) throw IllegalArgumentException("Patch folder is too deep")
            dir.listFiles().forEach { file ->
                count++
                if (count > 2048) throw IllegalArgumentException("Patch folder scan limit reached")
                if (file.isDirectory) walk(file, depth + 1)
                else if (file.name?.endsWith(".hakuxpatch", ignoreCase = true) == true) {
                    if (entries.size >= 512) throw IllegalArgumentException("Too many patch files")
                    try {
                        val bytes = context.contentResolver.openInputStream(file.uri)?.use { it.readPatchBytes() }
                            ?: throw IllegalStateException("Cannot read file")
                        val hash = store.cache(bytes)
                        entries.getOrPut(hash) { mutableListOf() }.add("Folder: ${file.name}")
                    } catch (e: Exception) {
                        errors += "${file.name}: ${e.message}"
                    }
                }
            }
        }
        var folderRead = false
        store.folder?.let { treeText ->
            try {
                val tree = DocumentFile.fromTreeUri(context, Uri.parse(treeText))
                if (tree == null || tree.exists() != true || tree.isDirectory != true || tree.canRead() != true) throw IllegalStateException("Folder unavailable")
                walk(tree, 0)
                folderRead = true
            } catch (e: Exception) {
                errors += "Folder: ${e.message}"
                // Drop folder-only entries when the folder could not be scanned
                entries.keys.filter { hash -> hash !in imported }.forEach(entries::remove)
            }
        }
        // After a full read, only this scan's folder hashes count. After a failed read, the
        // previously saved set is reused, and this set is capped at 512.
        val known = ((if (folderRead) emptySet() else previousFolderEntries) + entries.filterValues { sources -> sources.any { it.startsWith("Folder:") } }.keys)
            .take(512)
            .toSet()
        store.setFolderEntries(known)
        val result = (entries.keys + known).distinct().mapNotNull { hash ->
            runCatching {
                val pack = store.load(hash)
                // Remembered hashes absent from this scan get a placeholder source and a false
                // final flag.
                PatchEntry(hash, pack, entries[hash]?.toList() ?: listOf("Folder source unavailable"), hash in entries)
            }.onFailure { errors += "Cached ${hash.take(8)}: ${it.message}" }.getOrNull()
        }.sortedWith(compareBy({ it.pack.name.lowercase() }, { it.hash }))
        return PatchScan(result, errors)
    }

}
