/*
 * Checks Storage's handling of a documents tree grant: a document inside the tree is readable once
 * the tree's permission is persisted, a tree whose name only starts the same way is not, and
 * folderPlace gives a readable label for the tree.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun aTreeGrantCoversItsDocumentsOnly() {
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames")
        val disc = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Games/halo.iso")
        // Before the grant, nothing is readable.
        assertFalse(Storage.hasReadPermission(context, disc))
        Storage.persistPermission(context, tree)
        assertTrue(Storage.hasReadPermission(context, disc))
        val beside = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames2")
        // primary:Games2 shares the prefix primary:Games but is a different tree.
        assertFalse(Storage.hasReadPermission(context, beside))
        // The primary volume is labelled as internal storage.
        assertEquals("Internal storage/Games", Storage.folderPlace(context, tree))
    }
}
