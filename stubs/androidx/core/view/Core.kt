// Stand-in for the androidx.core view helpers the app calls (not served for the JVM): the window
// insets controller, the inset types and View.isVisible, on the platform's own classes.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets

object WindowCompat {
	fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window, view)
}

class WindowInsetsControllerCompat(private val window: Window, @Suppress("unused") view: View) {
	fun setSystemBarsBehavior(behavior: Int) { window.insetsController?.systemBarsBehavior = behavior }
	fun hide(types: Int) { window.insetsController?.hide(types) }
	fun show(types: Int) { window.insetsController?.show(types) }
}

class WindowInsetsCompat private constructor() {
	object Type {
		fun systemBars() = WindowInsets.Type.systemBars()
	}
}

var View.isVisible: Boolean
	get() = visibility == View.VISIBLE
	set(value) { visibility = if (value) View.VISIBLE else View.GONE }
