/*
 * Checks that HakuXApplication.onCreate removes perf-<pid>.map files in filesDir only for
 * processes that are gone. Files named with the test's own pid, with a different extension or
 * without the perf- prefix must stay. Started as the ":native" process, the application must leave
 * every map file alone.
 */
package com.renrivio.haku_x

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HakuXApplicationTest {
	private val app = RuntimeEnvironment.getApplication() as HakuXApplication
	/**
	 * The running test JVM's pid, so its map file belongs to a live process.
	 */
	private val live = ProcessHandle.current().pid()

	private fun files(vararg names: String) = names.map { File(app.filesDir, it).apply { writeText("map") } }

	/** The files still there once [done] holds (or [ms] passed) and the sweep had time to finish. */
	private fun left(names: List<File>, ms: Long = 10_000, done: () -> Boolean): Set<String> {
		val end = System.currentTimeMillis() + ms
		while (!done() && System.currentTimeMillis() < end) Thread.sleep(20)
		// Gives the sweep a further 200 ms after the condition holds, so files it would still
		// remove are gone before the check.
		Thread.sleep(200)
		return names.filter(File::exists).map(File::getName).toSet()
	}

	@Test
	fun startSweepsOnlyPerfMapsOfGoneProcesses() {
		// Only the map file named with Int.MAX_VALUE is expected to go; the test waits for that
		// file to disappear.
		val all = files("perf-$live.map", "perf-${Int.MAX_VALUE}.map", "perf-1.txt", "trace.map")
		app.onCreate()
		assertEquals(setOf("perf-$live.map", "perf-1.txt", "trace.map"), left(all) { !all[1].exists() })
	}

	@Test
	fun theCoreProcessLeavesTheMapsAlone() {
		val all = files("perf-${Int.MAX_VALUE}.map")
		ShadowApplication.setProcessName("${app.packageName}:native")
		app.onCreate()
		// The condition never holds, so this waits the full 500 ms plus 200 ms and then expects
		// the file to still exist.
		assertEquals(setOf("perf-${Int.MAX_VALUE}.map"), left(all, 500) { false })
	}
}
