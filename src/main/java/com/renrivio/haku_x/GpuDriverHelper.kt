package com.renrivio.haku_x

import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Custom Vulkan driver packages: a .zip holding a `meta.json` and the driver library it names,
 * unpacked into a folder of its own under the app's files. The package in use is remembered by
 * its folder; none means the system driver. The core loads the selected package's library at the
 * next game start.
 */
object GpuDriverHelper {
	/**
	 * path is the package's absolute folder once installed, and empty while install is still
	 * checking a zip.
	 */
	data class DriverMetadata(
		val name: String?,
		val description: String?,
		val author: String?,
		val vendor: String?,
		val driverVersion: String?,
		val packageVersion: String?,
		val minApi: Int,
		val libraryName: String?,
		/** The package's folder. */
		val path: String,
	)

	/** Why a package was refused, as the notice to show. */
	class DriverException(@StringRes val reason: Int) : IOException()

	/**
	 * The metadata file's name, both at the zip's root and inside an installed package's folder.
	 */
	const val META = "meta.json"

	fun driversDir(context: Context) = File(context.filesDir, "gpu_drivers")

	private fun prefs(context: Context) = context.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)

	/**
	 * Throws JSONException on text that is not a JSON object. minApi is 0 when absent, so such a
	 * package passes the API check.
	 */
	private fun metadata(json: String, path: String): DriverMetadata = JSONObject(json).run {
		// A key that is absent, JSON null or blank reads as null, so later checks only need to
		// test for null.
		fun text(key: String) = optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() }
		DriverMetadata(
			text("name"), text("description"), text("author"), text("vendor"), text("driverVersion"),
			text("packageVersion"), optInt("minApi", 0), text("libraryName"), path,
		)
	}

	/** The installed packages whose metadata can be read, in name order. */
	fun availableDrivers(context: Context): List<DriverMetadata> =
		driversDir(context).listFiles { file -> file.isDirectory && !file.name.endsWith(".part") }.orEmpty()
			.mapNotNull { dir -> runCatching { metadata(File(dir, META).readText(), dir.absolutePath) }.getOrNull() }
			.sortedWith(DriverNameComparator())

	/** The folder of the package in use, or null for the system driver. */
	fun selected(context: Context): String? = prefs(context).getString("gpu_driver", null)

	/** The package in use as it was when selected, kept so it can be named once its files are gone. */
	fun selectedMetadata(context: Context): DriverMetadata? {
		val path = selected(context) ?: return null
		// With no metadata kept, "{}" gives a record that holds only the path and minApi 0.
		return runCatching { metadata(prefs(context).getString("gpu_driver_meta", null) ?: "{}", path) }.getOrNull()
	}

	/** Uses [driver] from the next game start; null goes back to the system driver. */
	fun select(context: Context, driver: DriverMetadata?) {
		// The package's meta.json text is stored as-is so selectedMetadata can still name it after
		// its folder is deleted. An unreadable file stores null.
		val meta = driver?.let { runCatching { File(it.path, META).readText() }.getOrNull() }
		prefs(context).edit().putString("gpu_driver", driver?.path).putString("gpu_driver_meta", meta).apply()
	}

	/**
	 * Installs the package [open] reads. The zip is read once for its metadata and entry names,
	 * then unpacked into a staging folder that takes the package's place only when complete.
	 * Refusals throw [DriverException] with the notice to show.
	 */
	fun install(context: Context, open: () -> InputStream): DriverMetadata {
		var meta: String? = null
		val names = mutableSetOf<String>()
		try {
			ZipInputStream(open().buffered()).use { zip ->
				generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
					names += entry.name
					// Only an entry named exactly meta.json, at the zip's root, is read. A nested
					// copy is only listed.
					if (entry.name == META) meta = zip.readBytes().toString(Charsets.UTF_8)
				}
			}
		} catch (e: IOException) {
			throw DriverException(R.string.gpu_driver_err_unreadable)
		}
		val read = try {
			// The path stays empty until the package has a folder; the returned copy fills it in.
			metadata(meta ?: throw DriverException(R.string.gpu_driver_err_not_driver), "")
		} catch (e: JSONException) {
			throw DriverException(R.string.gpu_driver_err_not_driver)
		}
		// The library must be a file entry of the zip, matched by its full entry name, e.g.
		// "lib/x.so" and not "x.so".
		if (read.libraryName == null || read.libraryName !in names) throw DriverException(R.string.gpu_driver_err_no_library)
		// For example, minApi 31 on an API 30 device is refused.
		if (read.minApi > Build.VERSION.SDK_INT) throw DriverException(R.string.gpu_driver_err_api)

		// For example, name "Turnip Mesa" with packageVersion "24.1" gives "Turnip_Mesa-24.1". A
		// name with only stripped characters gives "driver". The same name and version reuse the
		// same folder.
		val folder = listOfNotNull(read.name, read.packageVersion ?: read.driverVersion).joinToString("-")
			.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_', '.').ifEmpty { "driver" }
		val target = File(driversDir(context), folder)
		// The ".part" suffix keeps a half-unpacked package out of availableDrivers, which skips
		// such folders.
		val stage = File(driversDir(context), "$folder.part")
		try {
			// Clears anything left by an earlier attempt that did not finish.
			stage.deleteRecursively()
			stage.mkdirs()
			// The stream is opened a second time, so open must give a fresh stream from the start
			// on every call.
			ZipInputStream(open().buffered()).use { zip ->
				generateSequence { zip.nextEntry }.forEach { entry ->
					if (entry.isDirectory || entry.name.split('/').any { it == ".." }) return@forEach
					File(stage, entry.name).apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
				}
			}
			// An installed package with the same folder name is replaced only once the new one is
			// fully unpacked.
			target.deleteRecursively()
			if (!stage.renameTo(target)) throw IOException("can't keep $folder")
		} catch (e: IOException) {
			throw DriverException(R.string.gpu_driver_err_unpack)
		} finally {
			// After a successful rename the staging folder is gone, so this only removes a failed
			// attempt.
			stage.deleteRecursively()
		}
		return read.copy(path = target.absolutePath)
	}

	/** Deletes the package's files; the system driver takes over when it was in use. */
	fun delete(context: Context, driver: DriverMetadata) {
		File(driver.path).deleteRecursively()
		// Deleting the package in use sends the next game start back to the system driver.
		if (selected(context) == driver.path) select(context, null)
	}

	/**
	 * Turnip, the open driver for Adreno 6xx and 7xx GPUs, usually runs games better than these
	 * GPUs' own drivers. The GPU is named by the kernel's graphics driver.
	 */
	fun turnipRecommended(context: Context): Boolean {
		// No suggestion is made once any package is selected.
		if (selected(context) != null) return false
		// A missing or unreadable model file means no suggestion.
		val model = runCatching { File("/sys/class/kgsl/kgsl-3d0/gpu_model").readText() }.getOrNull() ?: return false
		// For example, "Adreno (TM) 650" gives "6" and "Adreno 730" gives "7". "Adreno 540" gives
		// "5", and a name without three digits gives null.
		val series = Regex("Adreno\\D*(\\d)\\d\\d", RegexOption.IGNORE_CASE).find(model)?.groupValues?.get(1)
		return series == "6" || series == "7"
	}
}
