package com.renrivio.haku_x.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.renrivio.haku_x.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

/** Diagnostic log capture.
 *
 * Each app launch starts a capture of the process's own logcat. On the NEXT launch the previous
 * session is packed into sessions/<session start time>.zip: the captures, the session metadata
 * and the OS exit records (process-death causes: native crashes, tombstones, ANRs). Game captures
 * whose ":native" process is still running are moved into the fresh current dir instead of being
 * packed.
 *
 * Layout under the app files dir:
 *   logs/current/      live session: session.txt, app.log, game-N-<name>.log per game
 *   logs/packing-<ms>/ a previous session waiting to be packed
 *   logs/sessions/     packed zips, the newest four are kept
 *
 * A capture stops at 32 MB. */
object Logs {
    @JvmField val GAME = Regex("game-(\\d+)-.*\\.log")
    @JvmField val PID = Regex("pid (\\d+)")

    fun startApp(context: Context) {
        // Older single-file app captures have no role in this scheme.
        val app = context.applicationContext
        File(app.filesDir, "current.log").delete()
        File(app.filesDir, "previous.log").delete()
        val root = root(app)
        val current = current(app)
        if (!current.list().isNullOrEmpty())
            // The previous session is renamed aside before current is recreated, so the new
            // capture never writes into a dir that is about to be packed and deleted. An empty or
            // missing current dir is simply reused.
            current.renameTo(File(root, "packing-${System.currentTimeMillis()}"))
        current.mkdirs()
        val start = System.currentTimeMillis()
        File(current, "session.txt").writeText(sessionInfo(app, start))
        capture(File(current, "app.log"),
            "=== hakuX 1.3.0-advanced5.19.1-updater: the app, pid ${Process.myPid()}\n")
        // The pack can be a long zipping job: it runs in the background, and the capture above
        // has already started, a game launched during the packing lands in the fresh current dir.
        thread(isDaemon = true, name = "log-pack") {
            try {
                val live = liveGamePids(app)
                // Sorting by name packs older sessions first, since the suffix is the rename time
                // in milliseconds of equal digit count.
                root.listFiles { d -> d.isDirectory && d.name.startsWith("packing-") }
                    .orEmpty().sortedBy { it.name }
                    .forEach { pack(app, it, start, live, current) }
                // Keep the newest four zips, delete the older ones.
                sessions(app).listFiles { f -> f.name.endsWith(".zip") }.orEmpty()
                    .sortedByDescending { it.name }.drop(4).forEach { it.delete() }
            } catch (e: Exception) {
                Log.e("hakuX-app", "logs: packaging the last session failed", e)
            }
        }
    }

    /** A game started: open a numbered capture file for it in the current session. */
    fun startGame(context: Context, name: String, why: String) {
        val current = current(context)
        current.mkdirs()
        // The next game number is one past the highest already in the dir: with game-1 and game-3
        // present the new file is game-4; with none it is game-1.
        val n = (current.list().orEmpty().mapNotNull {
            GAME.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull()
        }.maxOrNull() ?: 0) + 1
        capture(File(current, "game-$n-${fileName(name)}.log"), buildString {
            append("=== $name ($why), pid ${Process.myPid()}, ")
            append("started ${stamp(System.currentTimeMillis())}\n")
        })
    }

    /** Export: every packed session plus a fresh zip of the live one, written to a user-picked tree. */
    fun export(context: Context, tree: Uri): String? {
        val dir = DocumentFile.fromTreeUri(context, tree) ?: return null
        val name = "hakuX-logs-${fileStamp(System.currentTimeMillis())}"
        val doc = dir.createFile("application/zip", name) ?: return null
        val tmp = File(context.cacheDir, "logs-current.zip")
        return try {
            val current = current(context)
            // With no session.txt the live zip is named after the export time.
            val start = startOf(current) ?: System.currentTimeMillis()
            // The live session is zipped into a temporary file first; it is deleted afterwards.
            tmp.outputStream().use { zipSession(context, current, start, System.currentTimeMillis(), emptySet(), it) }
            context.contentResolver.openOutputStream(doc.uri)?.use { out ->
                ZipOutputStream(out).use { z ->
                    // Every packed session, plus the live one: a full diagnostic export.
                    sessions(context).listFiles { f -> f.name.endsWith(".zip") }.orEmpty()
                        .sortedBy { it.name }.forEach { put(z, it.name, it) }
                    // The live session goes in as a nested zip beside the packed ones, so the
                    // export holds one zip per session.
                    put(z, "${fileStamp(start)} (current).zip", tmp)
                }
            } ?: error("Cannot write ${doc.uri}")
            doc.name
        } catch (e: Exception) {
            Log.e("hakuX-app", "logs: export failed", e)
            // A partly written export is removed so the user is not left with a broken zip.
            doc.delete()
            null
        } finally { tmp.delete() }
    }

    fun pack(context: Context, dir: File, end: Long, live: Set<Int>, current: File) {
        dir.listFiles().orEmpty().forEach { f ->
            if (GAME.matches(f.name) && pidOf(f) in live)
                f.renameTo(File(current, f.name))
        }
        // Without a readable start-ms the dir's modification time names the zip instead.
        val start = startOf(dir) ?: dir.lastModified()
        val out = sessions(context).apply { mkdirs() }
        val zip = File(out, "${fileStamp(start)}.zip")
        zip.outputStream().use { zipSession(context, dir, start, end, live, it) }
        // The dir is removed only after its zip is written; if zipping throws, the dir stays and
        // is tried again on a later launch.
        dir.deleteRecursively()
    }

