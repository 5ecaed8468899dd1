// Stand-in for the native emulator core (the Xbox emulator with its renderer and GPU), which the
// app reaches through NativeCoreActivity's static native* functions. It runs no guest code; it
// keeps real state where the app reads it back: what it was booted with, save states that a check
// and a later boot accept, the advanced settings it is given, the shader, the pads, pause and fast
// forward, and frame statistics from its own running clock.
package com.renrivio.haku_x.core

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.Surface
import com.renrivio.haku_x.NativeCoreActivity.Companion.BOOT_FAILED
import com.renrivio.haku_x.NativeCoreActivity.Companion.BOOT_INCOMPATIBLE
import com.renrivio.haku_x.NativeCoreActivity.Companion.BOOT_OK
import java.io.File

object NativeCore {
	/** What a session was booted with: the disc (null for the dashboard) and the arguments. */
	class Boot(val disc: String?, val args: List<String>) {
		/** The value of the last "key=value" argument with [key], or null. */
		fun arg(key: String): String? = args.lastOrNull { it.startsWith("$key=") }?.substringAfter('=')
	}

	private const val MAGIC = "HAKUX-STATE 1"
	private const val FRAME_MS = 1000f / 60f
	private const val FAST_FORWARD = 3

	@Volatile var booted: Boot? = null
		private set
	@Volatile var paused = false
		private set
	@Volatile var fastForward = false
		private set
	@Volatile var surface: Surface? = null
		private set
	/** The state the running session started from, or null. */
	@Volatile var loadedState: String? = null
		private set

	/** The last pad state per player: buttons, packed analog pressures, lx, ly, rx, ry. */
	val pads = HashMap<Int, List<Long>>()
	val cheats = LinkedHashMap<String, Boolean>()
	private val advanced = StringBuilder()
	private var shader = ""
	private var shaderParameters = emptyMap<String, Float>()
	var padMask = 0
		private set

	// The frame clock: frames run at 60 per second (three times that fast-forwarding) while the
	// session is booted and not paused.
	private var frames = 0L
	private var since = 0L
	private var lastMs = 0f

	@Synchronized
	private fun tick(): Long {
		val now = SystemClock.uptimeMillis()
		if (booted != null && !paused) {
			val speed = if (fastForward) FAST_FORWARD else 1
			val elapsed = now - since
			val done = (elapsed * speed / FRAME_MS).toLong()
			if (done > 0) {
				frames += done
				lastMs = FRAME_MS / speed
				since += (done * FRAME_MS / speed).toLong()
			}
		} else since = now
		return frames
	}

	/**
	 * Boots [disc] (a readable Xbox disc image), or with none the dashboard on the hard disk the
	 * "hdd" argument names; a "loadstate" argument resumes from that state of the same game.
	 */
	@Synchronized
	fun boot(disc: String?, args: Array<String>): Int {
		val boot = Boot(disc, args.toList())
		if (disc == null) {
			val hdd = boot.arg("hdd") ?: return BOOT_FAILED
			if (!File(hdd, "Partition2/xboxdash.xbe").isFile) return BOOT_FAILED
		} else {
			if (!File(disc).canRead()) return BOOT_FAILED
			if (!xboxDisc(File(disc))) return BOOT_INCOMPATIBLE
		}
		val state = boot.arg("loadstate")
		var start = 0L
		if (state != null) {
			if (check(state, boot.arg("game")) != null) return BOOT_FAILED
			start = File(state).readLines()[2].substringAfter('=').toLong()
		}
		booted = boot
		loadedState = state
		frames = start
		since = SystemClock.uptimeMillis()
		lastMs = 0f
		paused = false
		fastForward = false
		padMask = boot.arg("pads")?.toIntOrNull() ?: 1
		pads.clear()
		advanced.setLength(0)
		cheats.clear()
		return BOOT_OK
	}

	// An Xbox disc holds the XDVDFS volume descriptor in sector 32 of its game partition, which
	// starts the image (XISO) or sits at the XGD1, XGD2 or XGD3 offset of a full dump.
	private fun xboxDisc(file: File): Boolean = runCatching {
		java.io.RandomAccessFile(file, "r").use { disc ->
			listOf(0L, 0x18300000L, 0x0FD90000L, 0x02080000L).any { partition ->
				val magic = ByteArray(20)
				partition + 0x10000 + 20 <= disc.length() &&
					disc.run { seek(partition + 0x10000); readFully(magic); String(magic) == "MICROSOFT*XBOX*MEDIA" }
			}
		}
	}.getOrDefault(false)

	@Synchronized
	fun stop() {
		tick()
		booted = null
	}

