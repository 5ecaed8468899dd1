/*
 * Builds the Android dialogs that configure the RenderUpdate pre-shader stage, either for the
 * current game or for the global defaults, which are addressed by a null scope. show() is the
 * entry menu. From it, edit() builds a form whose local variables track the user's choices until
 * Apply saves them. stacking() toggles one global flag. Every write goes through change(), which
 * does the store work on a background thread, re-applies shaders and uses the busy flag to drop
 * changes that overlap one still running.
 */
package com.renrivio.haku_x.advanced

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.renrivio.haku_x.NativeCoreActivity
import kotlin.math.roundToInt
import kotlin.text.substringAfterLast

/**
 * edit() reads the positive button right after calling dialog, and getButton only returns a button
 * once the dialog is created, so dialog must return an already created dialog. game yields the key
 * used as the per-game scope.
 */
class RenderUpdateMenu(private val activity: NativeCoreActivity, private val dialog: (AlertDialog.Builder) -> AlertDialog, private val game: () -> String) {
    private val store = ShaderStore(activity)
    private var busy = false
    /**
     * A selection that RenderUpdate.mode cannot map to a known mode (null) is shown as "Custom
     * preset".
     */
    fun label(selection: ShaderSelection) = RenderUpdate.mode(selection)?.label ?: "Custom preset"

    fun show() {
        // The scope is read once, so every label and action in this menu refers to the same game
        // even if game() later returns another.
        val scope = game()
        val items = listOf(
            "This game · ${label(store.renderSelected(scope))}${if (store.renderHasOverride(scope)) " · override" else " · using global"}" to { edit(scope) },
            "Global defaults · ${label(store.renderSelected(null))}" to { edit(null) },
            "Use global settings for this game" to { change { store.resetRender(scope) } },
            "Experimental stacking · ${if (store.getAllowStacking()) "ON" else "OFF"}" to { stacking() },
            "Post-render shader · ${store.selected(scope).preset.substringAfterLast('/').ifEmpty { "Off" }}" to { ShaderMenu(activity, dialog, game).show() },
            "Shader status" to { dialog(AlertDialog.Builder(activity).setTitle("RenderUpdate · shader status")
                .setMessage(NativeCoreActivity.nativeShaderStatus()).setPositiveButton("Close", null)) },
        )
        // Labels and actions are kept as pairs, so the clicked index `which` selects the action
        // that belongs to the label shown at that position.
        dialog(AlertDialog.Builder(activity).setTitle("RenderUpdate")
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton("Back", null))
    }

    fun stacking() {
        // The flag is read once. The button text and the value written (its negation) both follow
        // the state at the time the dialog opened.
        val enabled = store.getAllowStacking()
        dialog(AlertDialog.Builder(activity)
            .setTitle("Experimental rendering stack")
            .setMessage(
                "Opt in to running RenderUpdate BEFORE the selected CRT/custom Slang preset in the same frame. " +
                    "This adds GPU work, memory use and shader compilation. It can lower FPS, increase heat or expose driver bugs. " +
                    "Unsupported presets are blocked and use the post-render preset alone.\n\n" +
                    "Default is OFF. With both stages selected and stacking OFF, the post-render shader takes priority. " +
                    "Disabling this restores that single-stage policy. " +
                    "This is a global setting; existing per-game stage selections remain separate.\n\n" +
                    "Current: ${if (enabled) "ON" else "OFF"}")
            .setPositiveButton(if (enabled) "Disable stacking" else "I understand · enable") { _, _ -> change { store.setAllowStacking(!enabled) } }
            .setNegativeButton("Cancel", null))
    }

    /**
     * The padding is split as pad/2 above and pad/2 below, so stacked views are separated by one
     * full pad.
     */
    private fun TextView.text(value: CharSequence, pad: Int) = apply { text = value; textSize = 14f; setPadding(0, pad / 2, 0, pad / 2) }

