/*
 * Maintains a catalog of .etm trainer files found under a user-chosen document tree, keeping the
 * chosen folder and a scan-needed flag in shared preferences. Setting the folder marks a scan as
 * needed, and cached returns the stored catalog without touching the folder. A scan walks the tree
 * through the content resolver, passes each .etm file to the catalog, and publishes with
 * replaceFolder only if the walk completed and the folder is unchanged. scan and importFiles hold
 * the same mutex, so those two never overlap.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TrainerLibrary(private val context: Context) {
    private val prefs = context.getSharedPreferences("trainer_library", Context.MODE_PRIVATE)
    val catalog = TrainerCatalog(File(context.filesDir, "trainer-catalog"))
    private val mutex = Mutex()
    data class Scan(val entries: List<TrainerEntry>, val message: String)

    var folder: Uri?
        get() = prefs.getString("folder", null)?.let { Uri.parse(it) }
        set(value) {
            // Uses commit rather than apply, so a failed write throws here; choosing a folder sets
            // scanNeeded and clearing it stores false.
            if (!prefs.edit().putString("folder", value?.toString()).putBoolean("scanNeeded", value != null).commit()) error("Cannot save trainer folder")
        }

    val needsScan: Boolean
        get() = folder != null && (prefs.getBoolean("scanNeeded", false) || !catalog.hasIndex)

    fun cached(): Scan {
        val entries = catalog.read()
        return Scan(entries, "${entries.size} indexed trainers. Choose a trainer or game; Refresh index checks folder changes.")
    }

    suspend fun scan(progress: (Int) -> Unit): Scan = mutex.withLock { scanFolder(progress) }

    /**
     * This method takes no lock itself. A missing folder, lost access or a failed walk returns the
     * previous catalog with a message instead of throwing.
     */
    suspend fun scanFolder(progress: (Int) -> Unit): Scan {
        val previous = catalog.read()
        val root = folder ?: return Scan(previous, "Choose a folder containing classic .etm trainers, or import individual files.")
        val tree = DocumentFile.fromTreeUri(context, root)
        if (!Storage.hasReadPermission(context, root) || tree == null || !tree.exists() || !tree.isDirectory) {
            return Scan(previous, "Trainer folder unavailable. Showing cached trainers; reselect the folder if access was revoked.")
        }
        val found = mutableListOf<TrainerEntry>()
        val errors = mutableListOf<String>()
        val seen = HashSet<String>()
        // Counts every child row in every directory, subfolders included, against the 20000 cap.
        var folderEntries = 0
        // Counts each .etm file attempted, readable or not; this count drives progress.
        var indexed = 0
        try {
            // Track each visited directory URI before recursing so a cyclic chain terminates.
            suspend fun walk(directory: Uri, path: String, depth: Int) {
                coroutineContext.ensureActive()
                // The root is depth 0, so at most 33 levels are walked, and the exception aborts
                // the whole scan through the outer catch.
                require(depth <= 32) { "Trainer folder nesting exceeds 32 levels" }
                if (!seen.add(directory.toString())) return
                // Children are queried by document id under the root tree URI; a null cursor
                // aborts the scan with the subfolder path.
                val children = context.contentResolver.query(
                    DocumentsContract.buildChildDocumentsUriUsingTree(root, DocumentsContract.getDocumentId(directory)),
                    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
                    null, null, null,
                )?.use { cursor -> buildList<Triple<Uri, String, Boolean>> {
                    while (cursor.moveToNext()) {
                        folderEntries++
                        require(folderEntries <= 20000) { "Trainer folder exceeds 20000 entries; choose a smaller folder" }
                        // A missing display name becomes "unnamed"; only the directory MIME type
                        // marks a child as a folder.
                        add(Triple(DocumentsContract.buildDocumentUriUsingTree(root, cursor.getString(0)), cursor.getString(1) ?: "unnamed", cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR))
                    }
                } } ?: error("Cannot list trainer subfolder: $path")
                for ((uri, name, directoryChild) in children) {
                    coroutineContext.ensureActive()
                    val relative = if (path.isEmpty()) name else "$path/$name"
                    if (directoryChild) walk(uri, relative, depth + 1)
                    else if (name.endsWith(".etm", true)) {
                        try {
                            // A bad file is recorded and the walk goes on; cancellation is
                            // rethrown so it is not counted as an invalid file.
                            context.contentResolver.openInputStream(uri)?.use { found += catalog.cache(it.readTrainerBytes() ?: error("Cannot open file"), "Folder: $relative") } ?: error("Cannot open file")
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            errors += "$relative: ${exception.message}"
                        }
                        indexed++
                        if (indexed % 25 == 0) progress(indexed)
                    }
                }
            }
            walk(tree.uri, "", 0)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            return Scan(previous, "Scan incomplete; showing previous catalog. ${exception.message}")
        }
        coroutineContext.ensureActive()
        // Publish only if the same folder is still selected, so trainers of a replaced folder are not restored.
        if (folder != root) return Scan(previous, "Folder changed; refresh the newly selected folder.")
        val merged = catalog.replaceFolder(found)
        // Cleared only after replaceFolder, so a failure before this point leaves needsScan true.
        if (!prefs.edit().putBoolean("scanNeeded", false).commit()) error("Cannot save trainer index status")
        progress(indexed)
        // Example: 40 files that merge returns as 37 entries report 3 duplicates.
        val duplicates = found.size - TrainerCatalog.merge(found).size
        // Only the first five error lines are appended to the summary.
        return Scan(merged, "${merged.size} trainers found; $duplicates duplicate files; ${errors.size} invalid/unreadable.${if (errors.isEmpty()) "" else "\n" + errors.take(5).joinToString("\n")}")
    }

    /**
     * Takes the same mutex as scan, so an import waits for a running scan to finish.
     */
    suspend fun importFiles(entries: List<TrainerEntry>) {
        mutex.withLock { catalog.add(entries) }
    }
}
