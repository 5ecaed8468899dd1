// Stand-in for androidx.activity.compose's setContent, BackHandler and LocalActivity, which are not
// served for the JVM. setContent composes the content into Compose's ImageComposeScene, sized from
// the activity's display metrics, with its effects on the main looper as on a phone and its saved
// state kept across a configuration change; every frame time (16 ms of the looper's clock) a frame
// that has something to redraw is rendered.
package androidx.activity.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.backhandler.LocalCompatNavigationEventDispatcherOwner
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.Dispatchers
import java.util.concurrent.atomic.AtomicInteger

private const val FRAME_MS = 16L

/**
 * Outside setContent this gives null; androidx's default looks the activity up from LocalContext.
 */
val LocalActivity = compositionLocalOf<Activity?> { null }

// Compose's desktop jar sends the snapshot apply notifications on the AWT thread; as on Android,
// they are sent on the main looper instead, where the content's state is written and read: each
// frame sends them before it looks for something to redraw.
private val mainSnapshots by lazy {
	val started = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager").getDeclaredField("started")
	started.isAccessible = true
	(started.get(null) as AtomicInteger).set(1)
}

@OptIn(InternalComposeUiApi::class)
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
	mainSnapshots
	// The Android views the content hosts (AndroidView) live in this frame.
	val root = FrameLayout(this)
	setContentView(root)
	val metrics = resources.displayMetrics
	composeScene?.close()
	val saved = SaveableStateRegistry(restoredContent) { true }.also { contentState = it }
	val scene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density, resources.configuration.fontScale), Dispatchers.Main) {
		CompositionLocalProvider(
			LocalContext provides this,
			LocalActivity provides this,
			LocalView provides root,
			LocalConfiguration provides resources.configuration,
			LocalLifecycleOwner provides this,
			LocalViewModelStoreOwner provides this,
			LocalSaveableStateRegistry provides saved,
			LocalCompatNavigationEventDispatcherOwner provides this,
			// As Android's Compose does: an address opens with a view intent, not the desktop's browser.
			LocalUriHandler provides object : UriHandler {
				override fun openUri(uri: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
			},
			content = content,
		)
	}
	composeScene = scene
	scene.render(SystemClock.uptimeMillis() * 1_000_000)
	val main = Handler(Looper.getMainLooper())
	val frames = object : Runnable {
		override fun run() {
			if (composeScene !== scene) return
			Snapshot.sendApplyNotifications()
			if (scene.hasInvalidations()) scene.render(SystemClock.uptimeMillis() * 1_000_000)
			main.postDelayed(this, FRAME_MS)
		}
	}
	main.postDelayed(frames, FRAME_MS)
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) = androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