	@Synchronized
	fun setPaused(value: Boolean) {
		tick()
		paused = value
	}

	@Synchronized
	fun setFastForward(value: Boolean) {
		tick()
		fastForward = value
	}

	fun setSurface(value: Surface?) {
		surface = value
	}

	@Synchronized
	fun setPad(player: Int, buttons: Int, analog: Long, lx: Int, ly: Int, rx: Int, ry: Int) {
		pads[player] = listOf(buttons.toLong(), analog, lx.toLong(), ly.toLong(), rx.toLong(), ry.toLong())
	}

	@Synchronized
	fun setPadMask(mask: Int) {
		padMask = mask
	}

	@Synchronized
	fun setCheat(name: String, enabled: Boolean): Boolean {
		if (booted == null) return false
		cheats[name] = enabled
		return true
	}

	/** fps, average and last frame time in ms; null until a frame has been presented. */
	fun frameStats(): FloatArray? {
		if (tick() == 0L || booted == null) return null
		val fps = if (paused) 0f else 1000f / lastMs
		return floatArrayOf(fps, lastMs, lastMs)
	}

	/** The last presented frame, 640x480, shaded by the frame count; null before the first one. */
	fun captureFrame(): Bitmap? {
		val n = tick()
		if (booted == null || n == 0L) return null
		return Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply {
			eraseColor(Color.rgb((n % 256).toInt(), 64, 128))
		}
	}

	@Synchronized
	fun saveState(path: String): String? {
		val boot = booted ?: return "The core is not running"
		val file = File(path)
		val tmp = File(file.parentFile, file.name + ".tmp")
		tmp.writeText("$MAGIC\ngame=${boot.arg("game")}\nframe=${tick()}\n")
		return if (tmp.renameTo(file)) null else "Could not write ${file.name}"
	}

	/** Null when [path] holds a state of the running game, else why not. */
	fun stateCheck(path: String): String? = check(path, booted?.arg("game"))

	private fun check(path: String, game: String?): String? {
		val lines = runCatching { File(path).readLines() }.getOrNull() ?: return "No save state in ${File(path).name}"
		if (lines.size < 3 || lines[0] != MAGIC || lines[2].substringAfter("frame=").toLongOrNull() == null)
			return "${File(path).name} is not a save state of this core"
		if (lines[1] != "game=$game") return "${File(path).name} belongs to another game"
		return null
	}

	fun gpuBusyMs(): Int = 0

	fun hleHitches(): String = ""

	/** Queues a value for the core's advanced tools; refused when too long or the queue is full. */
	@Synchronized
	fun setAdvanced(key: String, value: String): Boolean {
		if (value.length > 4096 || advanced.length > 32 * 1024) return false
		advanced.append(key).append(" = ").append(value).append('\n')
		return true
	}

	/** What the advanced tools were given, the last 32 KiB. */
	@Synchronized
	fun advancedReport(): String = advanced.toString().takeLast(32 * 1024)

	/** Sets the presentation shader; an empty path clears it, a missing preset is refused. */
	@Synchronized
	fun setShader(path: String, names: Array<String>, values: FloatArray): Boolean {
		if (path.isNotEmpty() && !File(path).isFile || names.size != values.size) return false
		shader = path
		shaderParameters = names.zip(values.toList()).toMap()
		return true
	}

	@Synchronized
	fun shaderStatus(): String = if (shader.isEmpty()) "Off" else "Active: $shader"

	fun shaderParameters(): Map<String, Float> = shaderParameters

	/** Asks for the set shader to be built again; the status then names it once more. */
	@Synchronized
	fun retryShader() {
		if (shader.isNotEmpty() && !File(shader).isFile) shader = ""
	}

	/**
	 * The parameters a preset's passes declare ("#pragma parameter NAME "description" initial min
	 * max step"), one a line, tab separated; null when the preset or a pass cannot be read.
	 */
	fun shaderParameters(preset: String): String? = runCatching {
		val file = File(preset)
		val passes = file.readLines().mapNotNull { Regex("""\s*shader\d+\s*=\s*"?([^"]+)"?\s*""").matchEntire(it)?.groupValues?.get(1) }
		passes.flatMap { File(file.parentFile, it).readLines() }.mapNotNull { line ->
			Regex("""#pragma parameter\s+(\S+)\s+"([^"]*)"\s+(\S+)\s+(\S+)\s+(\S+)\s+(\S+).*""").matchEntire(line.trim())
				?.groupValues?.drop(1)?.joinToString("\t")
		}.distinct().joinToString("\n")
	}.getOrNull()
}
