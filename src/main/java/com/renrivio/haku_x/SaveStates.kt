/*
 * Saves, loads and deletes save-state slots for NativeCoreActivity through a SaveStateStore that
 * maps each slot to a state file and a thumbnail. Save and load run the native call on a
 * background thread behind a non-cancelable progress dialog, then return to the UI thread to
 * report an error or go on. A successful save captures a frame and writes a scaled JPEG thumbnail
 * on another thread. A passed check before loading copies the slot thumbnail to RelaunchActivity's
 * held frame and restarts into the state file.
 */
package com.renrivio.haku_x

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.KeyEvent
import android.widget.Toast

import com.renrivio.haku_x.data.SaveStateStore

import java.io.File
import kotlin.math.max
import kotlin.math.min

/** Save-state slots: saving, loading and deleting, with progress dialogs and thumbnails. */
class SaveStates(
    private val activity: NativeCoreActivity,
    gameKey: String,
    discUri: String?,
    private val showDialog: (AlertDialog.Builder) -> AlertDialog,
    private val captureFrame: ((Bitmap?) -> Unit) -> Unit,
) {
    val store = SaveStateStore(activity, gameKey, discUri)

    fun state(slot: Int): File = store.state(slot)
    fun info(slot: Int): SaveSlotInfo = SaveSlotInfo.read(slot, store.state(slot), store.thumb(slot))
    fun deleteSlot(slot: Int, done: () -> Unit) = confirmDelete(slot, done)

    /**
     * done runs on every path: when saving is not allowed, after the failure dialog, or after the
     * success toast.
     */
    fun save(slot: Int, done: () -> Unit = {}) {
        if (!activity.allowImportedPatchStates()) {
            done()
            return
        }
        store.prepare()
        val progress = showDialog(
            AlertDialog.Builder(activity)
                .setView(BusyView(activity, activity.getString(R.string.state_saving, slot)).view)
                .setCancelable(false),
        )
        Thread {
            // A non-null result or a thrown exception's message counts as failure, and only null
            // goes on to the thumbnail step.
            val error = runCatching {
                NativeCoreActivity.nativeSaveState(store.state(slot).absolutePath)
            }.getOrElse { it.message ?: "Save failed" }
            activity.runOnUiThread {
                if (error != null) {
                    progress.dismiss()
                    showDialog(
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.state_save_failed_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null),
                    )
                    done()
                    return@runOnUiThread
                }
                captureFrame { frame ->
                    Thread {
                        val thumb = store.thumb(slot)
                        // The JPEG is written to a .tmp sibling and then renamed over the
                        // thumbnail, so a partial JPEG never sits at the thumbnail path.
                        val tmp = File(thumb.parentFile, thumb.name + ".tmp")
                        val ok = runCatching {
                            requireNotNull(frame)
                            val maxW = 480
                            val maxH = 270
                            // The frame only shrinks and keeps its aspect ratio. A 1920x1080 frame
                            // gives scale 0.25 and becomes 480x270, while a 320x180 frame keeps
                            // scale 1.
                            val scale = min(1f, min(maxW.toFloat() / frame.width, maxH.toFloat() / frame.height))
                            val bitmap = Bitmap.createScaledBitmap(
                                frame,
                                max(1, (frame.width * scale).toInt()),
                                max(1, (frame.height * scale).toInt()),
                                true,
                            )
                            try {
                                tmp.outputStream().use { out ->
                                    check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out))
                                }
                                check(tmp.renameTo(thumb))
                            } finally {
                                // createScaledBitmap can return the source itself when the size is
                                // unchanged, so in that case the bitmap is recycled only once.
                                if (bitmap !== frame) bitmap.recycle()
                                frame.recycle()
                            }
                        }.isSuccess
                        // If the thumbnail fails, the slot is left with no thumbnail, yet the save
                        // is still reported as done.
                        if (!ok) {
                            tmp.delete()
                            thumb.delete()
                        }
                        activity.runOnUiThread {
                            progress.dismiss()
                            Toast.makeText(activity, activity.getString(R.string.state_saved, slot), Toast.LENGTH_SHORT).show()
                            done()
                        }
                    }.start()
                }
            }
        }.start()
    }

    fun load(slot: Int) {
        if (!activity.allowStateLoad()) return
        val file = store.state(slot)
        val progress = showDialog(
            AlertDialog.Builder(activity)
                .setView(BusyView(activity, activity.getString(R.string.state_loading, slot)).view)
                .setCancelable(false),
        )
        Thread {
            val error = runCatching {
                // The state file is checked first, so a bad file shows an error instead of
                // restarting the core.
                NativeCoreActivity.nativeStateCheck(file.absolutePath)
            }.getOrElse { it.message ?: "Load failed" }
            activity.runOnUiThread {
                if (error != null) {
                    progress.dismiss()
                    showDialog(
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.state_load_failed_title)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null),
                    )
                    return@runOnUiThread
                }
                val held = RelaunchActivity.heldFrame(activity)
                // If the copy fails, the held frame is deleted so the relaunch screen does not
                // show an older frame.
                runCatching { store.thumb(slot).copyTo(held, overwrite = true) }.onFailure { held.delete() }
                progress.dismiss()
                activity.restartInto(file.absolutePath)
            }
        }.start()
    }

    fun confirmDelete(slot: Int, onDeleted: () -> Unit) {
        showDialog(
            AlertDialog.Builder(activity)
                .setTitle(R.string.state_delete_title)
                .setMessage(activity.getString(R.string.state_delete_message, slot))
                .setPositiveButton(R.string.state_delete) { _, _ ->
                    store.delete(slot)
                    // Deletion happens only on the confirm button, and cancel does nothing.
                    onDeleted()
                }
                .setNegativeButton(android.R.string.cancel, null),
        )
    }

    companion object {
        /**
         * Holds the gamepad X, Delete and Forward Delete key codes.
         */
        val DELETE_KEYS = setOf(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL)
    }
}
