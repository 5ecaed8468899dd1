/*
 * Runs one emulation session from start to exit. onCreate reads the intent, works out the disc's
 * identity and game key, and builds the core's launch arguments from the profile, the global
 * settings with per-game overrides, the network policy, the pad mask, the selected GPU driver, any
 * state to load and the mods manifest; it then builds the views and calls boot, which hands the
 * disc path and those arguments to the core. Pause is decided jointly by activityPaused,
 * manualPaused and menuDialogs, and each change to one of them is followed by updatePause. Key
 * events pass InputCapture, then the hotkeys, then the pads; motion events skip the hotkeys. Both
 * leaving and relaunching go through end, which stops the core before the process is killed.
 */
package com.renrivio.haku_x

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.input.InputManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.renrivio.haku_x.advanced.AdvancedMenu
import com.renrivio.haku_x.advanced.AdvancedStore
import com.renrivio.haku_x.advanced.EmulatorAction
import com.renrivio.haku_x.advanced.EmulatorHotkeys
import com.renrivio.haku_x.advanced.HudHost
import com.renrivio.haku_x.advanced.HudLevels
import com.renrivio.haku_x.advanced.OnlineLaunchGuard
import com.renrivio.haku_x.advanced.OnlinePlayPolicy
import com.renrivio.haku_x.advanced.PerformanceHudSampler
import com.renrivio.haku_x.advanced.PerformanceHudView
import com.renrivio.haku_x.advanced.RenderUpdate
import com.renrivio.haku_x.advanced.ShaderCatalog
import com.renrivio.haku_x.advanced.ShaderSelection
import com.renrivio.haku_x.advanced.ShaderStore
import com.renrivio.haku_x.core.NativeCore
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.CheatInfo
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.data.ModRun
import com.renrivio.haku_x.data.Network
import com.renrivio.haku_x.data.PadInput
import com.renrivio.haku_x.data.PadOut
import com.renrivio.haku_x.data.XboxDisc
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.overlay.OverlayEditorBar
import com.renrivio.haku_x.patches.PatchLaunch
import com.renrivio.haku_x.patches.PatchRun
import java.io.File
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The game session, in its own ":native" process: boots the core with the disc, the launch
 * arguments and the settings the intent and the stores give, shows the HUD over the game, routes
 * input to the core's pads and hotkeys, and runs the in-game menu. Leaving it ends the process,
 * so the next session starts with a fresh core.
 */
class NativeCoreActivity : Activity(), SurfaceHolder.Callback, InputManager.InputDeviceListener {
    // The session, as the intent starts it.
    private var dvdUri: String? = null
    /**
     * Chooses how exitGame leaves and which exit label the menu shows, and is carried over to a
     * relaunch.
     */
    private var launchedExternally = false
    /**
     * The state file to start from; when set, views shows the held frame and a loading dialog, and
     * the path becomes the loadstate argument and reaches PatchRun.prepare.
     */
    private var loadState: String? = null
    /**
     * Stays DASHBOARD unless the intent names a disc; the key then picks the profile, the per-game
     * overrides, the shaders, the cheat choices and the save states.
     */
    private var key = DASHBOARD
    private var title = ""
    /**
     * Filled once in onCreate, before the tools menu's launch description and boot read it.
     */
    private var launchArgs: List<String> = emptyList()
    /**
     * Opened by boot for content URIs and closed in onDestroy only after nativeStop, because the
     * core reads the disc through this descriptor's /proc/self/fd path.
     */
    private var disc: ParcelFileDescriptor? = null
    /**
     * Only set when the network mode is "lan"; released in onDestroy.
     */
    private var multicast: WifiManager.MulticastLock? = null

    /**
     * Assigned early in onCreate, since network() and the mod manifest both read it.
     */
    lateinit var onlinePolicy: OnlinePlayPolicy
        private set
    /**
     * The profile's pool decision for this key and VERSION, set once in onCreate.
     */
    var compatibilitySummary = ""
        private set
    /**
     * Replaced by what PatchRun.prepare returns; a non-empty loaded list makes
     * allowImportedPatchStates refuse states.
     */
    var importedPatchLaunch = PatchLaunch()
    /**
     * The cheats the mod manifest lists; while empty, the in-game menu leaves out its cheats
     * entry.
     */
    private var cheats: List<CheatInfo> = emptyList()

