package com.renrivio.haku_x.advanced

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shader browser's "fetch official shaders" flow: downloads into the cache directory,
 * posts progress text through [scope] and imports the fetched archive into [store].
 * Stops once [cancel] is set or [job] is no longer active.
 */
private class ShaderDownloadFetch(
    private val context: Context,
    private val cancel: AtomicBoolean,
    private val job: Job?,
    private val scope: CoroutineScope,
    private val progress: MutableState<String?>,
    private val store: ShaderStore
) {
    /**
     * The stop check counts a null or finished job as cancelled, so work also halts when the
     * launching coroutine ends, not only when the flag is set.
     */
    suspend operator fun invoke(): Int = ShaderDownload.fetch(
            context.cacheDir,
            { cancel.get() || job?.isActive != true },
            { message ->
                scope.launch { progress.value = message }
                // The callback must return Unit, and launch returns a Job.
                Unit
            },
            { zip: File -> store.importOfficial(zip) { cancel.get() || job?.isActive != true } }
        )
}
