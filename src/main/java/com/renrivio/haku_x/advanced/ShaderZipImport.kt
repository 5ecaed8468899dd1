package com.renrivio.haku_x.advanced

import android.content.Context
import android.net.Uri
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shader Browser's ZIP import: opens the picked content URI and imports it into [store],
 * stopping once [cancel] is set.
 */
private class ShaderZipImport(
    private val context: Context,
    private val uri: Uri,
    private val store: ShaderStore,
    private val cancel: AtomicBoolean
) {
    /**
     * A null stream from the resolver becomes an exception, so callers see a failure instead of a
     * zero count.
     */
    suspend operator fun invoke(): Int = (context.contentResolver.openInputStream(uri)
            ?: error("Could not open ZIP")).use {
            // The stream is closed by use even if the import throws or stops early.
            stream -> store.import(stream) { cancel.get() }
        }
}
