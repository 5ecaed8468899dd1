// Stand-in for the hosts the app downloads from, which cannot be reached here: api.github.com (release
// listings), github.com (release downloads, with GitHub's redirects), release-assets.githubusercontent.com
// (where those redirects land) and codeload.github.com (branch zips). It serves what lies under a root folder:
//   <owner>/<repo>/releases/<tag>/<files>    a release and its assets; an optional release.properties
//                                            gives its name, body, prerelease and draft
//   <owner>/<repo>/refs/heads/<branch>/...   a branch, served zipped by codeload as <repo>-<branch>/...
// Releases are listed newest first by their folder's modification time; the newest that is neither a draft
// nor a prerelease is the latest. An owner or repository folder that is a symbolic link to another answers
// with the 301 GitHub gives for a moved repository. A run reaches it through -Djdk.net.hosts.file (the host names on
// this machine; the server binds where they point) and -Djavax.net.ssl.trustStore (the keystore whose
// certificate it presents); pom.xml makes both under target/stand-in and sets them for the tests.
package com.github

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class GitHubServer private constructor(private val root: File, private val server: HttpsServer) : Closeable {
	fun stop() = server.stop(0)

	override fun close() = stop()

	private fun handle(x: HttpExchange) { try {
		val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
		val parts = x.requestURI.path.split('/').filter(String::isNotEmpty)
		// The owner and repository follow "repos" on the API and the asset folder on the download host.
		val at = if (host == API || host == DOWNLOADS) 1 else 0
		val repo = parts.getOrNull(at + 1)?.let { File(root, parts[at] + "/" + it) }
		val rest = parts.drop(at + 2)
		val moved = repo?.canonicalFile?.relativeTo(root.canonicalFile)?.invariantSeparatorsPath
		when {
			repo == null -> send(x, 404)
			moved != "${parts[at]}/${parts[at + 1]}" -> {
				val path = (parts.take(at) + moved + rest).joinToString("/", "/")
				redirect(x, 301, "https://$host$path" + (x.requestURI.rawQuery?.let { "?$it" } ?: ""))
			}
			!repo.isDirectory -> send(x, 404)
			host == API && parts[0] == "repos" && rest == listOf("releases") -> list(x, repo, parts[1], parts[2])
			host == WEB && rest.size == 4 && rest.take(3) == listOf("releases", "latest", "download") -> {
				val latest = releases(repo).firstOrNull {
					val p = properties(it)
					!p.getProperty("draft").toBoolean() && !p.getProperty("prerelease").toBoolean()
				}
				if (latest == null) send(x, 404)
				else redirect(x, 302, "https://$WEB/${parts[0]}/${parts[1]}/releases/download/${latest.name}/${rest[3]}")
			}
			host == WEB && rest.size == 4 && rest.take(2) == listOf("releases", "download") ->
				if (!File(repo, "releases/${rest[2]}/${rest[3]}").isFile) send(x, 404)
				else redirect(x, 302, "https://$DOWNLOADS/$ASSETS/${parts[0]}/${parts[1]}/${rest[2]}/${rest[3]}")
			host == DOWNLOADS && parts[0] == ASSETS && rest.size == 2 -> {
				val file = File(repo, "releases/${rest[0]}/${rest[1]}")
				if (!file.isFile) send(x, 404)
				else {
					x.responseHeaders.add("Content-Type", "application/octet-stream")
					x.sendResponseHeaders(200, if (file.length() == 0L) -1 else file.length())
					x.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
				}
			}
			host == CODELOAD && rest.size == 4 && rest.take(3) == listOf("zip", "refs", "heads") -> {
				val branch = File(repo, "refs/heads/${rest[3]}")
				if (!branch.isDirectory) send(x, 404)
				else send(x, 200, zip(branch, "${parts[1]}-${rest[3]}/"), "application/zip")
			}
			else -> send(x, 404)
		}
	} finally {
		x.close()
	} }

	// A page of the listing, as GitHub pages it: per_page up to 100 (30 unless asked), pages from 1.
	private fun list(x: HttpExchange, repo: File, owner: String, name: String) {
		val query = x.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
		val perPage = query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
		val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
		// Drafts are listed to every caller here; GitHub lists them only to those with push
		// access.
		val json = releases(repo).drop((page - 1) * perPage).take(perPage).joinToString(",", "[", "]") { release ->
			val p = properties(release)
			// Assets carry only these fields; GitHub's also carry ids, API URLs, content type and
			// download counts.
			val assets = release.listFiles { f -> f.isFile && f.name != "release.properties" && !f.name.startsWith(".") }
				.orEmpty().sortedBy { it.name }.joinToString(",", "[", "]") { f ->
					"{\"name\":${quote(f.name)},\"state\":\"uploaded\",\"size\":${f.length()}," +
						"\"digest\":\"sha256:${sha256(f)}\",\"browser_download_url\":" +
						quote("https://$WEB/$owner/$name/releases/download/${release.name}/${f.name}") + "}"
				}
			"{\"tag_name\":${quote(release.name)},\"name\":${quote(p.getProperty("name", ""))}," +
				"\"body\":${quote(p.getProperty("body", ""))},\"draft\":${p.getProperty("draft").toBoolean()}," +
				"\"prerelease\":${p.getProperty("prerelease").toBoolean()},\"assets\":$assets}"
		}
		// No Link header goes out, unlike GitHub's paged responses, so only a short page shows the
		// end.
		send(x, 200, json.toByteArray(), "application/json; charset=utf-8")
	}

	private fun releases(repo: File): List<File> =
		File(repo, "releases").listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty()
			.sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })

	private fun properties(release: File) = Properties().apply {
		File(release, "release.properties").takeIf(File::isFile)?.reader()?.use(::load)
	}

	private fun zip(dir: File, prefix: String): ByteArray {
		val bytes = ByteArrayOutputStream()
		ZipOutputStream(bytes).use { zip ->
			dir.walkTopDown().sortedBy { it.path }.forEach { f ->
				val name = prefix + f.relativeTo(dir).invariantSeparatorsPath.let { if (it.isEmpty() || f.isFile) it else "$it/" }
				zip.putNextEntry(ZipEntry(name))
				if (f.isFile) f.inputStream().use { it.copyTo(zip) }
				zip.closeEntry()
			}
		}
		return bytes.toByteArray()
	}

	private fun send(x: HttpExchange, code: Int, body: ByteArray = ByteArray(0), type: String? = null) {
		type?.let { x.responseHeaders.add("Content-Type", it) }
		x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
		x.responseBody.use { it.write(body) }
	}

	private fun redirect(x: HttpExchange, code: Int, location: String) {
		x.responseHeaders.add("Location", location)
		send(x, code)
	}

	companion object {
		const val API = "api.github.com"
		const val WEB = "github.com"
		const val CODELOAD = "codeload.github.com"
		const val DOWNLOADS = "release-assets.githubusercontent.com"
		private const val ASSETS = "github-production-release-asset"

		/**
		 * Serves [root] on port 443 of the address the host names resolve to. Another run holding the port
		 * (other checkouts on this machine test too) is waited for, up to two minutes.
		 */
		fun start(root: File): GitHubServer {
			val store = System.getProperty("javax.net.ssl.trustStore")
				?: error("-Djavax.net.ssl.trustStore must name the stand-in's keystore")
			val password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray()
			val keys = KeyStore.getInstance(KeyStore.getDefaultType()).apply { File(store).inputStream().use { load(it, password) } }
			val ssl = SSLContext.getInstance("TLS").apply {
				init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
			}
			val address = InetSocketAddress(InetAddress.getByName(WEB), 443)
			val deadline = System.currentTimeMillis() + 120_000
			var https: HttpsServer? = null
			while (https == null) {
				try {
					https = HttpsServer.create(address, 0)
				} catch (busy: BindException) {
					if (System.currentTimeMillis() > deadline) throw busy
					Thread.sleep(250)
				}
			}
			https.httpsConfigurator = HttpsConfigurator(ssl)
			return GitHubServer(root, https).also { server ->
				https.createContext("/", server::handle)
				https.start()
			}
		}

		private fun sha256(file: File): String {
			val digest = MessageDigest.getInstance("SHA-256")
			file.inputStream().use { input ->
				val buffer = ByteArray(64 * 1024)
				while (true) {
					val read = input.read(buffer)
					if (read < 0) break
					digest.update(buffer, 0, read)
				}
			}
			return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
		}

		private fun quote(s: String) = buildString {
			append('"')
			for (c in s) when {
				c == '"' || c == '\\' -> append('\\').append(c)
				c < ' ' -> append("\\u%04x".format(c.code))
				else -> append(c)
			}
			append('"')
		}
	}
}

// From the command line: the root folder to serve, with the same -D settings a run is given (see README).
fun main(args: Array<String>) {
	val root = File(args.singleOrNull() ?: error("usage: GitHubServer <root folder>"))
	val server = GitHubServer.start(root)
	Runtime.getRuntime().addShutdownHook(Thread(server::stop))
	println("Serving $root as ${GitHubServer.API}, ${GitHubServer.WEB}, ${GitHubServer.CODELOAD} and ${GitHubServer.DOWNLOADS}; Ctrl-C stops")
}
