// Stand-in for androidx.activity.ComponentActivity, which is not served for the JVM: an Activity
// that is a LifecycleOwner (moved by its own callbacks), a ViewModelStoreOwner with a default
// view-model factory, hands Back to the composed content first, and delivers activity results to
// the launchers its content registered.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.OnBackCompletedFallback

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory,
	NavigationEventDispatcherOwner {
	private val registry = LifecycleRegistry.createUnsafe(this)
	override val lifecycle: Lifecycle get() = registry
	override val viewModelStore = ViewModelStore()
	override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() = SavedStateViewModelFactory()

	/** The scene the content of setContent is composed into; the start and the tests read it. */
	var composeScene: ImageComposeScene? = null
		internal set

	// Back goes to the content's handlers (BackHandler, the NavHost); with none, the activity's own.
	private val backInput = BackInput()
	override val navigationEventDispatcher = NavigationEventDispatcher(object : OnBackCompletedFallback {
		@Suppress("DEPRECATION")
		override fun onBackCompletedFallback() = super@ComponentActivity.onBackPressed()
	}).also { it.addInput(backInput) }

	private var nextRequest = 1
	private val results = HashMap<Int, (Int, Intent?) -> Unit>()

	internal fun registerForResult(onResult: (Int, Intent?) -> Unit): Int = nextRequest++.also { results[it] = onResult }
	internal fun unregisterForResult(request: Int) { results.remove(request) }

	override fun onCreate(savedInstanceState: Bundle?) {
		application?.let { currentApplication = it }
		super.onCreate(savedInstanceState)
		registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
	}

	override fun onStart() {
		super.onStart()
		registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
	}

	override fun onResume() {
		super.onResume()
		registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
	}

	override fun onPause() {
		registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
		super.onPause()
	}

	override fun onStop() {
		registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
		super.onStop()
	}

	override fun onDestroy() {
		registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
		composeScene?.close()
		composeScene = null
		if (!isChangingConfigurations) viewModelStore.clear()
		super.onDestroy()
	}

	@Deprecated("Deprecated in Android")
	override fun onBackPressed() {
		backInput.back()
	}

	@Deprecated("Deprecated in Android")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		results[requestCode]?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
	}

	private class BackInput : NavigationEventInput() {
		fun back() = dispatchOnBackCompleted()
	}

	internal companion object {
		// What a view model that takes the Application is built with.
		var currentApplication: Application? = null
	}
}
