/*
 * Builds the in-game advanced menu as a tree of AlertDialog choice lists. Most entries either save
 * per-game settings that apply at the next cold start or queue commands to the native core as
 * debug.hakux.* properties through nativeSetAdvanced. Memory tools are checked against
 * onlinePolicy.allowMemoryTools both when the menu entry is picked and again inside property. A
 * 10-second benchmark runs on a main-looper Handler: sample polls every 100 ms, waits out a 750 ms
 * unpaused warmup, then appends CSV rows from nativeGetFrameStats until stopBenchmark writes the
 * file on a worker thread. Screenshots and benchmarks go to an "advanced" directory, and export
 * hands them to AdvancedArtifacts through a document picker whose result the host activity must
 * pass to activityResult.
 */
package com.renrivio.haku_x.advanced

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.renrivio.haku_x.NativeCoreActivity
import com.renrivio.haku_x.patches.OnlinePatchRegistry
import com.renrivio.haku_x.patches.PatchLibrary
import com.renrivio.haku_x.patches.PatchRun
import com.renrivio.haku_x.patches.PatchScan
import com.renrivio.haku_x.patches.PatchStore
import java.io.File
import java.util.Locale

/**
 * The host supplies callbacks rather than state: show must build and display a dialog and return
 * it, capture delivers a frame bitmap or null, and game, paused, launchDescription and fastForward
 * are read fresh each time they are used.
 */
