package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException

// Turns a full-disc dump into an XISO: the game partition alone, as much of it as the game uses,
// written next to the dump. The dump then moves into the "Original ISOs" folder beside it.
object XisoConverter {
    const val ORIGINALS = "Original ISOs"

    sealed class Result {
        class Failed(val message: String) : Result()
        object Cancelled : Result()
        class Done(val xiso: DocumentFile, val originalMoved: Boolean) : Result()
    }

    // "Halo (USA).iso" gives "Halo (USA).xiso".
    fun outputName(fileName: String): String = fileName.substringBeforeLast('.', fileName) + ".xiso"

    // Copies [game]'s partition into [folder] (the game's own folder), reporting the bytes copied
    // and polling [cancelled] between chunks. A cancelled or failed copy leaves no output behind.
    fun convert(context: Context, folder: Uri, game: Game, progress: (done: Long, total: Long) -> Unit, cancelled: () -> Boolean): Result {
        // Offset and game size come from one open of the dump; a null result means it is no
        // readable Xbox disc.
        val (offset, total) = XboxDisc.open(context, game.uri) { it.partitionOffset to it.gameSize() }
            ?: return Result.Failed("${game.title} can't be read as an Xbox disc.")
        // A game partition at offset zero already starts at the head of the file, which is what an
        // XISO is.
        if (offset == 0L) return Result.Failed("${game.title} is already an XISO.")
        // Plain file folders are opened directly; any other URI is taken as a document tree.
        val dir = (if (folder.scheme == "file") DocumentFile.fromFile(File(folder.path!!)) else DocumentFile.fromTreeUri(context, folder))
            ?: return Result.Failed("The games folder can't be opened.")
        val name = outputName(game.relativePath.substringAfterLast('/'))
        // An existing output is never overwritten.
        if (dir.findFile(name) != null) return Result.Failed("$name already exists.")
        val out = dir.createFile("application/octet-stream", name) ?: return Result.Failed("$name can't be created.")
        try {
            val resolver = context.contentResolver
            // Positioning the channel skips everything before the game partition, so the first
            // read starts on it.
            ParcelFileDescriptor.AutoCloseInputStream(resolver.openFileDescriptor(game.uri, "r")).use { input ->
                input.channel.position(offset)
                (resolver.openOutputStream(out.uri) ?: throw IOException("$name can't be written.")).use { output ->
                    val buf = ByteArray(1 shl 20)
                    var done = 0L
                    progress(0L, total)
                    while (done < total) {
                        if (cancelled()) {
                            out.delete()
                            return Result.Cancelled
                        }
                        // Each read asks for no more than what remains, so the output stops at
                        // exactly total bytes even when the dump runs on past the game.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), total - done).toInt())
                        if (n < 0) throw IOException("${game.title} ends before its game partition does.")
                        output.write(buf, 0, n)
                        done += n
                        progress(done, total)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, a short dump included, deletes the partial output; a message-less
            // exception is reported by its class name.
            out.delete()
            return Result.Failed(e.message ?: e.javaClass.simpleName)
        }
        // The dump is moved only once the XISO is complete, and a failed move still gives Done,
        // with originalMoved false.
        return Result.Done(out, moveOriginal(context, dir, game))
    }

    // False when the dump stays where it was (the folder can't be made, or the provider can't
    // move documents).
    private fun moveOriginal(context: Context, dir: DocumentFile, game: Game): Boolean = try {
        // A file named like the folder is not taken as the folder.
        val target = dir.findFile(ORIGINALS)?.takeIf { it.isDirectory } ?: dir.createDirectory(ORIGINALS)
        when {
            target == null -> false
            // renameTo reports failure as false rather than throwing.
            game.uri.scheme == "file" -> File(game.uri.path!!).let { it.renameTo(File(target.uri.path!!, it.name)) }
            else -> DocumentsContract.moveDocument(context.contentResolver, game.uri, dir.uri, target.uri) != null
        }
    } catch (e: Exception) {
        false
    }
}
