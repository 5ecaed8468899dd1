package com.renrivio.haku_x.patches

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** Imports picked .hakuxpatch documents into [store], each on its own so one bad file stops none. */
class PatchImporter(private val context: Context, private val store: PatchStore) {
    /** Hashes newly imported and already imported, and "<file>: <reason>" for every file refused. */
    class Result(val imported: List<String>, val duplicates: List<String>, val rejected: List<String>)

    fun importMany(uris: List<Uri>): Result {
        val imported = ArrayList<String>()
        val duplicates = ArrayList<String>()
        val rejected = ArrayList<String>()
        for (uri in uris) {
            try {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readPatchBytes() }
                    ?: throw IllegalStateException("Cannot read file")
                // Read before this import, so a hash the store only now gains counts as new;
                // [imported] catches the same file picked twice in one batch.
                val known = store.imported()
                val hash = store.`import`(bytes)
                if (hash in known || hash in imported) duplicates += hash else imported += hash
            } catch (e: Exception) {
                // The name lookup may fail itself; the URI's last path segment is used then.
                val name = runCatching { DocumentFile.fromSingleUri(context, uri)?.name }.getOrNull() ?: uri.lastPathSegment
                rejected += "$name: ${e.message}"
            }
        }
        return Result(imported, duplicates, rejected)
    }
}
