/*
 * Keeps shader preset files under the app's "shaders" directory and the per-game shader choices
 * held by AdvancedStore, and hands the active choice to the native core. Built-in assets are
 * copied in, and downloaded or imported packs are unpacked into a hidden staging directory that is
 * renamed into place. Preset paths are stored relative to the root and resolved back through
 * file(), which keeps them inside it. apply combines the render-stage and post-render choices,
 * stacking them when allowed. When stacking fails it falls back or clears the shader, recording
 * the reason in the shared stackWarning.
 */
package com.renrivio.haku_x.advanced

import android.content.Context
import com.renrivio.haku_x.NativeCoreActivity
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID

class ShaderStore(private val context: Context) {
    private val store = AdvancedStore(context)
    val root = File(context.filesDir, "shaders")

    init {
        // Runs on every construction, so the migration has happened before any method of this
        // instance reads selections.
        store.migrateRenderStages()
    }

    // Copies an asset file, or an asset directory recursively, to the given target.
    private fun copyAssets(path: String, out: File) {
        val children = context.assets.list(path).orEmpty()
        // An empty listing is treated as a plain file, so a path that does not exist fails in open
        // rather than being skipped.
        if (children.isEmpty()) {
            context.assets.open(path).use { input ->
                out.outputStream().use { input.copyTo(it) }
            }
        } else {
            check(out.run { isDirectory || mkdirs() })
            children.forEach { copyAssets("$path/$it", File(out, it)) }
        }
    }

    fun installBuiltins() {
        installRenderUpdate()
        // deletePack writes this marker, which stops the removed built-in pack from being copied
        // back on the next start.
        if (File(root, ".builtin-v1-removed").exists()) return
        val directory = File(root, "builtin-v1").apply { mkdirs() }
        context.assets.list("shaders").orEmpty().forEach { name ->
            val final = File(directory, name)
            // Existing files are kept, so only missing ones are copied, and a leftover .tmp from
            // an interrupted copy is simply overwritten.
            if (!final.exists()) {
                // Write to a temporary file first so a partial copy is never taken as installed.
                val temp = File(directory, "$name.tmp")
                context.assets.open("shaders/$name").use { input ->
                    temp.outputStream().use { input.copyTo(it) }
                }
                check(temp.renameTo(final))
            }
        }
    }

    /**
     * Hidden directories such as staging areas and symlinked directories are left out, and names
     * are sorted ignoring case.
     */
    fun packRoots(): List<String> = (root.listFiles() ?: emptyArray<File>())
        .filter { it.isDirectory && !it.name.startsWith('.') && !Files.isSymbolicLink(it.toPath()) }
        .map(File::getName)
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    private fun submit(selection: ShaderSelection) {
        // An empty preset sends an empty path, the same request apply uses to clear the shader.
        val path = if (selection.preset.isEmpty()) "" else file(selection.preset).absolutePath
        // A sorted map walks its keys and values in the same order, so index i of both arrays
        // refers to the same parameter.
        val parameters = selection.parameters.toSortedMap()
        check(NativeCoreActivity.nativeSetShader(
            path,
            parameters.keys.toTypedArray(),
            parameters.values.toFloatArray(),
        )) { "Shader request rejected" }
    }

    fun apply(game: String) {
        val render = renderSelected(game)
        val post = selected(game)
        var stackError: Throwable? = null
        // Cleared on every call, so a warning only ever describes the latest apply.
        stackWarning = null
        // Stacking is tried only when both stages have a preset and the stacking setting is on.
        val success = if (render.preset.isNotEmpty() && post.preset.isNotEmpty() && getAllowStacking()) {
            runCatching {
                ShaderStack.build(
                    root,
                    file(render.preset),
                    render.parameters,
                    file(post.preset),
                    post.parameters,
                )
            }.onSuccess { stacked ->
                val parameters = stacked.parameters.toSortedMap()
                check(NativeCoreActivity.nativeSetShader(
                    stacked.file.absolutePath,
                    parameters.keys.toTypedArray(),
                    parameters.values.toFloatArray(),
                )) { "Stack request rejected" }
            }.onFailure { error ->
                // Stacking failed: fall back to the post-render preset alone, or clear the shader.
                stackError = error
                stackWarning = error.message ?: "Unsupported shader stack"
                val fallbackResult = runCatching { submit(post) }
                if (fallbackResult.isFailure) {
                    NativeCoreActivity.nativeSetShader("", emptyArray(), floatArrayOf())
                }
            }.isSuccess
        } else {
            // The post-render choice wins; if both presets are empty, the empty render choice is
            // sent and clears the shader.
            val selection = if (post.preset.isNotEmpty()) post else render
            val result = runCatching { submit(selection) }
            result.onFailure {
                NativeCoreActivity.nativeSetShader("", emptyArray(), floatArrayOf())
            }
            // The shader is cleared before the error is rethrown to the caller.
            result.onFailure { throw it }
            true
        }
        // The result reflects only the stacking attempt, so the caller gets this exception even
        // when the post-render fallback was applied.
        if (!success) throw IllegalStateException(
            "Stack blocked; using post-render preset only. $stackWarning",
            stackError,
        )
    }