internal class AdvancedMenu(
    private val activity: NativeCoreActivity,
    private val show: (AlertDialog.Builder) -> AlertDialog,
    private val capture: ((Bitmap?) -> Unit) -> Unit,
    private val game: () -> String,
    private val paused: () -> Boolean,
    private val launchDescription: () -> String,
    private val fastForward: () -> String
) {
    private val store = AdvancedStore(activity)
    /**
     * Both sub-menus are lazy, so they are built on first use; activityResult touches shaders on
     * every call, which also creates it.
     */
    private val shaders by lazy { ShaderMenu(activity, show, game) }
    private val renderUpdate by lazy { RenderUpdateMenu(activity, show, game) }
    /**
     * The sample runnable is posted here, so it runs on the UI thread alongside the dialog
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Space-separated presentation tokens built up by presentation; the whole trimmed string is
     * resent as "present" on each change.
     */
    private var filters = ""
    /**
     * Non-null only while a benchmark is armed or recording; it also serves as the "already
     * recording" flag.
     */
    private var bench: StringBuilder? = null
    /**
     * The time of the first post-warmup tick; 0 means recording has not started yet.
     */
    private var started = 0L
    /**
     * The time of the first unpaused tick; warmup is measured from here.
     */
    private var warmup = 0L
    private var samples = 0
    private var fpsSum = 0.0
    private var exporting = false
    /**
     * Incremented for every command so that each call sends a value that differs from the previous
     * one.
     */
    private var token = 0L
    private val sample = object : Runnable {
        override fun run() {
            // A null bench means stopBenchmark ran; returning without reposting ends the polling
            // loop.
            val csv = bench ?: return
            // While paused, it keeps polling without touching the clocks. A pause after recording
            // starts is not subtracted, so paused time still counts toward the 10 seconds.
            if (paused()) {
                handler.postDelayed(this, 100)
                return
            }
            val now = SystemClock.elapsedRealtime()
            if (warmup == 0L) warmup = now
            // Example: the first unpaused tick at 5000 ms sets warmup. Ticks up to 5700 only
            // repost, and the tick at about 5800 (800 ms elapsed) starts recording.
            if (now - warmup < 750) {
                handler.postDelayed(this, 100)
                return
            }
            // On the first recorded tick, the native perf counter is also asked to run for 10
            // seconds.
            if (started == 0L) {
                started = now
                property("perfsec", "10")
                command("perf")
            }
            // Stats with fewer than three values are skipped without a row. Indices 0, 1 and 2
            // match the fps, avg_frame_ms and last_frame_ms header columns, and elapsed_ms is
            // relative to started, so the first row reads 0.
            NativeCoreActivity.nativeGetFrameStats()?.takeIf { it.size >= 3 }?.let {
                csv.append(
                    "%d,%.3f,%.3f,%.3f,%d,%s\n".format(
                        Locale.ROOT,
                        now - started,
                        it[0],
                        it[1],
                        it[2],
                        NativeCoreActivity.nativeGpuBusyMs(),
                        fastForward()
                    )
                )
                // The count and FPS sum only cover rows actually written; they feed the mean in
                // stopBenchmark.
                samples++
                fpsSum += it[0]
            }
            // Example: if started is 5800, the tick at 15800 or later stops with "complete";
            // otherwise it polls again in 100 ms.
            if (now - started >= 10_000) stopBenchmark("complete") else handler.postDelayed(this, 100)
        }
    }

    /**
     * Recomputed on every access: it falls back to internal storage when external files are
     * unavailable and calls mkdirs each time.
     */
    private val root: File
        get() = File(activity.getExternalFilesDir(null) ?: activity.filesDir, "advanced").apply { mkdirs() }

    private fun toast(value: String) = Toast.makeText(activity, value, Toast.LENGTH_LONG).show()

    /**
     * Returns whether the core accepted the value. memscan is refused before reaching native code
     * when memory tools are disallowed, and any native rejection is reported with a toast.
     */
    private fun property(name: String, value: String): Boolean {
        if (name == "memscan" && !activity.onlinePolicy.allowMemoryTools)
            return false.also { toast("Memory tools blocked by online play protection") }
        return NativeCoreActivity.nativeSetAdvanced("debug.hakux.$name", value).also {
            if (!it) toast("Command rejected: value too long or memory queue is full")
        }
    }

    /**
     * The value is the current nanosecond clock plus a token, for example "123456789-0", so
     * issuing the same command twice still sends a new value.
     */
    private fun command(name: String) = property(name, SystemClock.elapsedRealtimeNanos().toString() + "-" + (token++))

    /**
     * The tapped index maps straight back into items, so labels and actions stay paired by
     * position; Back only closes the dialog.
     */
    private fun choice(title: String, items: List<Pair<String, () -> Unit>>) {
        show(AlertDialog.Builder(activity).setTitle(title)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton("Back", null))
    }

    /**
     * Labels such as the protection state and HUD level are evaluated when the menu opens and do
     * not refresh while it stays open.
     */
    fun show() = choice("Advanced & experimental", listOf(
        "Online play protection · current session: ${if (activity.onlinePolicy.onlinePlay) "ON" else "OFFLINE"}" to ::sessionMode,
        "Startup profile for this game · restart required" to ::startup,
        "Game compatibility · high kernel pool placement" to ::compatibility,
        "Imported game patches · next cold start" to ::importedPatches,
        "GPU driver workaround overrides · restart required" to ::quirks,
        "Performance overlay · level ${activity.performanceHudLevel}" to ::performanceHud,
        "RenderUpdate · upscaling / AA / budget" to { renderUpdate.show() },
        "Experimental rendering stack · ${if (!store.shaderStacking) "OFF" else "ON"}" to { renderUpdate.stacking() },
        "Post-render RetroArch Slang shaders" to { shaders.show() },
        "Live presentation filters" to ::presentation,
        "Record 10-second benchmark" to ::recordBenchmark,
        "Save screenshot" to ::screenshot,
        "Memory search & cheat tools" to { if (activity.onlinePolicy.allowMemoryTools) memoryMenu() else toast("Memory tools blocked by online play protection") },
        "Dump next frame's render targets" to { command("rtdump"); toast("Queued; resume the game, then export Advanced files") },
        "Dump a texture by ID" to ::texture,
        "Export Advanced files as ZIP" to ::export
    ))
    /**
     * The dialog closes only if saving the level succeeds; on failure it stays open and shows the
     * error. About metrics reopens this chooser when Back is pressed.
     */
    private fun performanceHud() {
        show(AlertDialog.Builder(activity).setTitle("Performance overlay")
            .setSingleChoiceItems(HudLevels.labels, activity.performanceHudLevel) { dialog, level ->
                runCatching { activity.choosePerformanceHudLevel(level) }
                    .onSuccess { dialog.dismiss() }
                    .onFailure { toast(it.message ?: "Could not save overlay level") }
            }
            .setNeutralButton("About metrics") { _, _ ->
                show(AlertDialog.Builder(activity).setTitle("Performance overlay metrics")
                    .setMessage(
                        "FPS and frame times are core presentation counters, not an emulation-speed percentage. " +
                            "The graph samples the last completed frame up to four times per second; it is not a complete frame trace.\n\n" +
                            "CPU APP is this process's CPU time divided by total logical CPU capacity. SYS RAM is device-wide used/total memory; APP RSS is resident process memory. " +
                            "Battery watts describe the whole device's battery rate, including charging, not app power. Unsupported readings show -- or N/A. " +
                            "GPU utilization and VRAM usage are not exposed by this core.\n\n" +
                            "Levels apply immediately and are remembered globally. The launcher Show FPS switch also controls visibility. The full panel costs slightly more to draw; use a lower level when comparing performance."
                    )
                    .setPositiveButton("Back") { _, _ -> performanceHud() })
            }
            .setNegativeButton("Back", null))
    }

    /**
     * Index 0 is ON, so the preselected item comes from store.onlinePlay, the stored value for the
     * next start rather than the running session.
     */
    private fun sessionMode() {
        show(AlertDialog.Builder(activity).setTitle("Online play protection · next cold start")
            .setSingleChoiceItems(arrayOf(
                "ON — networking and state loads allowed; trainers and gameplay mods blocked",
                "OFFLINE — trainers allowed, all Xbox networking off"
            ), if (store.onlinePlay) 0 else 1) { dialog, selected ->
                // Saved for the next start only; the running session keeps its mode.
                runCatching { store.onlinePlay = selected == 0 }
                    .onSuccess { dialog.dismiss(); toast("Saved. Fully exit to the library and start the game again. The running session cannot change modes.") }
                    .onFailure { toast(it.message ?: "Could not save protection mode") }
            }
            .setNegativeButton("Back", null))
    }

    private fun startup() {
        val profile = store.profile(game())
        val names = arrayOf(
            "128 MB Xbox RAM",
            "Full 80-bit x87",
            "Honor reduced-x87 precision control",
            "Arm alternate floating-point optimization"
        )
        // The checkbox callback mutates this array in place; Save reads it, so unsaved toggles are
        // lost on Cancel.
        val values = booleanArrayOf(profile.ram128, profile.fullX87, profile.precisionControl, profile.armAfp)
        show(AlertDialog.Builder(activity).setTitle("This game · changes require restart")
            .setMultiChoiceItems(names, values) { _, index, value -> values[index] = value }
            .setPositiveButton("Save for this game") { _, _ ->
                runCatching {
                    // The copy starts from the profile read when the dialog opened, so fields
                    // other than these four keep the values they had then.
                    store.saveProfile(
                        game(),
                        profile.copy(
                            ram128 = values[0],
                            fullX87 = values[1],
                            precisionControl = values[2],
                            armAfp = values[3]
                        )
                    )
                }
                    .onSuccess { toast("Profile saved. Restart the game to apply it.") }
                    .onFailure { toast(it.message ?: "Save failed") }
            }
            .setNeutralButton("Use global") { _, _ ->
                runCatching { store.resetProfile(game()) }
                    .onSuccess { toast("Global profile will apply at the next start") }
                    .onFailure { toast("Reset failed") }
            }
            .setNegativeButton("Cancel", null))
    }

    /**
     * Scanning and previewing patches run on a worker thread and the result is posted back to the
     * UI thread. The worker reads onlinePlay from a new AdvancedStore rather than the shared one.
     */
    private fun importedPatches() {
        Thread {
            runCatching {
                val scan = PatchLibrary(activity).scan()
                scan to PatchRun.preview(activity, scan.entries, game(), AdvancedStore(activity).onlinePlay)
            }
                .let { result ->
                    activity.runOnUiThread {
                        result.onFailure { toast(it.message ?: "Cannot read patches") }
                        result.onSuccess { (scan, decisions) ->
            if (decisions.isEmpty()) {
                show(AlertDialog.Builder(activity).setTitle("Imported game patches")
                    .setMessage(
                        "Import .hakuxpatch files from Settings → Game patches or the game's Mods & cheats screen.\n" +
                            scan.errors.take(5).joinToString("\n")
                    )
                    .setPositiveButton("Back", null))
                return@onSuccess
            }
            // Each label notes whether this entry's hash was in the set loaded at this session's
            // launch, followed by its status for the next start.
            choice("Game patches · next cold start", decisions.map { decision ->
                val loaded = decision.entry.hash in activity.importedPatchLaunch.loaded
                "${decision.entry.pack.name}: ${if (loaded) "Loaded at launch; " else ""}${decision.status}" to {
                    val pack = decision.entry.pack
                    // This session's launch-time status is looked up by hash; entries absent from
                    // that list report that they are not loaded.
                    val live = activity.importedPatchLaunch.decisions.firstOrNull {
                        it.entry.hash == decision.entry.hash
                    }?.status ?: "Not loaded in this session"
                    val builder = AlertDialog.Builder(activity).setTitle(pack.name).setMessage(
                        buildString {
                            append("${pack.version} · ${pack.author}\n${pack.description}\n")
                            append("${OnlinePatchRegistry.description(decision.entry, game(), NativeCoreActivity.VERSION)}\n\n")
                            append("Next start: ${decision.status}\n")
                            append(if (loaded) "Loaded in this session's manifest; native log confirms individual writes." else live)
                            append("\n\nToggle changes require a cold start. Save states are unavailable while imported patches are loaded.")
                        }
                    ).setNegativeButton("Back", null)
                    // The toggle is offered to turn off any enabled entry, but turning one on
                    // requires it to be available and to match this game and core version.
                    if (decision.enabled || (decision.entry.available && pack.matches(game(), NativeCoreActivity.VERSION)))
                        builder.setPositiveButton(if (decision.enabled) "Disable for next start" else "Enable for next start") { _, _ ->
                            runCatching { PatchStore(activity).toggle(game(), decision.entry.hash, !decision.enabled) }
                                .onSuccess { toast("Saved. Fully exit and cold start to apply it.") }
                                .onFailure { toast(it.message ?: "Cannot save patch toggle") }
                        }
                    show(builder)
                }
            })
                        }
                    }
                }
        }.start()
    }

    /**
     * Quirk states are stored as 1 for force on and -1 for force off; a missing key or any other
     * value shows as Auto. Labels are read once when the list is built.
     */
    private fun quirks() {
        choice("Driver overrides · next start", AdvancedProfile.QUIRKS.map { (key, label) ->
            val value = store.profile(game()).quirks[key]
            val state = when (value) { 1 -> "On"; -1 -> "Off"; else -> "Auto" }
            "$label: $state" to {
                choice(label, listOf("Auto" to 0, "Force on" to 1, "Force off" to -1).map { (text, state) ->
                    text to {
                        // The profile is read again at click time so that other edits made since
                        // the list was built are not overwritten.
                        val current = store.profile(game())
                        runCatching {
                            // Auto removes the key instead of storing 0, which leaves the quirk
                            // map holding only forced values.
                            store.saveProfile(game(), current.copy(quirks = if (state == 0) {
                                current.quirks - key
                            } else current.quirks + (key to state)))
                        }.onSuccess { toast("Saved for the next game start") }
                            .onFailure { toast(it.message ?: "Save failed") }
                    }
                })
            }
        })
    }

    /**
     * The chooser's checked item is poolMode.ordinal and the tapped index maps back through
     * CompatibilityMode.entries, so both rely on the enum's order.
     */
    private fun compatibility() {
        val profile = store.profile(game())
        val decision = profile.poolDecision(game(), NativeCoreActivity.VERSION)
        show(AlertDialog.Builder(activity).setTitle("High kernel pool placement · next start")
            .setMessage(
                "Session startup request: ${activity.compatibilitySummary}\n\n" +
                    "Next start: ${decision.summary}\n\n" +
                    "Auto enables Halo CE revision 8 (4D530004.8) on the 1.3.0 core; other revisions stay off. " +
                    "On forces the workaround; Off disables it. Fully exit and cold start. Save-state layout takes precedence. Online protection remains enforced."
            )
            .setPositiveButton("Choose Auto / On / Off") { _, _ ->
                show(AlertDialog.Builder(activity).setTitle("Next cold start · ${profile.poolMode.label}")
                    .setSingleChoiceItems(CompatibilityMode.entries.map { it.label }.toTypedArray(), profile.poolMode.ordinal) { dialog, index ->
                        runCatching { store.saveProfile(game(), profile.copy(poolMode = CompatibilityMode.entries[index])) }
                            .onSuccess { dialog.dismiss(); toast("Saved for next cold start. The current session is unchanged.") }
                            .onFailure { toast(it.message ?: "Save failed") }
                    }.setNegativeButton("Back", null))
            }
            .setNegativeButton("Back", null))
    }

    /**
     * Each option strips the tokens it conflicts with and appends its own. "nofxaa" is removed
     * before "fxaa" so no stray "no" is left behind. Example: " fxaa" becomes "  nofxaa" after
     * Force FXAA off, and "nofxaa" is sent after trimming.
     */
    private fun presentation() = choice("Live filters · temporary override", listOf(
        "Force FXAA on" to { filters = filters.replace("nofxaa","").replace("fxaa","") + " fxaa"; property("present", filters.trim()) },
        "Force FXAA off" to { filters = filters.replace("nofxaa","").replace("fxaa","") + " nofxaa"; property("present", filters.trim()) },
        "Use SGSR upscaling" to { filters = filters.replace("bilinear","").replace("sgsr","") + " sgsr"; property("present", filters.trim()) },
        "Use bilinear upscaling" to { filters = filters.replace("bilinear","").replace("sgsr","") + " bilinear"; property("present", filters.trim()) },
        "Disable averaged downsampling" to { filters = filters.replace("noaverage","") + " noaverage"; property("present", filters.trim()) },
        "Restore averaged downsampling" to { filters = filters.replace("noaverage",""); property("present", filters.trim()) },
        "Restore all launch filter settings" to { filters = ""; property("present", "") }
    ))

    /**
     * The PNG is encoded off the UI thread into a .tmp file and then renamed, so a failed write
     * never leaves a partial file under the final name.
     */
    private fun screenshot() {
        capture { bitmap ->
            if (bitmap == null) toast("No frame could be captured") else Thread {
                val result = runCatching {
                    val output = File(root, "screenshot-${System.currentTimeMillis()}.png")
                    val tmp = File(root, "${output.name}.tmp")
                    // check throws if compress returns false, so an encoding failure is reported
                    // as a screenshot failure.
                    tmp.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                    check(tmp.renameTo(output))
                    output.name
                }
                // The bitmap is recycled whether saving succeeded or failed, and always after
                // compress has finished using it.
                bitmap.recycle()
                activity.runOnUiThread {
                    toast(result.fold({ "Saved $it. Use Export Advanced files." }) { "Screenshot failed: ${it.message}" })
                }
            }.start()
        }
    }

    /**
     * Opening the menu stops only a benchmark that has begun recording, while pausing the activity
     * also stops one that is still in warmup.
     */
    fun onMenuOpened() = if (started != 0L) stopBenchmark("menu opened") else Unit
    fun onPause() = stopBenchmark("activity paused")

    private fun recordBenchmark() {
        if (bench != null) return toast("A benchmark is already recording")
        // All counters are reset before arming so a new run never mixes in data from an earlier
        // one.
        started = 0; warmup = 0; samples = 0; fpsSum = 0.0
        bench = StringBuilder(
            "# hakuX 1.3.0-advanced5.19.1-updater\n" +
                "# device=${Build.MANUFACTURER} ${Build.MODEL}\n" +
                "# game=${game()}\n" +
                "# launch=${launchDescription()}\n" +
                "# filters=$filters\n" +
                "# fast_forward=${fastForward()}\n" +
                "# sampled native frame statistics, not individual frame events\n" +
                "elapsed_ms,fps,avg_frame_ms,last_frame_ms,gpu_busy_ms,fast_forward\n"
        )
        toast("Benchmark armed. Resume the game; recording begins after a brief warmup.")
        // The first tick comes after 250 ms; later ticks come every 100 ms from inside sample.
        handler.postDelayed(sample, 250)
    }

    fun stopBenchmark(reason: String) {
        val csv = bench ?: return
        // On "complete", native perf was already told to run for 10 seconds, so "stop" is sent
        // only when a recording ends early.
        if (started != 0L && reason != "complete") property("perf", "stop")
        // Clearing bench and removing callbacks together ends the loop even if a tick is already
        // queued.
        bench = null
        handler.removeCallbacks(sample)
        // A benchmark stopped during warmup reports 0 ms and 0 samples, and its mean falls back to
        // 0.00 instead of dividing by zero.
        val elapsed = if (started == 0L) 0L else SystemClock.elapsedRealtime() - started
        val count = samples
        val average = if (count > 0) fpsSum / count else 0.0
        val message = "benchmark $reason; ${elapsed}ms, $count samples, mean sampled FPS ${"%.2f".format(Locale.ROOT, average)}"
        csv.append("# $message\n")
        started = 0
        // The CSV is written to a .tmp file and renamed on a worker thread; the summary is logged
        // whether or not saving succeeds.
        Thread {
            val success = runCatching {
                val output = File(root, "benchmark-${System.currentTimeMillis()}.csv")
                val tmp = File(root, "${output.name}.tmp")
                tmp.writeText(csv.toString()); check(tmp.renameTo(output))
            }.isSuccess
            Log.i("hakuX-advanced", message)
            activity.runOnUiThread {
                toast(if (success) "$message. Use Export Advanced files." else "Benchmark save failed")
            }
        }.start()
    }

    /**
     * The positive button's listener is replaced after show returns the displayed dialog, so an
     * exception from run leaves the dialog open with the message shown as the field's error.
     */
    private fun prompt(title: String, hint: String, run: (String) -> Unit) {
        val input = EditText(activity).apply { this.hint = hint; isSingleLine = true }
        val dialog = show(AlertDialog.Builder(activity).setTitle(title).setView(input)
            .setPositiveButton("Queue & resume", null).setNegativeButton("Cancel", null))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            runCatching { run(input.text.toString()) }
                .onSuccess { dialog.dismiss() }
                .onFailure { input.error = it.message }
        }
    }

    /**
     * The policy is checked again here and a nanosecond timestamp is appended, so repeating the
     * same search still sends a new value.
     */
    private fun queueMemory(text: String) {
        if (!activity.onlinePolicy.allowMemoryTools) return toast("Memory tools blocked by online play protection")
        if (property("memscan", "$text,${SystemClock.elapsedRealtimeNanos()}"))
            toast("Queued. It runs after you resume; reopen Memory results afterward.")
    }

    /**
     * MemoryCommand turns user input into command strings; an exception it throws becomes the
     * input field's error through prompt.
     */
    private fun memoryMenu() = choice("Memory search & cheat tools", listOf(
        "Snapshot RAM" to { queueMemory("snap") },
        "Compare snapshot for frame counters" to { queueMemory("diff") },
        "Search unsigned 16-bit value" to { prompt("Find u16", "Decimal or 0x hexadecimal") { queueMemory(MemoryCommand.search("u16", it)) } },
        "Search unsigned 32-bit value" to { prompt("Find u32", "Decimal or 0x hexadecimal") { queueMemory(MemoryCommand.search("u32", it)) } },
        "Search 32-bit float" to { prompt("Find float", "Decimal number") { queueMemory(MemoryCommand.search("f32", it)) } },
        "Peek 64 bytes at address" to { prompt("Peek memory", "Hexadecimal address") { queueMemory(MemoryCommand.peek(it)) } },
        "Write memory once (poke)" to ::poke,
        "Find rigid 4×4 matrices" to { queueMemory("mats") },
        "View memory results" to ::results
    ))

    /**
     * Writing memory is a two-step process: the first dialog validates input into a command
     * string, and a second dialog shows that string for confirmation before queuing.
     */
    private fun poke() {
        if (!activity.onlinePolicy.allowMemoryTools) return toast("Memory writes blocked by online play protection")
        val group = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(24, 0, 24, 0)
        }
        val address = EditText(activity).apply { hint = "Hex address"; isSingleLine = true }
        val value = EditText(activity).apply { hint = "Hex value"; isSingleLine = true }
        // Size text that does not parse is passed to MemoryCommand.poke as 0.
        val size = EditText(activity).apply { hint = "Bytes: 1, 2 or 4"; setText("4"); isSingleLine = true }
        group.addView(address); group.addView(value); group.addView(size)
        val dialog = show(AlertDialog.Builder(activity).setTitle("One-time memory write")
            .setView(group).setPositiveButton("Review write", null).setNegativeButton("Cancel", null))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // A failure marks the value field and returns, leaving the input dialog open for
            // correction.
            val command = runCatching { MemoryCommand.poke(address.text.toString(), value.text.toString(), size.text.toString().toIntOrNull() ?: 0) }
                .onFailure { value.error = it.message }
                .getOrNull() ?: return@setOnClickListener
            show(AlertDialog.Builder(activity).setTitle("Write this value?")
                .setMessage("$command\n\nThis changes guest RAM once and can affect saves or game state. Save a state first if you need to undo it.")
                .setPositiveButton("Write & resume") { _, _ -> queueMemory(command); dialog.dismiss() }
                .setNegativeButton("Cancel", null))
        }
    }

    private fun results() {
        // An empty native report is replaced by instructions, so the viewer never opens blank.
        val report = NativeCoreActivity.nativeAdvancedReport()
            .ifEmpty { "No memory results yet. Queue a command, resume the game briefly, then reopen this window." }
        show(AlertDialog.Builder(activity).setTitle("Recent memory results · last 32 KiB")
            .setView(ScrollView(activity).apply {
                addView(TextView(activity).apply {
                    text = report; setTextIsSelectable(true); setPadding(16, 16, 16, 16)
                    typeface = Typeface.MONOSPACE
                })
            }).setPositiveButton("Close", null))
    }

    private fun texture() = prompt("Dump texture on its next upload", "Texture ID from renderer logs (decimal)") {
        // Only IDs from 1 to 0xFFFFFFFF are accepted, so zero, negative numbers and anything that
        // does not fit in an unsigned 32-bit value are refused.
        val id = it.trim().toLongOrNull()?.takeIf { value -> value in 1..0xFFFF_FFFFL }
            ?: throw IllegalArgumentException("Enter a positive decimal texture ID")
        // The dump directory is created before the command is queued; if it cannot be created, the
        // command is not sent.
        val directory = File(activity.filesDir, "native/hle/hle_shadow")
        if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("Could not create dump directory")
        val current = token++
        check(property("texdump", "$id,$current")) { "Rejected" }
        toast("Queued. Resume the game and cause that texture to upload, then export Advanced files.")
    }

    /**
     * exporting blocks a second picker while one is open. It is cleared if the picker fails to
     * launch, and otherwise in activityResult.
     */
    private fun export() {
        if (exporting) return
        exporting = true
        runCatching {
            activity.startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_TITLE, "hakuX-advanced-${System.currentTimeMillis()}.zip"),
                REQUEST_EXPORT
            )
        }.onFailure { exporting = false; toast("Could not open file picker") }
    }

    /**
     * Returns true when the request belonged to this menu or its shader menu; the shader menu gets
     * the first chance to handle it.
     */
    fun activityResult(request: Int, result: Int, data: Intent?): Boolean {
        if (shaders.activityResult(request, result, data)) return true
        if (request != REQUEST_EXPORT) return false
        exporting = false
        // A cancelled picker or missing URI still consumes the result, but nothing is exported.
        val destination = data?.data.takeIf { result == Activity.RESULT_OK && data != null } ?: return true
        // Advanced files and the current native report are written to the chosen URI on a worker
        // thread, and the outcome is reported on the UI thread.
        Thread {
            val success = runCatching {
                AdvancedArtifacts.export(activity, destination, NativeCoreActivity.nativeAdvancedReport())
            }
            activity.runOnUiThread {
                success.fold({ toast("Advanced files exported") }, { toast("Export failed: ${it.message}") })
            }
        }.start()
        return true
    }

    /**
     * The request code that ties the export picker's result back to activityResult.
     */
    companion object { private const val REQUEST_EXPORT = 9011 }
}
