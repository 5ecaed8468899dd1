/*
 * Finds, downloads, checks and installs newer builds of the app from a GitHub release listing.
 * check reads the listing on the IO dispatcher, lets UpdatePolicy pick a release for the installed
 * version and the preview setting, and publishes that pick or null in available. download saves
 * the chosen APK in the cache's updates folder and returns it only after the size, SHA-256 and
 * verify checks pass. install runs verify again and streams the file into a PackageInstaller
 * session, and checkAtStart runs one silent check per process after clearing old downloads.
 */
package com.renrivio.haku_x.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.renrivio.haku_x.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray

// In-app updates pulled from this repository's GitHub Releases.
object Updates {
    /**
     * Holds the result of the last check that finished, which may be null; a check that throws
     * leaves the previous value in place.
     */
    private val _available = MutableStateFlow<Release?>(null)
    val available: StateFlow<Release?> = _available

    suspend fun check(context: Context): Release? = withContext(Dispatchers.IO) {
        val includePreviews = AppPrefs(context).updatePreviews
        val releases = JSONArray()
        // Reads at most five pages of 100 releases. For example, 230 releases fill pages 1 and 2
        // and stop after page 3's 30 entries, and a 404 ends paging without an error.
        for (page in 1..5) {
            currentCoroutineContext().ensureActive()
            val conn = open("https://api.github.com/repos/example-user/HakuX-Advanced/releases?per_page=100&page=$page")
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            try {
                val bytes = when (conn.responseCode) {
                    200 -> conn.inputStream.use { input ->
                        val out = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Checks each page against 2,097,152 bytes while reading, so an
                            // oversized reply fails before it is fully buffered.
                            if (out.size() + read > 2_097_152)
                                throw IOException("Release listing is too large")
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                    404 -> break
                    else -> throw IOException("GitHub answered ${conn.responseCode}")
                }
                if (bytes.size > 2_097_152)
                    throw IOException("Release listing is too large")
                val batch = JSONArray(String(bytes, Charsets.UTF_8))
                for (i in 0 until batch.length()) releases.put(batch.getJSONObject(i))
                if (batch.length() < 100) break
            } finally {
                conn.disconnect()
            }
        }
        val selected = UpdatePolicy.select(releases, installedVersion(context), includePreviews)
        // The setting is read again after the network work; if it changed meanwhile, null is
        // returned and published rather than a pick made under the old setting.
        if (AppPrefs(context).updatePreviews != includePreviews) return@withContext null
        selected?.let {
            Release(it.version, it.title, it.notes, it.url, it.size, it.sha256, it.key)
        }
    }.also { _available.value = it }

    fun clearAvailable() { _available.value = null }

    private val startChecked = AtomicBoolean(false)

    suspend fun checkAtStart(context: Context): Release? {
        // Only the first call in the process goes ahead; later calls return null without touching
        // the cache or the network.
        if (!startChecked.compareAndSet(false, true)) return null
        withContext(Dispatchers.IO) {
            File(context.cacheDir, "updates").deleteRecursively()
        }
        // Failures are logged and turned into null, so this call never throws to its caller.
        return runCatching { check(context) }.onFailure {
            Log.w(TAG, "check at start: ${it.message}")
        }.getOrNull()
    }

    /**
     * Describes one update; download checks the bytes against apkSize and sha256, and verify
     * requires the APK's parsed version to equal key.
     */
    class Release(
        val version: String,
        val title: String,
        val notes: String,
        val apkUrl: String,
        val apkSize: Long,
        val sha256: String,
        internal val key: UpdatePolicy.Version,
    )

    suspend fun download(
        context: Context,
        release: Release,
        progress: (Long, Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates")
        /**
         * Clearing the folder first drops any earlier APK or partial file.
         */
        dir.deleteRecursively()
        dir.mkdirs()
        val apk = File(dir, "hakuX-${release.version}.apk")
        /**
         * Bytes go to the .part file and take the .apk name only after the size and checksum
         * match.
         */
        val part = File(dir, "${apk.name}.part")
        val conn = open(release.apkUrl)
        try {
            if (conn.responseCode != 200) throw IOException("the download answered ${conn.responseCode}")
            val expected = release.apkSize
            // Rejects a declared size below 1 or above 134,217,728 bytes before anything is read.
            if (expected !in 1..134_217_728L)
                throw IOException("Invalid update size")
            // A length of zero or less means the length is unknown and is allowed; any other value
            // must equal the release size.
            if (conn.contentLengthLong > 0 && conn.contentLengthLong != expected)
                throw IOException("Update size changed")
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            conn.inputStream.use { input -> part.outputStream().use { out ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops before writing a chunk that would go past the expected size.
                    if (downloaded + read > expected)
                        throw IOException("Update exceeds expected size")
                    digest.update(buffer, 0, read)
                    out.write(buffer, 0, read)
                    downloaded += read
                    // Runs on the IO dispatcher after every chunk, with the bytes so far and the
                    // total.
                    progress(downloaded, expected)
                }
            } }
            if (downloaded != expected)
                throw IOException("the download stopped at $downloaded of $expected bytes")
            // Builds lowercase hex: a byte of -1 becomes 255 through the mask and prints as ff, so
            // sha256 must be lowercase to match.
            val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            if (actual != release.sha256) throw IOException("Update checksum does not match GitHub")
        } catch (error: Exception) {
            // Any failure, including cancellation, removes the partial file before the error goes
            // on.
            part.delete()
            throw error
        } finally { conn.disconnect() }
        if (!part.renameTo(apk)) throw IOException("can't keep the download")
        try {
            verify(context, apk, release.key)
        } catch (error: Exception) {
            // An APK that fails verify is deleted so it doesn't stay in the cache.
            apk.delete(); throw error
        }
        apk
    }

    // Rejects anything that isn't a newer build of this app signed with the same key.
    fun verify(context: Context, apk: File, expected: UpdatePolicy.Version? = null) {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IOException("The download isn't an APK")
        if (info.packageName != context.packageName)
            throw IOException("The download is not HakuX-Advanced for this install")
        val current = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Signers are compared as sets of certificate strings; if the installed app reports none,
        // every update is rejected.
        val expectedSigners = current.signingInfo?.apkContentsSigners.orEmpty()
            .map { it.toCharsString() }.toSet()
        val signers = info.signingInfo?.apkContentsSigners.orEmpty().map { it.toCharsString() }.toSet()
        if (expectedSigners.isEmpty() || expectedSigners != signers)
            throw IOException("The update isn't signed as this app")
        // The version code must rise strictly: 42 over an installed 41 passes, while 41 over 41
        // fails.
        if (info.longVersionCode <= current.longVersionCode)
            throw IOException("The update must have a newer Android version code")
        val incoming = UpdatePolicy.installedVersion(info.versionName ?: "")
            ?: throw IOException("Not an Advanced version")
        // Only download passes the release key; install calls without one and skips this equality
        // check.
        if (expected != null && incoming.compareTo(expected) != 0)
            throw IOException("APK version does not match its release tag")
        val installed = UpdatePolicy.installedVersion("1.3.0-advanced5.19.1-updater")
            ?: throw IOException("Unknown installed version")
        if (incoming <= installed)
            throw IOException("The update must have a newer Advanced version")
    }

    // Hands the verified APK to the system installer; the outcome is delivered to UpdateInstallReceiver.
    suspend fun install(context: Context, apk: File) = withContext(Dispatchers.IO) {
        verify(context, apk)
        val installer = context.packageManager.packageInstaller
        val staged = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(apk.length())
            }
        )
        installer.openSession(staged).use { session ->
            session.openWrite("hakuX.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out, DEFAULT_BUFFER_SIZE * 8) }
                // Flushes the staged bytes to storage; the enclosing use then closes the stream,
                // and commit needs it closed.
                session.fsync(out)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // From API 31 a PendingIntent must state its mutability; it is mutable so the
                // installer can add its status extras.
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // The session id as the request code gives each session its own PendingIntent instead
            // of overwriting another's.
            val callback = PendingIntent.getBroadcast(
                context, staged,
                Intent(context, UpdateInstallReceiver::class.java).setPackage(context.packageName),
                flags,
            )
            session.commit(callback.intentSender)
        }
    }

    fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "hakuX/1.3.0-advanced5.19.1-updater (Android)")
        }

    /**
     * Debug builds can override the version with the trimmed text of debug_update_version in
     * filesDir; a missing, unreadable or blank file falls back to the built-in string.
     */
    fun installedVersion(context: Context): String = if (BuildConfig.DEBUG) {
        runCatching { File(context.filesDir, "debug_update_version").readText().trim() }
            .getOrNull()?.takeIf(String::isNotEmpty) ?: "1.3.0-advanced5.19.1-updater"
    } else "1.3.0-advanced5.19.1-updater"

    private const val TAG = "hakuX-update"
}
