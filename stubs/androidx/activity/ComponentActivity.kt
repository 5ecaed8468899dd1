// Stand-in for androidx.activity.ComponentActivity, which is not served for the JVM: an Activity
// that is a LifecycleOwner (moved by its own callbacks), a ViewModelStoreOwner with a default
// view-model factory (its view models and its content's saved state outlive a configuration change),
// hands Back to the composed content first, and delivers activity results to the launchers its
// content registered.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.saveable.SaveableStateRegistry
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
	// A configuration change hands the view models and the content's saved state (the NavHost's
	// back stack among it) to the next instance, through the non-configuration instance as androidx does.
	private class Retained(val viewModelStore: ViewModelStore, val content: Map<String, List<Any?>>?)
	@Suppress("DEPRECATION")
	private val retained by lazy { lastNonConfigurationInstance as? Retained }
	override val viewModelStore by lazy { retained?.viewModelStore ?: ViewModelStore() }

	/** The saved state of the content of setContent, and what a previous instance saved of it. */
	internal var contentState: SaveableStateRegistry? = null
	internal val restoredContent get() = retained?.content
	/**
	 * This builds a new factory on every read, without the application or this owner; androidx
	 * builds one once from both.
	 */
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
	override fun onRetainNonConfigurationInstance(): Any = Retained(viewModelStore, contentState?.performSave())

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
