/*
 * Builds a chain of AlertDialogs, through the injected dialog function, for choosing a shader
 * preset for the current game or globally, editing its numeric parameters, downloading or
 * importing shader packs, and retrying a preset. Every settings change goes through change(),
 * which saves via ShaderStore, applies for the current game, then reports with a toast. Reading
 * parameters, downloading and importing run on plain background threads and post results back with
 * runOnUiThread. The busy flag is set and cleared only on the UI thread, so at most one of those
 * jobs runs at a time. Import only finishes if the host activity forwards its results to
 * activityResult.
 */
package com.renrivio.haku_x.advanced

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.ShaderSettingsActivity
import java.util.concurrent.atomic.AtomicBoolean

/** Dialog menus for choosing shader presets, editing their parameters and installing shader packs. */
class ShaderMenu(
    private val activity: NativeCoreActivity,
    private val dialog: (AlertDialog.Builder) -> AlertDialog,
    private val game: () -> String,
) {
    /**
     * One adjustable preset parameter parsed from native output; min and max bound what edit()
     * accepts, while step is only displayed.
     */
    data class Parameter(
        val name: String,
        val description: String,
        val initial: Float,
        val min: Float,
        val max: Float,
        val step: Float,
    )

    private val store = ShaderStore(activity)
    /**
     * True while a parameter read, download or import runs; a new one is refused until the
     * worker's UI-thread callback clears it.
     */
    private var busy = false

    private fun toast(message: String) =
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    /**
     * Tapping a row runs the action paired with its label; Back closes the list without running
     * anything.
     */
    private fun choice(title: String, items: List<Pair<String, () -> Unit>>) {
        dialog(
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items.map { it.first }.toTypedArray()) { _, index -> items[index].second() }
                .setNegativeButton("Back", null)
        )
    }

    fun show() {
        // Failing to install the built-in examples only produces a toast, and the menu still
        // opens.
        runCatching { store.installBuiltins() }
            .onFailure { toast("Could not install examples: ${it.message}") }
        val current = store.selected(game())
        // Shows only the last path segment, so "crt/royale.slangp" becomes "royale.slangp"; an
        // empty preset path shows "Off".
        val currentName = current.preset.substringAfterLast('/').ifEmpty { "Off" }
        choice(
            "Slang shaders · $currentName",
            listOf(
                "Shader status" to {
                    dialog(
                        AlertDialog.Builder(activity)
                            .setTitle("Shader status")
                            .setMessage(NativeCoreActivity.nativeShaderStatus())
                            .setPositiveButton("Close", null)
                    )
                },
                "Preset for this game${if (store.hasOverride(game())) " · override" else " · using global"}" to {
                    select(game())
                },
                "Global preset" to {
                    select(null)
                },
                "Parameters for this game" to { parameters(game()) },
                "Global parameters" to { parameters(null) },
                "Use global settings for this game" to { change { store.reset(game()) } },
                "Download shaders (Libretro)" to ::download,
                "Import shader pack ZIP" to ::import,
                "Retry selected preset" to {
                    // Settings are applied again first so the retried preset is the current
                    // selection for this game; a preset that cannot be applied is reported.
                    runCatching { store.apply(game()); NativeCoreActivity.nativeRetryShader() }
                        .onSuccess { toast("Retry queued; resume the game") }
                        .onFailure { toast(it.message ?: "Could not apply shader settings") }
                },
                "Turn post-render shaders Off for this game" to { change { store.save(game(), ShaderSelection()) } },
            )
        )
    }

    /**
     * If the action throws, apply is skipped and the exception message is toasted; otherwise the
     * settings are applied for the current game even when a global scope was saved.
     */
    private fun change(action: () -> Unit) {
        runCatching {
            action()
            store.apply(game())
        }.onSuccess {
            toast("Saved. Resume to apply; check Shader status if unchanged.")
        }.onFailure { toast(it.message ?: "Could not save shader settings") }
    }

    /** Open the dedicated preset browser for the given scope. */
    fun select(scope: String?) {
        ShaderSettingsActivity.open(activity, scope, refresh = true)
    }

    private fun parameters(scope: String?) {
        if (busy) return toast("Shader operation in progress")
        // This snapshot is compared again once the worker finishes, so results for a stale
        // selection are thrown away.
        val selection = store.selected(scope)
        if (selection.preset.isEmpty()) return toast("Select a preset first")
        busy = true
        toast("Reading parameters…")
        Thread {
            val result = runCatching {
                val preset = store.file(selection.preset).absolutePath
                val serialized = NativeCoreActivity.nativeShaderParameters(preset)
                    ?: error("Could not read preset; check sources and include paths")
                // Each line: name, description, initial, min, max, step separated by tabs
                serialized.lines().filter { it.isNotBlank() }.mapNotNull { line ->
                    val fields = line.split('\t')
                    // Lines without exactly six fields are skipped; a field that is not a number
                    // makes toFloat throw, which fails the whole read.
                    if (fields.size != 6) null
                    else Parameter(
                        fields[0], fields[1], fields[2].toFloat(), fields[3].toFloat(),
                        fields[4].toFloat(), fields[5].toFloat(),
                    )
                }
            }
            // busy is cleared before the finishing check, so a later menu can start another job
            // even when this result is dropped.
            activity.runOnUiThread {
                busy = false
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (store.selected(scope) != selection) return@runOnUiThread toast("Settings changed; reopen Parameters")
                // Each row shows the saved override if there is one, otherwise the preset's
                // initial value; the last row saves an empty map to return to preset defaults.
                result.onSuccess { parameters ->
                    if (parameters.isEmpty()) toast("No adjustable parameters") else
                        choice(
                            "Shader parameters",
                            parameters.map { parameter ->
                                val value = selection.parameters[parameter.name] ?: parameter.initial
                                "${parameter.description}: $value" to { edit(scope, selection, parameter, value) }
                            } + ("Reset parameters to preset defaults" to { change { store.save(scope, selection.copy(parameters = emptyMap())) } }),
                        )
                }.onFailure { toast(it.message ?: "Could not read parameters") }
            }
        }.start()
    }

    /**
     * Opens a numeric entry dialog for one parameter and saves the accepted value into the given
     * scope's selection.
     */
    private fun edit(
        scope: String?,
        selection: ShaderSelection,
        parameter: Parameter,
        value: Float,
    ) {
        val input = EditText(activity).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or
                android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
            setText(value.toString())
            selectAll()
        }
        // Save is created with no listener and replaced below, so rejected input keeps the dialog
        // open; a handler given to the builder would always close it.
        val alert = dialog(
            AlertDialog.Builder(activity)
                .setTitle(parameter.description)
                .setMessage("Range ${parameter.min} – ${parameter.max}; step ${parameter.step}")
                .setView(input)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
        )
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val parsed = input.text.toString().toFloatOrNull()
            // With min 0 and max 1, "1.5" is rejected, and "NaN" parses but fails isFinite, so
            // both show an error.
            if (parsed == null || !parsed.isFinite() || parsed < parameter.min || parsed > parameter.max) {
                input.error = "Enter a value within range"
                return@setOnClickListener
            }
            // The new value is merged into the parameters of the selection captured when the list
            // was built, keeping the other overrides it held.
            change { store.save(scope, selection.copy(parameters = selection.parameters + (parameter.name to parsed))) }
            alert.dismiss()
        }
    }

    private fun download() {
        if (busy) return toast("Shader operation in progress")
        busy = true
        // Shared by the Cancel button, the cancel listener and the worker's stop checks, so
        // cancelling is seen across threads.
        val cancelled = AtomicBoolean(false)
        val alert = dialog(
            AlertDialog.Builder(activity)
                .setTitle("Downloading shaders")
                .setMessage("Connecting to Libretro's official shader repository…")
                .setNegativeButton("Cancel") { _, _ -> cancelled.set(true) }
        )
        // A stray touch outside the dialog cannot dismiss it; Back still cancels through the
        // listener below.
        alert.setCanceledOnTouchOutside(false)
        alert.setOnCancelListener { cancelled.set(true) }
        Thread {
            val result = runCatching {
                // Progress messages are posted to the UI thread and dropped once the dialog is
                // gone; the archive handler's preset count becomes the result.
                ShaderDownload.fetch(
                    activity.cacheDir,
                    { cancelled.get() || activity.isDestroyed },
                    { message ->
                        activity.runOnUiThread { if (alert.isShowing) alert.setMessage(message) }
                    },
                ) { archive ->
                    store.importOfficial(archive) { cancelled.get() || activity.isDestroyed }
                }
            }
            activity.runOnUiThread {
                busy = false
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                alert.dismiss()
                // A cancelled download closes its dialog without any toast, whether it ended in
                // success or failure.
                if (!cancelled.get()) {
                    val message = result.fold(
                        { presets -> "Installed $presets Libretro presets. Choose one from Preset for this game or Global preset." },
                        { "Download failed: ${it.message}. You can retry or import a ZIP." },
                    )
                    toast(message)
                }
            }
        }.start()
    }

    /**
     * busy is not set here; activityResult sets it once a file has actually been picked.
     */
    private fun import() {
        if (busy) return toast("Shader operation in progress")
        runCatching {
            // Any MIME type is offered; whether the file is a usable ZIP is decided by
            // store.import.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            activity.startActivityForResult(intent, REQUEST_IMPORT)
        }.onFailure { toast("Could not open file picker") }
    }

    /**
     * Returns true whenever the request code is this menu's, even when the picker was cancelled,
     * so the caller treats the result as consumed.
     */
    fun activityResult(request: Int, result: Int, data: Intent?): Boolean {
        if (request != REQUEST_IMPORT) return false
        val uri = if (result == Activity.RESULT_OK) data?.data else null
        // A file picked while another job runs is ignored without any message.
        if (uri == null || busy) return true
        busy = true
        toast("Importing shader pack…")
        Thread {
            val outcome = runCatching {
                // A null stream becomes a failure; use closes the stream after the import.
                activity.contentResolver.openInputStream(uri)?.use { store.import(it) }
                    ?: error("Could not open ZIP")
            }
            activity.runOnUiThread {
                busy = false
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val message = outcome.fold(
                    { presets -> "Imported $presets presets. Choose one from the preset menu." },
                    { "Import failed: ${it.message}" },
                )
                toast(message)
            }
        }.start()
        return true
    }

    private companion object {
        /**
         * Request code that routes the picker's result back to activityResult; it must differ from
         * other request codes the activity uses.
         */
        const val REQUEST_IMPORT = 9012
    }
}