    fun zipSession(context: Context, dir: File, start: Long, end: Long,
                   skip: Set<Int>, out: OutputStream) {
        ZipOutputStream(out).use { zip ->
            dir.listFiles().orEmpty().sortedBy { it.name }.forEach { f ->
                if (!f.isFile) return@forEach
                // Live game captures are left out so a file still being appended is not packed;
                // export passes an empty set and so includes every capture.
                if (GAME.matchEntire(f.name) != null && pidOf(f) in skip) return@forEach
                put(zip, f.name, f)
            }
            exits(context, start, end, zip)
        }
    }

    /** Pids of the running ":native" processes. */
    fun liveGamePids(context: Context): Set<Int> =
        (context.getSystemService(ActivityManager::class.java)?.runningAppProcesses
            ?: emptyList()).filter { it.processName.endsWith(":native") }.map { it.pid }.toSet()

    fun pidOf(file: File): Int? =
        file.bufferedReader().useLines { it.firstOrNull() }
            ?.let { PID.find(it)?.groupValues?.get(1)?.toIntOrNull() }

    fun root(context: Context) = File(context.filesDir, "logs")
    fun current(context: Context) = File(root(context), "current")
    fun sessions(context: Context) = File(root(context), "sessions")
    /**
     * Only the first line starting with "start-ms: " counts; a missing file, missing line or
     * unparsable number gives null and callers fall back to another time.
     */
    fun startOf(dir: File): Long? =
        File(dir, "session.txt").takeIf { it.isFile }?.readLines()
            ?.firstNotNullOfOrNull { it.removePrefix("start-ms: ").takeIf { v -> v != it } }
            ?.trim()?.toLongOrNull()

    fun capture(file: File, header: String) {
        thread(isDaemon = true, name = "log-capture") {
            try {
                FileOutputStream(file, true).use { out ->
                    var bytes = file.length()
                    out.write(header.toByteArray())
                    val proc = ProcessBuilder("logcat", "-v", "threadtime",
                        "--pid=${Process.myPid()}")
                        .redirectErrorStream(true).start()
                    val buf = ByteArray(16384)
                    try {
                        proc.inputStream.use { input ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                bytes += n
                                // The check runs after each write, so the file can pass 32 MB by up to
                                // one 16 KB buffer plus the stop line.
                                if (bytes >= MAX_BYTES) {
                                    out.write("\n=== log stopped at 32 MB\n".toByteArray())
                                    break
                                }
                            }
                        }
                    } finally {
                        // Leaving the loop early at the cap would otherwise leave logcat running with
                        // nobody reading it.
                        // A failed write would too, so this runs in finally.
                        proc.destroy()
                    }
                }
            } catch (e: Exception) {
                Log.e("hakuX-app", "logs: capture into ${file.name} failed", e)
            }
        }
    }

    fun sessionInfo(context: Context, start: Long) = buildString {
        append("hakuX 1.3.0-advanced5.19.1-updater (39)")
        if (BuildConfig.DEBUG) append(", debug build")
        append("\nsession started ${stamp(start)}")
        append("\ndevice ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), ${soc()}")
        append("\nAndroid ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.FINGERPRINT}")
        // start-ms: read back by startOf to name the session's zip.
        append("\nstart-ms: $start\n")
    }

    fun soc() = if (Build.VERSION.SDK_INT >= 31)
        "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else "SoC unknown"

    fun exits(context: Context, start: Long, end: Long, zip: ZipOutputStream) {
        // Exit records exist only from Android 11; older releases pack the captures without
        // exits.txt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        val exits = try {
            am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
                .filter { it.timestamp in start until end }
        } catch (e: Exception) { return }
        // No exits.txt is written for a session with no recorded exits.
        if (exits.isEmpty()) return
        val report = StringBuilder()
        for (e in exits.sortedBy { it.timestamp }) {
            report.append("${stamp(e.timestamp)} ${e.processName} pid ${e.pid}: ")
            report.append("${reason(e.reason)}, status ${e.status}, ")
            report.append("importance ${e.importance}, pss ${e.pss} KB, rss ${e.rss} KB")
            e.description?.let { report.append(": ").append(it) }
            report.append('\n')
            // Native crashes and ANRs carry the runtime's trace stream.
            try {
                e.traceInputStream?.use { input ->
                    val ext = if (e.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) "tombstone.pb" else "trace.txt"
                    zip.putNextEntry(ZipEntry("exit-${e.pid}-${reason(e.reason)}.$ext"))
                    input.copyTo(zip)
                    zip.closeEntry()
                }
            } catch (ex: Exception) {
                Log.w("hakuX-app", "logs: no trace for pid ${e.pid}: ${ex.message}")
            }
        }
        zip.putNextEntry(ZipEntry("exits.txt"))
        zip.write(report.toString().toByteArray())
        zip.closeEntry()
    }

    fun put(zip: ZipOutputStream, name: String, file: File) {
        zip.putNextEntry(ZipEntry(name))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    /** Game names are not always filename-safe. */
    fun fileName(name: String) =
        name.replace(Regex("[^A-Za-z0-9 ._()-]"), "_").trim().take(64).ifEmpty { "game" }

    fun reason(r: Int) = when (r) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init-failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resources"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        else -> "unknown-$r"
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe and these run on several
     * threads.
     */
    fun stamp(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ms))
    fun fileStamp(ms: Long) = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date(ms))
    private const val MAX_BYTES = 32L * 1024 * 1024
}
