/*
 * Builds a folder tree of two release APKs under a temporary root, starts GitHubServer over it and
 * reads the releases listing and the files through HTTPS URLs. The test checks that the listing
 * holds both releases, newest first, with tag, prerelease flag, name, SHA-256 digest, size and
 * download URL, and that each download URL returns the file's exact bytes.
 */
package com.github

import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class GitHubServerTest {
	@get:Rule val tmp = TemporaryFolder()

	/**
	 * Fails with the URL as the message unless the response is 200, then reads the whole body.
	 */
	private fun get(url: String): ByteArray = (URL(url).openConnection() as HttpsURLConnection).run {
		assertEquals(url, 200, responseCode)
		inputStream.use { it.readBytes() }
	}

	@Test fun listsTwoReleasesWithDigestsAndServesTheirFilesByteForByte() {
		val releases = File(tmp.root, "example-user/HakuX-Advanced/releases")
		// Each APK gets random bytes seeded by its index, and sizes of 70_000 and 70_001, so the
		// two files always differ.
		val apks = listOf("advanced-1.3.0-5.19.2", "advanced-1.3.0-5.20.0-preview.1").mapIndexed { i, tag ->
			val apk = File(releases, "$tag/HakuX-Advanced-$tag.apk").apply { parentFile.mkdirs(); writeBytes(Random(i).nextBytes(70_000 + i)) }
			// The second release's folder is dated one day after the first; the listing is
			// expected in reverse order, preview first.
			apk.parentFile.setLastModified(1_700_000_000_000L + i * 86_400_000L)
			apk
		}
		// Only the preview gets this file, which supplies the name and the prerelease flag checked
		// below.
		File(apks[1].parentFile, "release.properties").writeText("name=Preview one\nprerelease=true\n")
		GitHubServer.start(tmp.root).use {
			val listing = JSONArray(String(get("https://api.github.com/repos/example-user/HakuX-Advanced/releases?per_page=100&page=1")))
			assertEquals(2, listing.length())
			for ((i, apk) in apks.reversed().withIndex()) {
				val release = listing.getJSONObject(i)
				assertEquals(apk.parentFile.name, release.getString("tag_name"))
				// Only index 0, the preview, must be marked prerelease.
				assertEquals(i == 0, release.getBoolean("prerelease"))
				val asset = release.getJSONArray("assets").getJSONObject(0)
				val bytes = apk.readBytes()
				// Lowercase hex of the SHA-256, compared against the digest with its "sha256:"
				// prefix.
				val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
				assertEquals("sha256:$sha", asset.getString("digest"))
				assertEquals(bytes.size.toLong(), asset.getLong("size"))
				assertEquals("https://github.com/example-user/HakuX-Advanced/releases/download/${apk.parentFile.name}/${apk.name}",
					asset.getString("browser_download_url"))
				assertArrayEquals(bytes, get(asset.getString("browser_download_url")))
			}
			assertEquals("Preview one", listing.getJSONObject(0).getString("name"))
		}
	}
}
