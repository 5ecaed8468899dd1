// Stand-in for androidx.lifecycle.SavedStateViewModelFactory: the desktop jar's class of this name
// can create no view model, and the NavHost's back-stack entries ask it for theirs. This one, found
// first on the class path, builds a view model with the Application when its constructor takes one,
// else with no arguments, as the Android factory does.
package androidx.lifecycle

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class SavedStateViewModelFactory : ViewModelProvider.Factory {
	override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
		val type = modelClass.java
		// Unlike Android's factory, gives no SavedStateHandle to constructors taking one.
		val withApp = type.constructors.firstOrNull { it.parameterTypes.singleOrNull()?.let(Application::class.java::isAssignableFrom) == true }
		@Suppress("UNCHECKED_CAST")
		return if (withApp != null) withApp.newInstance(ComponentActivity.currentApplication) as T
		else type.getDeclaredConstructor().newInstance()
	}
}
