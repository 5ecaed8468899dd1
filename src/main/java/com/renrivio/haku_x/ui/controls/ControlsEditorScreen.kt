/*
 * Shows the on-screen controller in edit mode over a gradient backdrop, with an editor bar pinned
 * top-center, while forcing sensor landscape and hiding system bars for as long as the screen is
 * composed. Leaving by back calls reloadLayout on the overlay before onClose, while the bar's
 * close action calls onClose directly. On dispose, system bars come back and orientation returns
 * to full sensor.
 */
package com.renrivio.haku_x.ui.controls

import android.content.pm.ActivityInfo
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.WindowInsetsController
import android.widget.FrameLayout

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.overlay.OverlayEditorBar

@Composable
fun ControlsEditorScreen(onClose: () -> Unit) {
    val activity = LocalActivity.current
    // landscape + immersive while editing
    DisposableEffect(activity) {
        var ctl: WindowInsetsControllerCompat? = null
        val window = activity?.window
        // The insets controller is obtained only when the activity has a window, and with no
        // activity every later step is skipped by safe calls.
        if (window != null) ctl = WindowCompat.getInsetsController(window, window.decorView)
        activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        ctl?.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
        ctl?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            ctl?.show(WindowInsetsCompat.Type.systemBars())
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
        }
    }
    // Single-slot holder kept across recompositions so exit() can reach the overlay the
    // AndroidView factory creates; it stays null until the factory runs, so exit() skips
    // reloadLayout before then.
    val ov = remember { arrayOfNulls<OnScreenController>(1) }
    fun exit() { ov[0]?.reloadLayout(); onClose() }
    BackHandler { exit() }

    AndroidView(
        factory = { ctx ->
            val root = FrameLayout(ctx).apply {
                // dark gradient backdrop
                background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFF2B3A2E.toInt(), 0xFF141A16.toInt(), 0xFF0A0C0B.toInt())
                )
            }
            val overlay = OnScreenController(ctx).apply { setEditing(true) }
            ov[0] = overlay
            root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            root.addView(OverlayEditorBar(ctx, overlay) { onClose() }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            root
        },
        modifier = Modifier.fillMaxSize()
    )
}