    // The HUD, refreshed by FpsRunnable.
    var linesWantedSince = 0L
    /**
     * Every overlay view is attached to this pacer, which reads the core's GPU busy time and logs
     * when an overlay was drawn while the GPU was busy.
     */
    val overlayPacer = OverlayPacer({ nativeGpuBusyMs() }) { Log.d(TAG, "overlay drawn while the GPU was busy") }
    /**
     * Main-thread handler for the HUD refresh, the first-frame poll and the input device
     * callbacks; onDestroy clears everything posted to it.
     */
    val fpsHandler = Handler(Looper.getMainLooper())
    /**
     * Kept equal to performanceHudLevel > 0 by onCreate and choosePerformanceHudLevel.
     */
    var fpsOn = false
    /**
     * Set by onPause and cleared by onResume.
     */
    var activityPaused = false
    /**
     * Set only while the touch controls are being edited.
     */
    var manualPaused = false
    /**
     * How many menu dialogs are open; any count above zero pauses the game and keeps hotkeys from
     * acting as in play.
     */
    var menuDialogs = 0
    /**
     * Zero means the performance HUD is off.
     */
    var performanceHudLevel = 0
        private set
    var hudSamplePending = false
    var hudSampleAt = 0L
    /**
     * A single background thread, shut down in onDestroy.
     */
    val hudWorker: ExecutorService = Executors.newSingleThreadExecutor()
    val hudSampler = PerformanceHudSampler(this)
    var hudHost = HudHost()
    var fpsView: PerformanceHudView? = null
    var hitchView: TextView? = null
    var hitchesOn = false
    /**
     * Posted in onResume and removed in onPause, so the HUD refreshes only while the activity is
     * in front.
     */
    private val fps = FpsRunnable(this)

    /**
     * Bound actions go to activateAction and held fast-forward to setFastForward; bindings are
     * filled in onCreate.
     */
    private val hotkeys = EmulatorHotkeys(EmulatorHotkeysActivateAction(this), ::setFastForward)
    /**
     * Loaded again whenever the players dialog opens, so edits made elsewhere take effect.
     */
    private var controllers = Controllers.Config()
    // Each controller's events to its player's pad.
    private var pads = PadInput(controllers)
    /**
     * Null only until views has run.
     */
    private var onScreen: OnScreenController? = null
    private lateinit var saveStates: SaveStates
    private lateinit var tools: AdvancedMenu
    /**
     * Mirrors what was last sent to the core; the menu label and the tools' fast-forward text read
     * it.
     */
    private var fastForward = false
    /**
     * Shown only when starting from a state, and dismissed on the first frame or a failed boot.
     */
    private var loading: LoadingDialog? = null
    /**
     * The saved frame covering the game until the core presents its first frame; null once
     * removed.
     */
    private var heldView: View? = null