    /**
     * Choices live in local vars that the listeners capture. The subpixel checkbox is only read at
     * Apply time.
     */
    fun edit(scope: String?) {
        val selected = store.renderSelected(scope)
        // A selection with no recognised mode, such as a custom preset, opens the editor on
        // SHARPEN.
        var mode = RenderUpdate.mode(selected) ?: RenderUpdate.Mode.SHARPEN
        var strength = RenderUpdate.strength(selected)
        var budget = RenderUpdate.budget(selected)
        var cubic = RenderUpdate.cubic(selected)
        val pad = (16 * activity.resources.displayMetrics.density).roundToInt()
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        content.addView(TextView(activity).text("Current: ${label(selected)}. This configures the pre-shader stage. CRT/custom Slang is selected separately.", pad))
        val group = RadioGroup(activity)
        // Each mode gets a freshly generated view id, and the map from id to entry lets the
        // listener translate a checked id back into a mode.
        val buttons = RenderUpdate.Mode.entries.associateBy { View.generateViewId() }
        buttons.forEach { (id, value) -> group.addView(RadioButton(activity).apply { this.id = id; text = value.label }) }
        group.check(buttons.entries.first { it.value == mode }.key)
        content.addView(group)
        val details = TextView(activity).text(mode.description, pad); content.addView(details)
        val searchLabel = TextView(activity).text("AA search budget", pad); content.addView(searchLabel)
        val searchGroup = RadioGroup(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val budgets = RenderUpdate.Budget.entries.associateBy { View.generateViewId() }
        budgets.forEach { (id, value) -> searchGroup.addView(RadioButton(activity).apply { this.id = id; text = value.label }) }
        searchGroup.check(budgets.entries.first { it.value == budget }.key)
        // The `?.let` ignores any id that is not in the map, leaving budget unchanged.
        searchGroup.setOnCheckedChangeListener { _, id -> budgets[id]?.let { budget = it } }
        content.addView(searchGroup)
        val subpixel = CheckBox(activity).apply {
            text = "FXAA subpixel smoothing · may soften fine detail"
            isChecked = RenderUpdate.subpixel(selected)
        }
        content.addView(subpixel)
        val shapeLabel = TextView(activity).text("Bicubic shape", pad); content.addView(shapeLabel)
        val shapeGroup = RadioGroup(activity).apply { orientation = LinearLayout.HORIZONTAL }
        val shapes = RenderUpdate.Cubic.entries.associateBy { View.generateViewId() }
        shapes.forEach { (id, value) -> shapeGroup.addView(RadioButton(activity).apply { this.id = id; text = value.label }) }
        shapeGroup.check(shapes.entries.first { it.value == cubic }.key)
        shapeGroup.setOnCheckedChangeListener { _, id -> shapes[id]?.let { cubic = it } }
        content.addView(shapeGroup)
        val strengthLabel = TextView(activity).text("", pad); content.addView(strengthLabel)
        // Strength is scaled to the 0–100 slider range, so 0.35 becomes progress 35.
        val strengthSlider = SeekBar(activity).apply { max = 100; progress = (strength * 100).roundToInt(); content.addView(this) }
        fun updateOptionVisibility() {
            subpixel.visibility = if (mode.fxaa) View.VISIBLE else View.GONE
            shapeLabel.visibility = if (mode == RenderUpdate.Mode.BICUBIC) View.VISIBLE else View.GONE
            shapeGroup.visibility = shapeLabel.visibility
        }
        // Recomputes every dependent widget from mode and strength. It runs on a mode change, on a
        // user slider move and once before the dialog is shown.
        fun refresh() {
            details.text = "${mode.passes} passes · ${mode.description}"
            searchLabel.visibility = if (mode.budgeted) View.VISIBLE else View.GONE
            searchGroup.visibility = searchLabel.visibility
            updateOptionVisibility()
            strengthSlider.isEnabled = mode.sharpens
            // For example, strength 0.5 with a mode that does not sharpen reads "Sharpness: 50% ·
            // not used by this mode".
            strengthLabel.text = "Sharpness: ${(strength * 100).roundToInt()}%${if (mode.sharpens) "" else " · not used by this mode"}"
        }
        group.setOnCheckedChangeListener { _, id -> buttons[id]?.let { mode = it; refresh() } }
        strengthSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags update strength. Progress 35 becomes 0.35, so the saved value stays
            // within 0–1.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, user: Boolean) { if (user) { strength = progress / 100f; refresh() } }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // The initial call makes visibility and labels match the starting mode before anything is
        // shown.
        refresh()
        content.addView(TextView(activity).text("Requires Vulkan 1.3. Experimental stacking is ${if (store.getAllowStacking()) "ON" else "OFF"}. With both stages selected and stacking OFF, post-render Slang takes priority. Enable stacking from Advanced to run both. Native FXAA/SGSR remain bypassed by the Slang path.", pad))
        // This note appears only in the global editor, and only when the current game keeps its
        // own override, which would otherwise hide the new defaults.
        if (scope == null && store.renderHasOverride(game())) content.addView(TextView(activity).text("The current game has an override. Use global settings for this game from the RenderUpdate menu to inherit these defaults.", pad))
        val editor = dialog(AlertDialog.Builder(activity)
            .setTitle(if (scope == null) "RenderUpdate · global defaults" else "RenderUpdate · this game")
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton("Apply", null).setNegativeButton("Cancel", null))
        // Setting the listener on the created button replaces the builder's null handler, so a
        // click no longer dismisses by itself. The editor is dismissed explicitly right after
        // change() is called, even if change() returned early because busy was set.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Builds the new selection from the captured locals plus the checkbox state at the
            // moment of the click.
            val selected = RenderUpdate.selection(mode, strength, budget, subpixel.isChecked, cubic)
            // RenderUpdate is installed before saving for every mode except OFF. Both steps run
            // inside change(), off the UI thread.
            change { if (mode != RenderUpdate.Mode.OFF) store.installRenderUpdate(true); store.saveRender(scope, selected) }; editor.dismiss()
        }
    }

    // Runs the change off the UI thread, then re-applies shaders for the game that was current when it started.
    fun change(action: () -> Unit) {
        // While a change is running, further calls are dropped silently, not queued.
        if (busy) return
        busy = true
        // Captured before the thread starts, so the re-apply targets the game that was current
        // when the change began.
        val gameAtStart = game()
        val progress = dialog(AlertDialog.Builder(activity).setTitle("RenderUpdate").setMessage("Applying graphics settings…").setCancelable(false))
        Thread {
            // runCatching turns a throw from any step into a failed result, and the steps after a
            // throw are skipped.
            val result = runCatching { action(); store.apply(gameAtStart); NativeCoreActivity.nativeRetryShader() }
            activity.runOnUiThread {
                // busy is cleared before the finishing check, so a later call is not blocked even
                // if the activity is closing.
                busy = false
                // When the activity is finishing or destroyed, no dialog is touched, so neither
                // the error dialog nor the progress dismissal happens.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                result.exceptionOrNull()?.let { error ->
                    dialog(AlertDialog.Builder(activity).setTitle("RenderUpdate")
                        .setMessage(error.message ?: "Cannot apply graphics settings").setPositiveButton("Close", null))
                }
                // The progress dialog is closed in both cases, success or failure, after any error
                // dialog has been opened.
                progress.dismiss()
            }
        }.start()
    }
}
