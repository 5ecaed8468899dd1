package com.renrivio.haku_x

import android.app.Application
import com.renrivio.haku_x.data.Logs
import java.io.File

class HakuXApplication : Application() {
	override fun onCreate() {
		super.onCreate()
		// Only the main process starts the log and sweeps the perf maps.
		if (getProcessName() == packageName) {
			Logs.startApp(this)
			dropPerfMaps()
		}
	}

	// Deletes perf-<pid>.map files whose process no longer exists.
	fun dropPerfMaps() {
		// Runs off the main thread so the directory scan and deletes don't delay startup.
		Thread {
			// listFiles returns null when the directory can't be read, so the sweep is then
			// skipped.
			filesDir.listFiles { _, name -> name.startsWith("perf-") && name.endsWith(".map") }
				?.forEach { if (!File("/proc/${it.name.removePrefix("perf-").removeSuffix(".map")}").exists()) it.delete() }
		}.start()
	}
}
