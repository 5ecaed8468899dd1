// Stand-in for androidx.documentfile.provider.DocumentFile, which is not served for the JVM: a file
// or folder behind a file: URI (java.io.File), or a document of a tree or single URI the system
// picker returns, reached through the ContentResolver and DocumentsContract as Android's does.
package androidx.documentfile.provider

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import java.io.File

abstract class DocumentFile internal constructor() {
	abstract val uri: Uri
	abstract val name: String?
	abstract val type: String?
	abstract val isDirectory: Boolean
	abstract val isFile: Boolean
	abstract fun length(): Long
	abstract fun exists(): Boolean
	abstract fun canRead(): Boolean
	abstract fun listFiles(): Array<DocumentFile>
	abstract fun createFile(mimeType: String, displayName: String): DocumentFile?
	abstract fun createDirectory(displayName: String): DocumentFile?
	abstract fun delete(): Boolean

	fun findFile(displayName: String): DocumentFile? = listFiles().firstOrNull { it.name == displayName }

	companion object {
		fun fromFile(file: File): DocumentFile = RawDocumentFile(file)

		fun fromSingleUri(context: Context, singleUri: Uri): DocumentFile? =
			if (singleUri.scheme == "file") singleUri.path?.let { RawDocumentFile(File(it)) }
			else ContentDocumentFile(context, singleUri, tree = false)

		fun fromTreeUri(context: Context, treeUri: Uri): DocumentFile? {
			if (treeUri.scheme == "file") return treeUri.path?.let { RawDocumentFile(File(it)) }
			val id = if (DocumentsContract.isDocumentUri(context, treeUri)) DocumentsContract.getDocumentId(treeUri)
			else DocumentsContract.getTreeDocumentId(treeUri)
			return ContentDocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id), tree = true)
		}
	}
}

private class RawDocumentFile(private val file: File) : DocumentFile() {
	override val uri: Uri get() = Uri.fromFile(file)
	override val name: String get() = file.name
	override val type: String?
		get() = if (file.isDirectory) null
		else MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
	override val isDirectory get() = file.isDirectory
	override val isFile get() = file.isFile
	override fun length() = file.length()
	override fun exists() = file.exists()
	override fun canRead() = file.canRead()
	override fun listFiles() = file.listFiles().orEmpty().map { RawDocumentFile(it) as DocumentFile }.toTypedArray()
	override fun createFile(mimeType: String, displayName: String): DocumentFile? {
		val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
		// A name that already ends in the type's extension is kept as it is here, whereas
		// androidx's RawDocumentFile appends the extension whenever the MIME type maps to one, so
		// "a.txt" as text/plain would become "a.txt.txt" there.
		val target = File(file, if (ext != null && !displayName.endsWith(".$ext")) "$displayName.$ext" else displayName)
		return runCatching { target.createNewFile(); RawDocumentFile(target) }.getOrNull()
	}
	override fun createDirectory(displayName: String) = File(file, displayName).takeIf { it.isDirectory || it.mkdir() }?.let { RawDocumentFile(it) }
	override fun delete() = file.deleteRecursively()
}

private class ContentDocumentFile(private val context: Context, override val uri: Uri, private val tree: Boolean) : DocumentFile() {
	private fun query(column: String): String? = runCatching {
		context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null }
	}.getOrNull()

	override val name get() = query(Document.COLUMN_DISPLAY_NAME)
	override val type get() = query(Document.COLUMN_MIME_TYPE)?.takeIf { it != Document.MIME_TYPE_DIR }
	override val isDirectory get() = query(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR
	override val isFile get() = query(Document.COLUMN_MIME_TYPE).let { !it.isNullOrEmpty() && it != Document.MIME_TYPE_DIR }
	override fun length() = query(Document.COLUMN_SIZE)?.toLongOrNull() ?: 0L
	override fun exists() = query(Document.COLUMN_DOCUMENT_ID) != null
	/**
	 * This stub checks only for a non-empty MIME type, whereas androidx's version first requires
	 * that the caller holds read permission on the URI.
	 */
	override fun canRead() = !query(Document.COLUMN_MIME_TYPE).isNullOrEmpty()

	override fun listFiles(): Array<DocumentFile> {
		if (!tree) throw UnsupportedOperationException()
		val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
		return runCatching {
			context.contentResolver.query(children, arrayOf(Document.COLUMN_DOCUMENT_ID), null, null, null)?.use { c ->
				buildList { while (c.moveToNext()) add(ContentDocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)), true)) }
			}
		}.getOrNull().orEmpty().toTypedArray()
	}

	override fun createFile(mimeType: String, displayName: String): DocumentFile? {
		if (!tree) throw UnsupportedOperationException()
		return runCatching { DocumentsContract.createDocument(context.contentResolver, uri, mimeType, displayName) }.getOrNull()
			?.let { ContentDocumentFile(context, it, true) }
	}

	override fun createDirectory(displayName: String) = createFile(Document.MIME_TYPE_DIR, displayName)

	override fun delete() = runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }.getOrDefault(false)
}
