// Stand-in for the androidx.core content helpers the app calls (not served for the JVM):
// SharedPreferences.edit { } and IntentCompat.getParcelableExtra.
package androidx.core.content

import android.content.Intent
import android.content.SharedPreferences
import android.os.Parcelable

inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
	val editor = edit()
	editor.action()
	if (commit) editor.commit() else editor.apply()
}

object IntentCompat {
	fun <T : Parcelable> getParcelableExtra(intent: Intent, name: String?, clazz: Class<T>): T? = intent.getParcelableExtra(name, clazz)
}
