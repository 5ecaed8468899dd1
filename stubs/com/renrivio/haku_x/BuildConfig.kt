// Stand-in for the BuildConfig that Android's build generates; this is the release build.
package com.renrivio.haku_x

object BuildConfig {
	const val DEBUG = false
}
