package com.renrivio.haku_x

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

/**
 * The system's external-storage documents provider, backed by a folder: what the folder picker's
 * tree URIs reach on a phone. Document ids are "primary:" plus the path under [dir], as on Android.
 * `TestDocuments.install(dir)` registers it; `tree("Games")` is the URI the picker would return for
 * dir/Games.
 */
class TestDocuments : DocumentsProvider() {
	lateinit var dir: File

	/** Runs on the thread opening a document for writing, before it opens: a test can hold the writer here. */
	@Volatile var beforeWrite: ((documentId: String) -> Unit)? = null

	/**
	 * "primary:" alone names the folder itself, and "primary:Games/a" names dir/Games/a.
	 */
	private fun file(id: String) = File(dir, id.removePrefix("primary:"))
	/**
	 * Ids always use '/', whatever the platform separator, so they match the "primary:$path"
	 * strings that tree() and document() build.
	 */
	private fun id(file: File) = "primary:" + file.relativeTo(dir).path.replace(File.separatorChar, '/')

	private fun row(c: MatrixCursor, f: File) {
		val folder = f.isDirectory
		// Every document offers write, delete and move. Only folders also offer creating children.
		val flags = Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_MOVE or
			(if (folder) Document.FLAG_DIR_SUPPORTS_CREATE else 0)
		c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.name)
			.add(Document.COLUMN_MIME_TYPE, if (folder) Document.MIME_TYPE_DIR else "application/octet-stream")
			.add(Document.COLUMN_SIZE, if (folder) null else f.length()).add(Document.COLUMN_FLAGS, flags)
			.add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
	}

	/**
	 * A null projection asks for every column that row() fills.
	 */
	private fun cursor(projection: Array<out String>?) = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID,
		Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED))

	override fun onCreate() = true

	override fun queryRoots(projection: Array<out String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE)).apply {
		newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:").add(Root.COLUMN_TITLE, "Internal storage")
	}

	/**
	 * A missing document gives an empty cursor, not an exception.
	 */
	override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
		cursor(projection).apply { file(documentId).takeIf { it.exists() }?.let { row(this, it) } }

	override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
		cursor(projection).apply { file(parentDocumentId).listFiles().orEmpty().sortedBy { it.name }.forEach { row(this, it) } }

	/**
	 * Under the root "primary:" a child id just has to start with "primary:". Under
	 * "primary:Games" it must start with "primary:Games/", so "primary:GamesOld" is not a child.
	 */
	override fun isChildDocument(parentDocumentId: String, documentId: String) =
		documentId.startsWith(parentDocumentId.trimEnd('/') + if (parentDocumentId.endsWith(":")) "" else "/")

	override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor {
		// Modes "w", "rw" and "wt" all contain 'w'. The hook runs before the file is opened, so a
		// test that blocks here holds the writer back.
		if ('w' in mode) beforeWrite?.invoke(documentId)
		return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))
	}

	override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
		val f = File(file(parentDocumentId), displayName)
		// An existing name is not renamed: its id comes back as it is.
		if (mimeType == Document.MIME_TYPE_DIR) f.mkdirs() else f.createNewFile()
		return id(f)
	}

	override fun deleteDocument(documentId: String) {
		file(documentId).deleteRecursively()
	}

	override fun moveDocument(sourceDocumentId: String, sourceParentDocumentId: String, targetParentDocumentId: String): String {
		val from = file(sourceDocumentId)
		val to = File(file(targetParentDocumentId), from.name)
		// renameTo reports failure by returning false, so check turns that into an error.
		check(from.renameTo(to)) { "can't move $from" }
		return id(to)
	}

	/**
	 * What the resolver reaches: Robolectric's resolver asks the old query form, which
	 * DocumentsProvider refuses (a phone's resolver asks the Bundle form), so this front passes
	 * each call on in the form the documents provider takes.
	 */
	class Front : ContentProvider() {
		lateinit var docs: TestDocuments
		override fun onCreate() = true
		override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
			docs.query(uri, projection, null as Bundle?, null)
		override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?) =
			docs.query(uri, projection, queryArgs, cancellationSignal)
		override fun getType(uri: Uri) = docs.getType(uri)
		override fun call(method: String, arg: String?, extras: Bundle?) = docs.call(method, arg, extras)
		override fun openFile(uri: Uri, mode: String) = docs.openFile(uri, mode)
		/**
		 * Documents are created, moved and deleted through call(), so these forms are never
		 * needed.
		 */
		override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
		override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
		override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
	}

	companion object {
		const val AUTHORITY = "com.android.externalstorage.documents"

		/** Registers the provider for [AUTHORITY], serving the files under [dir]. */
		fun install(dir: File): TestDocuments {
			val info = ProviderInfo().apply {
				authority = AUTHORITY
				exported = true
				grantUriPermissions = true
				// DocumentsProvider refuses to attach unless the provider is exported, grants URI
				// permissions and both permissions are MANAGE_DOCUMENTS.
				readPermission = Manifest.permission.MANAGE_DOCUMENTS
				writePermission = Manifest.permission.MANAGE_DOCUMENTS
			}
			val provider = Robolectric.buildContentProvider(TestDocuments::class.java).create(info).get()
			// This is set after create(), which is safe only because onCreate() never reads dir.
			provider.dir = dir.apply { mkdirs() }
			val front = Robolectric.buildContentProvider(Front::class.java).create(info).get()
			front.docs = provider
			// The front is registered, not the provider, so every resolver call goes through the
			// form translation.
			ShadowContentResolver.registerProviderInternal(AUTHORITY, front)
			return provider
		}

		/** The tree URI the folder picker returns for [path] under the provider's folder. */
		fun tree(path: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:$path")

		/** The document URI of [path] (under the folder) reached through [tree]. */
		fun document(tree: Uri, path: String): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:$path")
	}
}
