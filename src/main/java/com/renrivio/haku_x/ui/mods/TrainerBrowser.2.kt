package com.renrivio.haku_x.ui.mods

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.renrivio.haku_x.data.TrainerLibrary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads the cached trainer catalog, then rescans the library when asked to or when it needs a scan. */
internal fun refresh(
    scope: CoroutineScope,
    scanJob: MutableState<Job?>,
    library: TrainerLibrary,
    scanning: MutableState<Boolean>,
    entries: MutableState<List<TrainerLibrary.Entry>>,
    message: MutableState<String?>,
    revision: MutableIntState,
    rebuild: Boolean,
) {
    // Only one scan may write the shared state, so any earlier scan is stopped first.
    scanJob.value?.cancel()
    scanJob.value = scope.launch {
        scanning.value = true
        try {
            // The cached catalog is shown first; a full scan only follows when needed.
            val cached = withContext(Dispatchers.IO) { library.cachedScan() }
            entries.value = cached.entries
            message.value = cached.message
            if (rebuild || library.needsScan) {
                // This scan's own job, so the worker can tell when it has been cancelled.
                val self = coroutineContext[Job]
                message.value = "Indexing trainer folder…"
                val full = withContext(Dispatchers.IO) {
                    library.scan(
                        cancelled = { self?.isCancelled == true || !scope.isActive },
                        onProgress = { message.value = it },
                    )
                }
                entries.value = full.entries
                message.value = full.message
            }
            // The revision only advances after a load or scan completes without failing.
            revision.intValue++
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a replaced or disposed scan is never reported as a
            // scan error.
            throw e
        } catch (e: Exception) {
            message.value = "Cannot scan trainer library: ${e.message}"
        } finally {
            // A cancelled scan leaves the flag alone, because the scan that replaced it has
            // already set it and will clear it when it finishes.
            if (isActive) scanning.value = false
        }
    }
}

/**
 * Registers a content observer on the trainer folder, if one is set, and
 * unregisters it again when the effect is disposed.
 */
internal fun DisposableEffectScope.folderObserverEffect(
    scope: CoroutineScope,
    writingNow: State<Boolean>,
    message: MutableState<String?>,
    folder: MutableState<Uri?>,
    context: Context,
): DisposableEffectResult {
    var pending: Job? = null
    val main = Handler(Looper.getMainLooper())
    val observer = object : android.database.ContentObserver(main) {
        override fun onChange(selfChange: Boolean) {
            // Only the latest change notification's job is kept.
            pending?.cancel()
            pending = scope.launch {
                // Changes while `writingNow` is true get no message.
                if (!writingNow.value) message.value = "Trainer folder changed"
            }
        }
    }
    val current = folder.value
    // A missing folder or a failed registration leaves `registered` false, so dispose skips
    // unregistering.
    val registered = current != null && runCatching {
        context.contentResolver.registerContentObserver(current, true, observer)
    }.isSuccess
    return onDispose {
        if (registered) context.contentResolver.unregisterContentObserver(observer)
        pending?.cancel()
    }
}
