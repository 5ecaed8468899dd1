// Stand-in for androidx.activity.result.contract, which is not served for the JVM: the document
// contracts the app uses, building the system picker's intents and reading back what it returns.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

/**
 * Unlike androidx's class, this one has no getSynchronousResult, so every launch starts the
 * contract's intent.
 */
abstract class ActivityResultContract<I, O> {
	abstract fun createIntent(context: Context, input: I): Intent
	abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {
	open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
		override fun createIntent(context: Context, input: Array<String>) = Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
		override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
	}

	open class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
		override fun createIntent(context: Context, input: Array<String>) = Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, input)
			.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).setType("*/*")
		override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
			if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
			val uris = LinkedHashSet<Uri>()
			intent.data?.let(uris::add)
			intent.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(uris::add) }
			return uris.toList()
		}
	}

	open class OpenDocumentTree : ActivityResultContract<Uri?, Uri?>() {
		override fun createIntent(context: Context, input: Uri?) = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
			.apply { if (input != null) putExtra(DocumentsContract.EXTRA_INITIAL_URI, input) }
		override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
	}

	open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
		override fun createIntent(context: Context, input: String) = Intent(Intent.ACTION_CREATE_DOCUMENT)
			.setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
		override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
	}
}
