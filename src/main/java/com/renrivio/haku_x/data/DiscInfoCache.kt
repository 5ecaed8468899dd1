package com.renrivio.haku_x.data

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.security.MessageDigest
import java.util.Properties

// Disc metadata is read once per disc and kept in two tiny app-private files: structured
// fields as <key>.info, the icon as <key>.png. A missing icon is a valid answer — the .info
// file's presence means "probed", not "has an icon".
class DiscInfoCache(context: Context) {
    private val app = context.applicationContext
    private val dir = File(app.filesDir, "disc_info")

    // A disc's cached info without touching its media. Null = never probed (or unreadable cache).
    fun cached(game: Game): DiscInfo? {
        val key = key(game)
        val info = File(dir, "$key.info")
        // No .info file means the disc was never probed. A missing .png alone does not.
        if (!info.isFile) return null
        val p = Properties()
        try {
            info.reader().use { p.load(it) }
        } catch (e: Exception) {
            return null
        }
        // A missing or non-hex version or partition rejects the whole entry and returns null. A
        // bad id or regions value falls back to 0.
        return DiscInfo(
            title = p.getProperty("title")?.ifBlank { null },
            titleId = p.getProperty("id")?.toLongOrNull(16) ?: 0L,
            version = p.getProperty("version")?.toLongOrNull(16) ?: return null,
            regions = p.getProperty("regions")?.toIntOrNull() ?: 0,
            partition = p.getProperty("partition")?.toLongOrNull(16) ?: return null,
            icon = File(dir, "$key.png").takeIf { it.isFile },
        )
    }

    // Probe a disc and cache its info plus icon. Null = unreadable.
    fun read(game: Game): DiscInfo? {
        val (info, icon) = XboxDisc.open(app, game.uri) { disc ->
            DiscInfo(disc.titleName, disc.titleId, disc.version, disc.regions, disc.partitionOffset, null) to disc.titleImage()
        } ?: return null

        val key = key(game)
        dir.mkdirs()
        val iconFile = icon?.let { bitmap ->
            val tmp = File(dir, "$key.tmp")
            // The icon is written to .tmp and then renamed, so the .png name never holds half a
            // file. If the rename fails, the disc is cached with no icon.
            tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            File(dir, "$key.png").takeIf { tmp.renameTo(it) }
        }
        // The .info file is written last, so its presence means the icon step has already
        // finished.
        store(key, info)
        return info.copy(icon = iconFile)
    }

    // Move a disc's cache entry to the game it was converted into, so it doesn't re-probe.
    fun converted(from: Game, info: DiscInfo, to: Game) {
        val fromKey = key(from)
        val toKey = key(to)
        dir.mkdirs()
        // The icon is copied before forget removes every file under the old key.
        File(dir, "$fromKey.png").takeIf { it.isFile }?.let { it.copyTo(File(dir, "$toKey.png"), overwrite = true) }
        // the converted entry is stored without a partition offset
        store(toKey, info.copy(partition = 0))
        forget(fromKey)
    }

    // Drop entries whose key no longer matches any of the given games.
    fun retainOnly(games: List<Game>) {
        val live = games.mapTo(HashSet()) { key(it) }
        // A file is matched by its name before the first dot, so the .info, .png and .tmp files of
        // a dropped key all go.
        dir.listFiles()?.forEach { if (it.name.substringBefore('.') !in live) it.delete() }
    }

    fun store(key: String, info: DiscInfo) {
        val p = Properties().apply {
            setProperty("title", info.title.orEmpty())
            setProperty("id", info.titleIdText)
            // Version and partition are stored as unpadded lowercase hex, which cached() parses
            // back with toLongOrNull(16).
            setProperty("version", info.version.toString(16))
            setProperty("regions", info.regions.toString())
            setProperty("partition", info.partition.toString(16))
        }
        File(dir, "$key.info").writer().use { p.store(it, null) }
    }

    fun forget(key: String) {
        listOf("info", "png", "tmp").forEach { File(dir, "$key.$it").delete() }
    }

    // Cache key: first 10 bytes of the SHA-1 of uri+size, as hex.
    fun key(game: Game): String =
        MessageDigest.getInstance("SHA-1")
            .digest("${game.uri}|${game.sizeBytes}".toByteArray())
            .take(10).joinToString("") { "%02x".format(it) }
}