    /**
     * The order of steps matters: the key comes before the settings and profile, the online policy
     * before network and the manifest, the pad scan before the pad mask argument, the arguments
     * before tools and boot, and the HUD level before views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on while playing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        dvdUri = intent.getStringExtra("dvdUri")
        // Absent for the dashboard and Insignia launches, which then follow the stored setting.
        val onlineExtra = if (intent.hasExtra("online_play_session")) intent.getBooleanExtra("online_play_session", true) else null
        // A relaunch passes this on, so the session keeps leaving the way it was entered.
        launchedExternally = intent.getBooleanExtra("launched_externally", false)
        loadState = intent.getStringExtra("loadstate")

        val store = AdvancedStore(this)
        val prefs = AppPrefs(this)
        // The stored online setting, overridden by the intent's extra when present, then settled
        // by OnlineLaunchGuard.
        onlinePolicy = OnlineLaunchGuard.resolve(OnlinePlayPolicy(store.onlinePlay).propagateFrom(onlineExtra))
        // A DASHBOARD or absent URI leaves uri null, so no disc is read and key stays DASHBOARD.
        val uri = dvdUri?.takeIf { it != DASHBOARD }?.let(Uri::parse)
        // The library remembers where the disc sits in the games folder along with the launch.
        val relativePath = prefs.lastGameRelativePath?.takeIf { uri != null && prefs.lastGameUri == uri }
        // Read from the disc itself; null when there is no disc URI.
        val identity = uri?.let { XboxDisc.open(this, it) { disc -> Triple(disc.titleId, disc.version, disc.titleName) } }
        // A missing title id or version counts as 0 in the key.
        if (uri != null) key = GameOverrides.gameKey(identity?.first ?: 0L, identity?.second ?: 0L, relativePath)
        // Falls back from the disc's own name, to the library's last title (only when the disc is
        // the library's last game), to the URI's last segment, and then to DASHBOARD; for example,
        // an unreadable content URI not launched from the library is titled by its last path
        // segment.
        title = identity?.third ?: prefs.lastGameTitle?.takeIf { relativePath != null } ?: uri?.lastPathSegment ?: DASHBOARD
        // A state load is logged as such even when it is also a relaunch, since the when checks
        // loadState first.
        Logs.startGame(this, title, when {
            loadState != null -> "load state"
            intent.getBooleanExtra("relaunch", false) -> "relaunch"
            launchedExternally -> "external launch"
            else -> "launch"
        })

        val profile = store.profile(key)
        // Computed once from this game's profile for VERSION.
        compatibilitySummary = profile.poolDecision(key, VERSION).summary
        controllers = Controllers.load(this)
        // The game key and the HDD folder always lead the argument list.
        val args = mutableListOf("game=$key", "hdd=${HddStore(this).root.absolutePath}")
        args += profile.arguments(key, VERSION)
        args += settings(prefs)
        args += network(prefs)
        // devices() runs before the mask is read, so the mask reflects the controllers connected
        // at launch.
        pads = PadInput(controllers).apply { devices() }
        args += "pads=${pads.mask}"
        // The selected driver package's library, while its files are there; else the system driver.
        GpuDriverHelper.selected(this)?.let { dir ->
            GpuDriverHelper.availableDrivers(this).firstOrNull { it.path == dir }?.libraryName
                ?.let { args += "gpu_driver=" + File(dir, it).absolutePath }
        }
        // Hands the core the state to restore at boot.
        loadState?.let { args += "loadstate=$it" }
        // The guest's mods, trainer and cheats, and the imported patches, which need the disc's
        // title id; a relaunch keeps the patches of the session it replaces.
        if (uri != null) runCatching {
            // With no disc identity or a title id of 0 the patch step is skipped, so no imported
            // patches are prepared; any failure here is logged and leaves out the mods argument
            // and the cheats.
            ModRun.write(this, key, onlinePolicy, if (identity == null || identity.first == 0L) null else { mods, trainer ->
                PatchRun.prepare(this, key, uri, onlinePolicy.onlinePlay, mods, trainer, loadState != null,
                    intent.getStringExtra("imported_patch_snapshot")).also { importedPatchLaunch = it }
            })
        }.onFailure { Log.w(TAG, "launch manifest: ${it.message}") }.getOrNull()?.let { (manifest, list) ->
            args += "mods=${manifest.absolutePath}"
            // These names are what the cheats dialog lists.
            cheats = list
        }
        // Frozen here; later changes to args would not reach boot.
        launchArgs = args

        // The menu dialog and frame capture are routed back through this activity.
        saveStates = SaveStates(this, key, dvdUri, SaveStatesShowMenuDialog(this), SaveStatesCaptureFrame(this))
        // The paused test repeats updatePause's condition so the tools see the same pause the core
        // does.
        tools = AdvancedMenu(
            this, ToolsShowMenuDialog(this), ToolsCaptureFrame(this), ToolsGameKey(this),
            paused = { activityPaused || manualPaused || menuDialogs > 0 },
            launchDescription = { "$title ($key) ${launchArgs.joinToString(" ")}" },
            fastForward = { if (fastForward) "on" else "off" },
        )
        // The stored hotkey bindings, plus the controller's fast-forward key when one is set.
        hotkeys.bindings = store.keys() + listOfNotNull(controllers.fastForwardKey?.let { EmulatorAction.FAST_FORWARD to it })
        hotkeys.holdFastForward = store.holdFastForward
        // Combines the stored HUD level with the launcher's Show FPS switch.
        performanceHudLevel = HudLevels.resolve(store.performanceHudLevel, prefs.showFps)
        fpsOn = performanceHudLevel > 0
        hitchesOn = prefs.showHitches
        // Built after the HUD level is known, because views passes it to the HUD view.
        setContentView(views())
        hideSystemBars()
        // Passing fpsHandler delivers device callbacks on the main thread.
        getSystemService(InputManager::class.java)?.registerInputDeviceListener(this, fpsHandler)
        // Boot comes last, once the arguments and the surface's callbacks are in place.
        boot(uri)
    }

    // The global settings with the game's own overrides, as the core's launch arguments.
    private fun settings(prefs: AppPrefs): List<String> {
        // Each override is a string, or null when the game has none.
        val overrides = GameOverrides(this, key)
        // The game's override wins, else the global value as text; for example, a stored 480p
        // override of "false" beats a global true.
        fun value(setting: GameSetting, global: Any) = overrides.get(setting) ?: global.toString()
        // The five video options collapse into one flags value passed as video_flags.
        val video = AppPrefs.videoFlags(
            value(GameSetting.SCREEN_FORMAT, prefs.screenFormat),
            value(GameSetting.VIDEO_480P, prefs.video480p).toBoolean(),
            value(GameSetting.VIDEO_720P, prefs.video720p).toBoolean(),
            value(GameSetting.VIDEO_1080I, prefs.video1080i).toBoolean(),
            value(GameSetting.PAL60, prefs.pal60).toBoolean(),
        )
        // Each pair becomes "key=value" with the game's override applied; language, video flags
        // and the clock offset follow, the offset only when one is set.
        return listOf(
            GameSetting.UNCAPPED to prefs.uncapped,
            GameSetting.ASPECT to prefs.aspectRatio,
            GameSetting.RENDER_SCALE to prefs.renderScale,
            GameSetting.FXAA to prefs.fxaa,
            GameSetting.UPSCALE to prefs.upscaleFilter,
            GameSetting.ASYNC_SHADERS to prefs.asyncShaders,
            GameSetting.PREBUILD_SHADERS to prefs.prebuildShaders,
            GameSetting.CONSOLE_TIMING to prefs.consoleTiming,
            GameSetting.AV_PACK to prefs.avPack,
        ).map { (setting, global) -> "${setting.key}=${value(setting, global)}" } + listOfNotNull(
            "console_language=${AppPrefs.xboxLanguage(value(GameSetting.LANGUAGE, prefs.language))}",
            "video_flags=$video",
            prefs.clockOffset?.let { "clock_offset=$it" },
        )
    }

    // The console's network, off unless the session's policy allows online play.
    private fun network(prefs: AppPrefs): List<String> {
        // The policy chooses the mode from the stored network mode, keeping the network off unless
        // online play is allowed.
        val mode = onlinePolicy.networkMode(prefs.networkMode)
        // Each mode adds only its own settings; any other mode adds nothing after the network
        // argument.
        return listOf("network=$mode") + when (mode) {
            "lan" -> {
                // The lock is kept for the whole session and released in onDestroy.
                multicast = Network.multicastLock(this)
                // The broadcast argument is added only when an address is found.
                listOfNotNull("lan_peers=${prefs.lanPeers}", Network.broadcastAddress(this)?.let { "broadcast=$it" })
            }
            "kai" -> listOf("kai_engine=${prefs.kaiEngine}")
            "insignia" -> listOf("insignia_dns=${prefs.insigniaDns}")
            else -> emptyList()
        }
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating; at density 2.75, 8 dp
     * becomes 22.
     */
    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Children added later draw on top, so the game surface is lowest, then the touch controls,
     * the HUD, the hitch line and, topmost, any held frame.
     */
    private fun views(): View {
        val root = FrameLayout(this)
        // The surface's lifecycle reaches the core through surfaceCreated, surfaceChanged and
        // surfaceDestroyed.
        root.addView(SurfaceView(this).apply { holder.addCallback(this@NativeCoreActivity) })
        setupOnScreenController(root)
        val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
        fpsView = PerformanceHudView(this).also {
            it.level = performanceHudLevel
            root.addView(it, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))
            overlayPacer.attach(it)
        }
        // Starts hidden; hitches appear here only once something makes it visible.
        hitchView = TextView(this).also {
            it.setTextColor(Color.YELLOW)
            it.setShadowLayer(2f, 1f, 1f, Color.BLACK)
            it.visibility = View.GONE
            root.addView(it, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.START).apply { setMargins(dp(8), 0, 0, dp(8)) })
            overlayPacer.attach(it)
        }
        // A state load keeps the frame it was saved with on screen until the core shows its own.
        loadState?.let { state ->
            heldView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setBackgroundColor(Color.BLACK)
                BitmapFactory.decodeFile(RelaunchActivity.heldFrame(this@NativeCoreActivity).path)?.let(::setImageBitmap)
            }
            root.addView(heldView)
            loading = LoadingDialog(this, state).also(LoadingDialog::show)
        }
        return root
    }

    // The touch controls play as player 1; their MENU control opens the in-game menu.
    private fun setupOnScreenController(root: FrameLayout) {
        // Sends pad state as player 0, and its menu control opens the same menu as Back.
        onScreen = OnScreenController(this).also {
            it.mayDraw = OnScreenControllerMayDraw(overlayPacer)
            it.onPadChanged = { pad -> sendPad(0, pad) }
            it.onMenu = ::showMenu
            root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            overlayPacer.attach(it)
        }
    }

    // The game waits while the touch controls are edited over it.
    private fun editControls() {
        val controller = onScreen ?: return
        // The controls were added straight into the root FrameLayout in setupOnScreenController.
        val root = controller.parent as FrameLayout
        manualPaused = true
        updatePause()
        controller.setEditing(true)
        // Declared before assignment so the done callback can remove the bar that holds it.
        lateinit var bar: View
        // On done the bar is removed, editing ends and the manual pause is lifted.
        bar = OverlayEditorBar(this, controller) {
            root.removeView(bar)
            controller.setEditing(false)
            manualPaused = false
            updatePause()
        }
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    private fun hideSystemBars() {
        // Only API 30 and above hide the bars here; older versions keep them showing.
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.run {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    private fun boot(uri: Uri?) {
        // The core reads the disc through a descriptor this process holds open for the session.
        val path = when {
            uri == null -> null
            // File URIs give the core a plain path; other URIs go through an open descriptor.
            uri.scheme == "file" -> uri.path
            else -> runCatching { contentResolver.openFileDescriptor(uri, "r") }.getOrNull()?.let {
                // Kept for the session so the /proc/self/fd path stays valid.
                disc = it
                "/proc/self/fd/${it.fd}"
            }
        }
        // Fails without calling the core when the intent had no dvdUri, or a disc URI couldn't be
        // opened; the dashboard boots with a null disc path.
        val result = if (dvdUri == null || uri != null && path == null) BOOT_FAILED
            else nativeBoot(path, launchArgs.toTypedArray())
        Log.i(TAG, "boot $title ($key): $result; ${launchArgs.joinToString(" ")}")
        // Any result but BOOT_OK shows a dialog that can't be cancelled, and its OK leaves the
        // game.
        if (result != BOOT_OK) {
            loading?.dismiss()
            val incompatible = result == BOOT_INCOMPATIBLE
            AlertDialog.Builder(this)
                .setTitle(if (incompatible) R.string.native_incompatible_title else R.string.native_boot_failed_title)
                .setMessage(if (incompatible) R.string.native_incompatible else R.string.native_boot_failed)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> exitGame() }
                .show()
            return
        }
        // Waits for the first frame before the held frame and the loading dialog go.
        if (heldView != null) fpsHandler.post(object : Runnable {
            override fun run() {
                // Frame stats stay null until the core presents a frame, so this checks again
                // every 20 ms.
                if (nativeGetFrameStats() == null) {
                    fpsHandler.postDelayed(this, 20)
                    return
                }
                (heldView?.parent as? FrameLayout)?.removeView(heldView)
                heldView = null
                loading?.dismiss()
                loading = null
            }
        })
    }

    /**
     * Lifts the activity's pause and restarts the HUD refresh.
     */
    override fun onResume() {
        super.onResume()
        activityPaused = false
        updatePause()
        fpsHandler.post(fps)
        // The stored shaders reach the core as the session starts, and again as it comes back
        // from the shader browser.
        val game = key
        // Runs off the main thread; a failure is only logged.
        Thread { runCatching { ShaderStore(this).apply(game) }.onFailure { Log.w(TAG, "shaders: ${it.message}") } }.start()
    }

    /**
     * Pauses the core and lets go of all input before the HUD refresh stops.
     */
    override fun onPause() {
        activityPaused = true
        updatePause()
        releaseInput()
        tools.onPause()
        fpsHandler.removeCallbacks(fps)
        super.onPause()
    }

    // The tools' file pickers answer here.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only requests the tools don't handle reach the default handling.
        if (!tools.activityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus, for instance to a dialog, lets go of held input as pausing does.
        if (!hasFocus) releaseInput()
    }

    // Lets go of every held key and stick, so nothing stays pressed while the game can't see it.
    private fun releaseInput() {
        // Clearing and then sending all four players' pads leaves the core with released pads.
        hotkeys.reset()
        pads.clear()
        for (player in 0 until 4) pads.pad(player)?.let { sendPad(player, it) }
    }

    /**
     * The core stops before the disc descriptor closes, since it reads through that descriptor.
     */
    override fun onDestroy() {
        fpsHandler.removeCallbacksAndMessages(null)
        getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(this)
        hudWorker.shutdown()
        loading?.dismiss()
        nativeStop()
        runCatching { disc?.close() }
        multicast?.release()
        super.onDestroy()
    }

    /**
     * Each surface change hands the core the current surface; destruction hands it null.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = nativeSetSurface(holder.surface)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = nativeSetSurface(holder.surface)

    override fun surfaceDestroyed(holder: SurfaceHolder) = nativeSetSurface(null)

    // Pads joining or leaving change which players the console has plugged in.
    override fun onInputDeviceAdded(deviceId: Int) = assignPads()

    /**
     * A removed device rescans pads just as an added one does.
     */
    override fun onInputDeviceRemoved(deviceId: Int) = onInputDeviceAdded(deviceId)

    /**
     * Changed devices don't alter the pad assignment.
     */
    override fun onInputDeviceChanged(deviceId: Int) = Unit

    /**
     * Rescans connected devices and sends the new mask of plugged-in players to the core.
     */
    private fun assignPads() {
        pads.devices()
        nativeSetPadMask(pads.mask)
    }

    /**
     * Sends buttons, the packed analog value and the four stick axes for one player.
     */
    private fun sendPad(player: Int, pad: PadOut) =
        nativeSetPad(player, pad.buttons, pad.packedAnalog(), pad.lx, pad.ly, pad.rx, pad.ry)

    // Sends the pad of the player a controller's event changed; -1 (no player) when it was no pad's.
    private fun toPad(player: Int): Boolean {
        // A negative or unassigned player yields no pad, so the event stays unhandled here.
        val pad = pads.pad(player) ?: return false
        sendPad(player, pad)
        return true
    }

    // Input capture sees every event first, then the hotkeys, which are reserved before the pads.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Events taken by input capture reach neither hotkeys nor pads.
        if (InputCapture.dispatch(event)) return true
        // Hotkeys are told whether no menu dialog is open, and an event they consume never reaches
        // a pad.
        if (hotkeys.handle(event.keyCode, event.deviceId, event.action, event.repeatCount, event.isCanceled, menuDialogs == 0)) return true
        // Events no pad takes fall through to the default key handling.
        return toPad(pads.key(event)) || super.dispatchKeyEvent(event)
    }

    /**
     * Motion events skip the hotkeys and go from input capture straight to the pads.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        InputCapture.dispatch(event) || toPad(pads.motion(event)) || super.dispatchGenericMotionEvent(event)

    // Back opens the in-game menu; leaving is one of its entries.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = showMenu()

    /**
     * The core is paused if any of the three pause sources holds.
     */
    private fun updatePause() = nativeSetPaused(activityPaused || manualPaused || menuDialogs > 0)

    fun gameKey(): String = key

    fun allowStateLoad(): Boolean = onlinePolicy.allowStateLoad

    /**
     * True only when no imported patches were loaded; otherwise a toast explains the refusal.
     */
    fun allowImportedPatchStates(): Boolean = importedPatchLaunch.loaded.isEmpty().also {
        if (!it) Toast.makeText(this, R.string.core_states_patched, Toast.LENGTH_LONG).show()
    }

    /** Shows a menu dialog; the game stays paused while any is open. */
    fun showMenuDialog(builder: AlertDialog.Builder): AlertDialog {
        val dialog = builder.create()
        // Counted and paused before showing, and undone on dismiss, so nested dialogs keep the
        // game paused until the last closes.
        menuDialogs++
        updatePause()
        dialog.setOnDismissListener {
            menuDialogs--
            updatePause()
        }
        dialog.show()
        return dialog
    }

    fun showMenu() {
        // The tools are told before the menu is built.
        tools.onMenuOpened()
        // The cheats entry exists only when the manifest listed cheats, and the speed entry's
        // label flips with fastForward.
        val actions = listOfNotNull<Pair<String, () -> Unit>>(
            getString(R.string.overlay_menu_controllers) to MenuShowPlayers(this),
            if (cheats.isEmpty()) null else getString(R.string.overlay_menu_cheats) to MenuShowCheats(this),
            getString(if (fastForward) R.string.core_menu_normal_speed else R.string.core_menu_fast_forward) to
                { MenuSetFastForward(this)(!fastForward) },
            getString(R.string.core_menu_save_state) to { showSlots(save = true) },
            getString(R.string.library_menu_load_state) to { showSlots(save = false) },
            getString(R.string.core_menu_tools) to tools::show,
            getString(R.string.overlay_menu_edit) to ::editControls,
            getString(if (launchedExternally) R.string.overlay_menu_exit_frontend else R.string.overlay_menu_exit) to MenuExitGame(this),
        )
        // A choice runs the action at the same index as its label.
        showMenuDialog(AlertDialog.Builder(this).setTitle(title)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() })
    }

    /** Which controller plays as each player. */
    fun showPlayers() {
        // Reloads the controller setup, then rescans so the core's pad mask matches.
        controllers = Controllers.load(this)
        pads = PadInput(controllers)
        assignPads()
        val devices = Controllers.connected()
        val players = controllers.assign(devices)
        val lines = (0 until 4).map { player ->
            val device = devices.firstOrNull { players[it.id] == player }
            getString(R.string.controllers_player, player + 1) + " · " +
                (device?.let { controllers.names[Controllers.unitKey(it)] ?: it.name } ?: getString(R.string.core_player_none))
        }
        showMenuDialog(AlertDialog.Builder(this).setTitle(R.string.overlay_menu_controllers)
            .setItems(lines.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok, null))
    }

    /** The game's cheats, switched on and off as it runs and remembered for the next start. */
    fun showCheats() {
        // Each box starts from the saved choice for this game.
        val choices = ModChoices(this, key)
        val names = cheats.map { it.name }.toTypedArray()
        showMenuDialog(AlertDialog.Builder(this).setTitle(R.string.overlay_menu_cheats)
            .setMultiChoiceItems(names, BooleanArray(names.size) { choices.cheat(names[it]) }) { _, which, on ->
                runCatching { choices.setCheat(names[which], on) }.onFailure { Log.w(TAG, "cheats: ${it.message}") }
                // The core is switched even when saving the choice fails.
                nativeSetCheat(names[which], on)
            }
            .setPositiveButton(android.R.string.ok, null))
    }

    // The save or load slot lists, with each state's thumbnail and time; X or Delete on a slot,
    // or a long press, deletes it.
    private fun showSlots(save: Boolean) {
        // Late-initialised because the slots' listeners dismiss the dialog created below them.
        lateinit var dialog: AlertDialog
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Saving lists all ten slots; loading lists only the slots that hold a state.
        val slots = (1..SLOTS).map(saveStates::info).filter { save || it.exists }
        for (info in slots) {
            // Only a slot holding a state is deleted; afterwards the list is reopened to show the
            // change.
            val delete = {
                if (info.exists) saveStates.deleteSlot(info.slot) {
                    dialog.dismiss()
                    showSlots(save)
                }
            }
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(8), dp(16), dp(8))
                isFocusable = true
                isClickable = true
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(Color.DKGRAY)
                    info.thumbnail?.let(::thumbnail)?.let(::setImageBitmap)
                }, LinearLayout.LayoutParams(dp(128), dp(72)))
                addView(TextView(context).apply {
                    setPadding(dp(16), 0, 0, 0)
                    // A filled slot shows its save date and time in the device's formats.
                    text = getString(R.string.state_slot, info.slot) + "\n" + if (info.exists)
                        DateFormat.getDateFormat(context).format(Date(info.timestamp)) + " " + DateFormat.getTimeFormat(context).format(Date(info.timestamp))
                    else getString(R.string.core_state_empty)
                })
                setOnClickListener {
                    dialog.dismiss()
                    if (save) saveStates.save(info.slot) else saveStates.load(info.slot)
                }
                setOnLongClickListener { delete(); true }
                // Delete keys are consumed on both down and up but delete only on up, so one press
                // deletes once.
                setOnKeyListener { _, code, event ->
                    (code in SaveStates.DELETE_KEYS).also { if (it && event.action == KeyEvent.ACTION_UP) delete() }
                }
            })
        }
        // Only a load list can be empty, since saving always shows every slot.
        if (slots.isEmpty()) list.addView(TextView(this).apply {
            setText(R.string.state_none)
            setPadding(dp(24), dp(16), dp(24), dp(16))
        })
        dialog = showMenuDialog(AlertDialog.Builder(this)
            .setTitle(if (save) R.string.core_menu_save_state else R.string.library_menu_load_state)
            .setView(ScrollView(this).apply { addView(list) })
            .setNegativeButton(android.R.string.cancel, null))
    }

    // A thumbnail read at about the size it is shown.
    private fun thumbnail(file: File): Bitmap? {
        // The first decode reads only the image's size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // Unreadable or zero-sized images get no thumbnail.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            // Downsamples toward the 128 by 72 dp cell.
            inSampleSize = SaveSlotInfo.sampleSize(bounds.outWidth, bounds.outHeight, dp(128), dp(72))
        })
    }

    fun setFastForward(enabled: Boolean) {
        // The field and the core change together, so the menu label matches the core.
        fastForward = enabled
        nativeSetFastForward(enabled)
    }

    fun activateAction(action: EmulatorAction) {
        when (action) {
            EmulatorAction.FAST_FORWARD -> setFastForward(!fastForward)
            // The quick slot is read from the store at each press.
            EmulatorAction.QUICK_SAVE -> saveStates.save(AdvancedStore(this).quickSlot)
            EmulatorAction.QUICK_LOAD -> saveStates.load(AdvancedStore(this).quickSlot)
            EmulatorAction.NEXT_SHADER -> nextShader()
        }
    }

    // Steps this game's post-render shader through the presets of its folder, as the shader
    // screen says; RenderUpdate's presets belong to the render stage and are not stepped through.
    private fun nextShader() {
        val game = key
        Thread {
            runCatching {
                val store = ShaderStore(this)
                // Render-stage presets under RenderUpdate.PACK are left out.
                val presets = store.presets().filterNot { it.startsWith("${RenderUpdate.PACK}/") }
                // When there is no next preset the result is an empty name, which turns the shader
                // off.
                val next = ShaderCatalog.next(presets, store.selected(game).preset) ?: ""
                store.save(game, ShaderSelection(next))
                store.apply(game)
                next
            }.let { result ->
                runOnUiThread {
                    // Shows the preset's last path segment, "Off" for an empty one, or the error
                    // message.
                    val text = result.fold({ it.substringAfterLast('/').ifEmpty { "Off" } }) { it.message ?: "Shader failed" }
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    fun choosePerformanceHudLevel(level: Int) {
        // Both the advanced store and the launcher's switch are updated, so the two agree next
        // time.
        AdvancedStore(this).performanceHudLevel = level
        // The launcher's Show FPS switch turns the HUD off as level 0 does.
        AppPrefs(this).showFps = level > 0
        performanceHudLevel = level
        fpsOn = level > 0
        fpsView?.level = level
    }

    /** Hands the last presented frame to [callback] on the main thread; the callee recycles it. */
    fun captureFrame(callback: (Bitmap?) -> Unit) {
        Thread {
            // A capture that throws yields null.
            val frame = runCatching { nativeCaptureFrame() }.getOrNull()
            runOnUiThread { callback(frame) }
        }.start()
    }

    /** Starts the session again from [statePath], through RelaunchActivity once this process is gone. */
    fun restartInto(statePath: String) = relaunch { putExtra("loadstate", statePath) }

    private fun relaunch(extras: Intent.() -> Unit) {
        // Carries over the disc, the online decision and the external-launch flag.
        val intent = Intent(this, RelaunchActivity::class.java)
            .putExtra("dvdUri", dvdUri)
            .putExtra("online_play_session", onlinePolicy.onlinePlay)
            .putExtra("launched_externally", launchedExternally)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .apply(extras)
        startActivity(intent, RelaunchActivity.noTransition(this).toBundle())
        // The process ends right after starting RelaunchActivity, which then starts a fresh
        // session.
        end()
        RelaunchActivity.noCloseTransition(this)
    }

    /** Leaves the game: back to the app that started it, else to the library. */
    fun exitGame() {
        if (launchedExternally) {
            // An external launch closes this task; otherwise the app's launcher activity is
            // started.
            finishAndRemoveTask()
        } else {
            packageManager.getLaunchIntentForPackage(packageName)?.let(::startActivity)
        }
        end()
    }

    // The core is stopped and its process ended, so the next session starts a fresh one.
    private fun end() {
        // Stops the core, finishes the activity, and then kills the process.
        nativeStop()
        finish()
        Process.killProcess(Process.myPid())
    }

    companion object {
        private const val TAG = "hakuX-core"
        const val DASHBOARD = "hakux:dashboard"
        /**
         * The version the profile's decisions and arguments are computed for.
         */
        const val VERSION = "1.3.0-advanced5.19.1-updater"
        /**
         * The number of save state slots.
         */
        private const val SLOTS = 10
        // What nativeBoot answers.
        const val BOOT_OK = 0
        const val BOOT_FAILED = 1
        const val BOOT_INCOMPATIBLE = 2

        // The bridge to the native core.
        @JvmStatic fun nativeBoot(disc: String?, args: Array<String>): Int = NativeCore.boot(disc, args)
        @JvmStatic fun nativeStop() = NativeCore.stop()
        @JvmStatic fun nativeSetSurface(surface: android.view.Surface?) = NativeCore.setSurface(surface)
        @JvmStatic fun nativeSetPaused(paused: Boolean) = NativeCore.setPaused(paused)
        @JvmStatic fun nativeSetFastForward(enabled: Boolean) = NativeCore.setFastForward(enabled)
        @JvmStatic fun nativeSetPad(player: Int, buttons: Int, analog: Long, lx: Int, ly: Int, rx: Int, ry: Int) =
            NativeCore.setPad(player, buttons, analog, lx, ly, rx, ry)
        @JvmStatic fun nativeSetPadMask(mask: Int) = NativeCore.setPadMask(mask)
        @JvmStatic fun nativeSetCheat(name: String, enabled: Boolean): Boolean = NativeCore.setCheat(name, enabled)
        @JvmStatic fun nativeCaptureFrame(): Bitmap? = NativeCore.captureFrame()
        /**
         * Boot's first-frame poll treats null as no frame presented yet.
         */
        @JvmStatic fun nativeGetFrameStats(): FloatArray? = NativeCore.frameStats()
        @JvmStatic fun nativeShaderStatus(): String = NativeCore.shaderStatus()
        @JvmStatic fun nativeGetHleHitches(): String = NativeCore.hleHitches()
        @JvmStatic fun nativeSaveState(path: String): String? = NativeCore.saveState(path)
        @JvmStatic fun nativeStateCheck(path: String): String? = NativeCore.stateCheck(path)
        @JvmStatic fun nativeGpuBusyMs(): Int = NativeCore.gpuBusyMs()
        @JvmStatic fun nativeSetAdvanced(key: String, value: String): Boolean = NativeCore.setAdvanced(key, value)
        @JvmStatic fun nativeAdvancedReport(): String = NativeCore.advancedReport()
        @JvmStatic fun nativeRetryShader() = NativeCore.retryShader()
        @JvmStatic fun nativeShaderParameters(presetPath: String): String? = NativeCore.shaderParameters(presetPath)
        @JvmStatic fun nativeSetShader(path: String, names: Array<String>, values: FloatArray): Boolean =
            NativeCore.setShader(path, names, values)
    }
}
