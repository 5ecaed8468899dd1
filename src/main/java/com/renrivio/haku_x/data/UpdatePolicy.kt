package com.renrivio.haku_x.data

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The non-Android half of the updater: decides whether a published GitHub release may replace
 * the installed build, and if so which one.
 */
object UpdatePolicy {
    /** Parsed comparison key for an `advanced-X-Y-Z...-preview.N` release tag. */
    data class Version(val base: List<Int>, val advanced: List<Int>, val preview: Int?) :
        Comparable<Version> {
        override fun compareTo(other: Version): Int {
            for ((a, b) in listOf(base to other.base, advanced to other.advanced)) {
                val n = maxOf(a.size, b.size)
                for (i in 0 until n) {
                    val c = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
                    if (c != 0) return c
                }
            }
            // A published release outranks its own preview (1.1.14 > 1.1.14-preview.1), but a
            // later preview still outranks an earlier one — so stable sorts last.
            return when {
                preview == null && other.preview != null -> 1
                preview != null && other.preview == null -> -1
                else -> (preview ?: 0).compareTo(other.preview ?: 0)
            }
        }
    }

    /** A vetted release and the asset it offers. */
    data class Candidate(
        val key: Version,
        val tag: String,
        val version: String,
        val title: String,
        val notes: String,
        val url: String,
        val size: Long,
        val sha256: String,
    )

    val tagPattern =
        Regex("^advanced-(\\d+\\.\\d+\\.\\d+)-(\\d+(?:\\.\\d+){1,2})(?:-preview\\.(\\d+))?\$")
    val installedPattern =
        Regex("^(\\d+\\.\\d+\\.\\d+)-advanced(\\d+(?:\\.\\d+){1,2})(?:-preview\\.(\\d+))?(?:-[A-Za-z0-9.]+)?\$")

    fun parse(m: MatchResult?): Version? = runCatching {
        m ?: return null
        Version(
            m.groupValues[1].split('.').map { it.toInt() },
            m.groupValues[2].split('.').map { it.toInt() },
            m.groupValues[3].ifEmpty { null }?.toInt(),
        )
    }.getOrNull()

    fun tagVersion(tag: String): Version? = parse(tagPattern.matchEntire(tag))

    /** The installed build as a comparison key. */
    fun installedVersion(name: String): Version? = parse(installedPattern.matchEntire(name))

    /**
     * Pick the newest release strictly newer than the installed build: non-draft, within the
     * channel policy (stable-only unless previews are enabled), an `advanced-*` tag, a single
     * uploaded asset whose name matches the tag's version, a GitHub-hosted https download URL
     * keyed to the tag, a size in (0, 128 MiB], and an accepted digest. Anything failing
     * validation is skipped, not fatal — a junk release must not mask the real newest one.
     */
    fun select(releases: JSONArray, installed: String, previews: Boolean): Candidate? {
        val inst = installedVersion(installed) ?: return null
        val out = mutableListOf<Candidate>()
        for (i in 0 until releases.length()) {
            runCatching { candidate(releases.getJSONObject(i), previews) }.getOrNull()?.let(out::add)
        }
        return out.filter { it.key > inst }.maxByOrNull { it.key }
    }

    @Throws(URISyntaxException::class, JSONException::class)
    fun candidate(r: JSONObject, previews: Boolean): Candidate? {
        if (r.optBoolean("draft")) return null
        val tag = r.getString("tag_name")
        val key = tagVersion(tag) ?: return null
        if (!previews && (r.optBoolean("prerelease") || key.preview != null)) return null
        val base = key.base.joinToString(".")
        val adv = key.advanced.joinToString(".")
        val prefix = "HakuX-Advanced-$base-$adv"
        val nameRe = Regex("^${Regex.escape(prefix)}(?:-preview\\.\\d+)?\\.apk\$")
        val assets = r.optJSONArray("assets") ?: return null
        val matches = (0 until assets.length()).map { assets.getJSONObject(it) }.filter {
            nameRe.matches(it.optString("name")) && it.optString("state") == "uploaded"
        }
        if (matches.size != 1) return null
        val a = matches.single()
        val name = a.getString("name")
        val url = a.getString("browser_download_url")
        val uri = URI(url)
        if (uri.scheme != "https" || uri.host != "github.com" || uri.userInfo != null ||
            uri.port != -1 || uri.query != null || uri.fragment != null ||
            uri.path != "/example-user/HakuX-Advanced/releases/download/$tag/$name"
        ) return null
        val size = a.optLong("size")
        if (size !in 1..134_217_728L) return null
        val digest = a.optString("digest")
        if (!Regex("^sha256:[0-9a-fA-F]{64}\$").matches(digest)) return null
        val pre = key.preview?.let { "-preview.$it" }.orEmpty()
        return Candidate(
            key = key,
            tag = tag,
            version = "$base-advanced$adv$pre",
            title = r.optString("name").ifBlank { "HakuX-Advanced $adv" },
            notes = r.optString("body"),
            url = url,
            size = size,
            sha256 = digest.removePrefix("sha256:").lowercase(Locale.ROOT),
        )
    }
}
