/*
 * Bridges a restart of the game core. It shows a held frame image and an optional loading dialog,
 * then polls every 20 ms on the main looper until the ":native" process is no longer listed or
 * 3000 ms have passed. After that it starts NativeCoreActivity with extras carried over from its
 * own intent and finishes with no open or close animation. The held frame is a cached JPEG that
 * SaveStates.load fills before it restarts.
 */
package com.renrivio.haku_x

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.window.SplashScreen

import com.renrivio.haku_x.ui.theme.AppTheme

import java.io.File

/**
 * Waits (up to 3 s) for the `:native` core process to exit before starting
 * the core activity again.
 */
class RelaunchActivity : Activity() {
    private var loading: LoadingDialog? = null
    /**
     * onDestroy removes every callback on this handler, so a pending poll cannot start the core
     * after this activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate so the dark theme applies to the window.
        if (AppTheme.isDark(this)) setTheme(R.style.Theme_HakuX_Game_Dark)
        super.onCreate(savedInstanceState)
        val view = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_XY }
        val held = heldFrame(this)
        if (held.exists()) {
            // If the file does not decode, the view stays empty.
            BitmapFactory.decodeFile(held.path)?.let(view::setImageBitmap)
        }
        setContentView(view)

        val loadState = intent.getStringExtra("loadstate")
        loading = loadState?.let { LoadingDialog(this, it).also(LoadingDialog::show) }
        hideSystemBars()

        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val coreProcess = "$packageName:native"
        val start = SystemClock.uptimeMillis()
        val poll = object : Runnable {
            override fun run() {
                // A null process list counts as gone, so the core starts at once.
                val gone = activityManager.runningAppProcesses?.none { it.processName == coreProcess } ?: true
                val elapsed = SystemClock.uptimeMillis() - start
                // If the process never exits, the first poll at or past 3000 ms starts the core
                // anyway.
                if (gone || elapsed >= 3000) {
                    Log.i("hakuX-library", "relaunch: core process gone after $elapsed ms")
                    startCore()
                } else {
                    handler.postDelayed(this, 20)
                }
            }
        }
        handler.post(poll)
    }

    fun startCore() {
        val intent = Intent(this, NativeCoreActivity::class.java).apply {
            // The flag is copied only when present, so the default of true is never read.
            if (getIntent().hasExtra("online_play_session")) {
                putExtra(
                    "online_play_session",
                    getIntent().getBooleanExtra("online_play_session", true),
                )
            }
            putExtra("dvdUri", getIntent().getStringExtra("dvdUri"))
            val loadState = getIntent().getStringExtra("loadstate")
            // A load state is passed on unchanged. A plain restart adds nothing. Any other launch
            // is marked as a relaunch and carries the patch snapshot if one is present.
            when {
                loadState != null -> putExtra("loadstate", loadState)
                getIntent().getBooleanExtra("restart", false) -> Unit
                else -> {
                    putExtra("relaunch", true)
                    getIntent().getStringExtra("imported_patch_snapshot")
                        ?.let { putExtra("imported_patch_snapshot", it) }
                }
            }
            putExtra(
                "launched_externally",
                getIntent().getBooleanExtra("launched_externally", false),
            )
            // Start the core without an activity animation.
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        // The core starts before this activity finishes, and the close override comes after finish
        // so it applies to this exit.
        startActivity(intent, noTransition(this).toBundle())
        finish()
        noCloseTransition(this)
    }

    fun hideSystemBars() {
        // Below API 30 the system bars are left as they are.
        if (Build.VERSION.SDK_INT >= 30) {
            window.insetsController?.run {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        loading?.dismiss()
        super.onDestroy()
    }

    companion object {
        /**
         * This cache path is shared with SaveStates.load, which writes the frame this activity
         * displays.
         */
        fun heldFrame(context: Context) = File(context.cacheDir, "relaunch_frame.jpg")
        fun noTransition(context: Context): ActivityOptions =
            ActivityOptions.makeCustomAnimation(context, 0, 0).apply {
                // On API 33 and later the splash screen uses a solid color with no icon.
                if (Build.VERSION.SDK_INT >= 33) splashScreenStyle = SplashScreen.SPLASH_SCREEN_STYLE_SOLID_COLOR
            }
        fun noCloseTransition(activity: Activity) {
            // API 34 and later use the close-transition override, and older versions use the
            // deprecated pending-transition call.
            if (Build.VERSION.SDK_INT >= 34) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
            } else {
                @Suppress("DEPRECATION") activity.overridePendingTransition(0, 0)
            }
        }
    }
}
