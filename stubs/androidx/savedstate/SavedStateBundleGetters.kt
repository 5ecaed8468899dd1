// Stand-in for the Bundle getters a NavHost destination reads its arguments with on Android
// (arguments is a Bundle there); on the desktop navigation build the arguments are a SavedState.
package androidx.savedstate

fun SavedState.getString(key: String): String? = read { getStringOrNull(key) }

fun SavedState.getInt(key: String): Int = read { getIntOrNull(key) } ?: 0
