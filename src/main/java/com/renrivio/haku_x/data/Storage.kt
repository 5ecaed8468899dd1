package com.renrivio.haku_x.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.renrivio.haku_x.R
import java.io.File

/** Access to the folders and files the user picked through the system's document picker. */
object Storage {
    /**
     * True when a persisted read grant covers [uri] (the uri itself, or the tree a document was
     * found in), or when it is a file: uri of an existing file.
     */
    fun hasReadPermission(context: Context, uri: Uri): Boolean {
        if (uri.scheme == "file") return uri.path?.let { File(it).exists() } == true
        val target = uri.toString()
        return context.contentResolver.persistedUriPermissions.any {
            val granted = it.uri.toString()
            it.isReadPermission && (target == granted || target.startsWith("$granted/"))
        }
    }

    /**
     * Keeps access to [uri] across restarts: read, and write too when [write] is set (the games
     * folder needs it, as conversions write beside the disc). Uris that can't hold a grant (plain
     * files, documents handed over by another app) are left as they are.
     */
    fun persistPermission(context: Context, uri: Uri, write: Boolean = true) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
            (if (write) Intent.FLAG_GRANT_WRITE_URI_PERMISSION else 0)
        try {
            context.contentResolver.takePersistableUriPermission(uri, flags)
        } catch (_: SecurityException) {
        }
    }

    /** A folder is ready when it is set, still granted, and there as a folder. */
    fun isFolderReady(context: Context, uri: Uri?): Boolean {
        if (uri == null || !hasReadPermission(context, uri)) return false
        val tree = DocumentFile.fromTreeUri(context, uri) ?: return false
        return tree.exists() && tree.isDirectory
    }

    /** The folder's own name, or where it is when the provider doesn't give one. */
    fun folderLabel(context: Context, uri: Uri): String =
        DocumentFile.fromTreeUri(context, uri)?.name
            ?: runCatching { folderPlace(context, uri) }.getOrDefault(uri.toString())

    /**
     * Where the folder is, for example "Internal storage/Games" for the tree "primary:Games". Throws
     * for a uri that is neither a file nor a document tree.
     */
    fun folderPlace(context: Context, uri: Uri): String {
        if (uri.scheme == "file") return requireNotNull(uri.path)
        val id = DocumentsContract.getTreeDocumentId(uri)
        val volume = context.getString(
            if (id.substringBefore(':') == "primary") R.string.storage_internal else R.string.storage_removable,
        )
        val path = id.substringAfter(':', "")
        return if (path.isEmpty()) volume else "$volume/$path"
    }
}
