/*
 * Finds a pack folder directly under a root and deletes it recursively, and delete() resolves the
 * folder through directory() before walking it.
 */
package com.renrivio.haku_x.advanced

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

internal object ShaderPackRemoval {
    fun directory(root: File, name: String): File {
        require(name.isNotBlank() && !name.startsWith('.') && !name.contains('/') && !name.contains('\\')) { "Choose a shader pack root" }
        val base = root.canonicalFile; val pack = File(base, name)
        // The pack must be a real directory rather than a link, and its canonical parent must
        // equal the canonical root.
        require(!Files.isSymbolicLink(pack.toPath()) && pack.isDirectory && pack.canonicalFile.parentFile == base) { "Shader pack is missing or unsafe" }
        return pack
    }

    fun delete(root: File, name: String) {
        val pack = directory(root, name)
        Files.walkFileTree(pack.toPath(), object : SimpleFileVisitor<Path>() {
            // Without FOLLOW_LINKS the walk does not enter linked directories, so a link inside
            // the pack is deleted as the link itself.
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult { Files.delete(file); return FileVisitResult.CONTINUE }
            override fun postVisitDirectory(dir: Path, error: IOException?): FileVisitResult {
                // By this point every child is gone, so the directory is empty, and an error stops
                // the walk before the directory is deleted.
                if (error != null) throw error; Files.delete(dir); return FileVisitResult.CONTINUE
            }
        })
    }
}
