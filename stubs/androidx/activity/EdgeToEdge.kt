// Stand-in for androidx.activity's edge-to-edge helpers (enableEdgeToEdge, SystemBarStyle), which
// are not served for the JVM: the window draws behind the system bars, painted with the styles'
// scrims.
package androidx.activity

class SystemBarStyle private constructor(val lightScrim: Int, val darkScrim: Int, val dark: Boolean) {
	companion object {
		fun dark(scrim: Int) = SystemBarStyle(scrim, scrim, true)
		fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim, false)
	}
}

/**
 * The navigation bar defaults to dark(0) here, unlike androidx's automatic style.
 */
fun ComponentActivity.enableEdgeToEdge(
	statusBarStyle: SystemBarStyle = SystemBarStyle.dark(0),
	navigationBarStyle: SystemBarStyle = SystemBarStyle.dark(0),
) {
	@Suppress("DEPRECATION")
	window.apply {
		setDecorFitsSystemWindows(false)
		statusBarColor = if (statusBarStyle.dark) statusBarStyle.darkScrim else statusBarStyle.lightScrim
		navigationBarColor = if (navigationBarStyle.dark) navigationBarStyle.darkScrim else navigationBarStyle.lightScrim
	}
}