    fun installRenderUpdate(restore: Boolean = false) {
        RenderUpdate.install(root, restore) {
            copyAssets("renderupdate", it)
        }
    }

    @Throws(FileNotFoundException::class)
    fun import(input: InputStream, cancelled: () -> Boolean = { false }): Int {
        val id = UUID.randomUUID().toString()
        // The dot prefix hides the staging directory from packRoots and presets while it is
        // incomplete.
        val staging = File(root, ".import-$id")
        return try {
            ShaderPack.extract(input, staging, cancelled = cancelled)
            val count = staging.walkTopDown()
                .count { it.isFile && it.extension.equals("slangp", ignoreCase = true) }
            check(staging.renameTo(File(root, "pack-$id"))) { "Could not publish shader pack" }
            count
        } finally {
            // After a successful rename the staging path no longer exists, so this only cleans up
            // after failure or cancellation.
            staging.deleteRecursively()
        }
    }

    fun importOfficial(archive: File, cancelled: () -> Boolean): Int {
        val digest = MessageDigest.getInstance("SHA-256")
        archive.inputStream().use { input ->
            val buffer = ByteArray(32_768)
            while (true) {
                // Cancellation is checked once per 32 KiB read while hashing.
                if (cancelled()) throw IllegalStateException("Cancelled")
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // The archive's hash names the install directory, so the same archive is installed only once.
        val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val final = File(root, "libretro-${hash.take(16)}")
        if (final.isDirectory) return final.walkTopDown()
            .count { it.isFile && it.extension.equals("slangp", ignoreCase = true) }
        val staging = File(root, ".download-${UUID.randomUUID()}")
        return try {
            archive.inputStream().use {
                ShaderPack.extract(it, staging, 20000, 268435456L, 67108864L, cancelled)
            }
            // Checked again after extraction so a cancelled download is never renamed into place.
            if (cancelled()) throw IllegalStateException("Cancelled")
            staging.walkTopDown().count { it.isFile && it.extension.equals("slangp", ignoreCase = true) }
                .also {
                    check(staging.renameTo(final)) { "Could not install downloaded shaders" }
                }
        } finally {
            staging.deleteRecursively()
        }
    }

    /**
     * Directories starting with a dot are not entered, at most 50000 presets are listed, and paths
     * use forward slashes relative to the root.
     */
    fun presets(): List<String> = root.walkTopDown()
        .onEnter { !it.name.startsWith('.') }
        .filter { it.isFile && it.extension.equals("slangp", ignoreCase = true) }
        .take(50000)
        .map { it.relativeTo(root).invariantSeparatorsPath }
        .sorted()
        .toList()

    // Resolves a preset path, rejecting anything outside the shader root.
    fun file(relative: String): File {
        // Canonicalising resolves ".." and symlinks first. For example, "../x.slangp" ends up
        // outside the root and fails the require. Adding the separator to the prefix keeps a
        // sibling such as "shaders2" from matching.
        val file = File(root, relative).canonicalFile
        require(relative.isNotEmpty() && file.path.startsWith(root.canonicalPath + File.separator) && file.isFile) {
            "Preset file is missing"
        }
        return file
    }

    fun selected(game: String?): ShaderSelection = store.shader(game)

    fun save(game: String?, selection: ShaderSelection) {
        val mode = RenderUpdate.mode(selection)
        // When a render-update mode other than OFF is set, the choice is stored as the
        // render-stage shader and the post-render slot is emptied.
        if (mode != null && mode != RenderUpdate.Mode.OFF) {
            store.saveRenderShader(game, selection)
            store.saveShader(game, ShaderSelection())
        } else store.saveShader(game, selection)
    }

    fun renderSelected(game: String?): ShaderSelection = store.renderShader(game)

    fun saveRender(game: String?, selection: ShaderSelection) {
        store.saveRenderShader(game, selection)
    }

    fun resetRender(game: String) {
        store.resetRenderShader(game)
    }

    fun renderHasOverride(game: String): Boolean = store.hasRenderShader(game)

    fun getAllowStacking(): Boolean = store.shaderStacking
    fun setAllowStacking(enabled: Boolean) {
        store.shaderStacking = enabled
    }

    fun reset(game: String) {
        store.resetShader(game)
    }

    fun hasOverride(game: String): Boolean = store.hasShader(game)

    fun deletePack(name: String) {
        ShaderPackRemoval.directory(root, name)
        store.clearShaderPack(name)
        // The marker is written before the files are deleted, so a failed deletion still stops the
        // pack from being reinstalled.
        if (name == "builtin-v1" || name == "renderupdate-v1") {
            File(root, ".$name-removed").writeText("")
        }
        ShaderPackRemoval.delete(root, name)
    }

    companion object {
        /**
         * Volatile so that a warning written by apply on one thread is seen by readers on other
         * threads; only this class can set it.
         */
        @Volatile var stackWarning: String? = null
            private set
    }
}
