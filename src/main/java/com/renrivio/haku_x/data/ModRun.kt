package com.renrivio.haku_x.data

import android.content.Context
import android.util.Log
import com.renrivio.haku_x.advanced.OnlinePlayPolicy
import com.renrivio.haku_x.patches.OnlineCompatibilityManifest
import com.renrivio.haku_x.patches.PatchLaunch
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Writes the launch manifest the guest reads: the game's selected mods,
 * their patches, the armed trainer and the cheats with their switches.
 * Format, one entry per line:
 *
 *   etm<TAB><host path><TAB><options>               (enabled trainer)
 *   file<TAB><disc path><TAB><host file>            (one per extracted mod file)
 *   patch<TAB><xbe><TAB><mod id><TAB><patch>        (selected mod)
 *   patchoff<TAB><xbe><TAB><mod id><TAB><patch>     (unselected mod)
 *   (imported patch lines)
 *   refresh<TAB><value>
 *   cheat<TAB><enabled><TAB><once><TAB><name>
 *   code<TAB><cheat code>                           (codes of the preceding cheat)
 */
object ModRun {
  /** Whether mod [id] is selected for [game], per [ModChoices]. */
  fun choicesFor(context: Context, game: String, id: String): Boolean =
    ModChoices(context, game).mod(id)

  /**
   * Writes the launch manifest at <filesDir>/native/mods.txt. When the policy
   * disallows guest mods only the reviewed compatibility lines are written and
   * no cheats are returned. Returns the manifest file paired with the game's
   * cheats, or null when there is nothing to write.
   */
  @Throws(IOException::class)
  fun write(
    context: Context,
    gameKey: String,
    policy: OnlinePlayPolicy,
    imported: ((List<ModInfo>, Boolean) -> PatchLaunch)?,
  ): Pair<File, List<CheatInfo>>? {
    if (!policy.allowGuestMods) {
      // With no importer there are no reviewed lines, so a guest-mod-free launch has nothing to
      // write.
      val patch = imported?.invoke(emptyList(), false) ?: return null
      // Protected online session: only the compatibility manifest lines go out
      val lines = OnlineCompatibilityManifest.forLaunch(
        patch,
        gameKey,
        "1.3.0-advanced5.19.1-updater"
      )
      // An empty compatibility set leaves the game unarmed rather than writing an empty manifest.
      if (lines.isEmpty()) return null
      Log.i(
        "hakuX-mods",
        "$gameKey: protected online session; ${patch.loadedEntries.size} reviewed " +
          "compatibility patches; trainers/cheats/mods excluded",
      )
      return writeManifest(context, lines) to emptyList()
    }
    val options = ModCatalog.load(context, gameKey)
    // A stored trainer that is switched off counts as no trainer at all.
    val trainer = TrainerStore(context, gameKey).load()?.takeIf { it.enabled }
    val active = options.mods.filter { choicesFor(context, gameKey, it.id) }
    // The importer sees only the selected mods and whether a trainer is armed, so its lines follow
    // the same selection.
    val importedLines = imported?.invoke(active, trainer != null)?.lines ?: emptyList()
    if (options.isEmpty && trainer == null && importedLines.isEmpty())
      return null // a game with nothing to mod or cheat stays unarmed
    val choices = ModChoices(context, gameKey)
    val lines = mutableListOf<String>()
    if (trainer != null) {
      lines += "etm\t${trainer.file.absolutePath}\t${trainer.options}"
    }
    for (info in active) for ((disc, host) in ModCatalog.extract(context, gameKey, info.id))
      // Disc paths are written with '\' separators
      lines += "file\t${disc.replace('/', '\\')}\t${host.absolutePath}"
    // every known mod's patches go out, switched on or off by its selection
    for (info in options.mods)
      for ((xbe, tag) in info.patches)
        // Unselected mods still list their patches as patchoff, so every known patch appears with
        // an explicit state.
        lines += "${if (info in active) "patch" else "patchoff"}\t$xbe\t${info.id}\t$tag"
    lines += importedLines
    // the highest positive refresh among the selected mods
    val refresh = active.maxOfOrNull { it.refresh }?.takeIf { it > 0 }
    if (refresh != null) lines += "refresh\t$refresh"
    for (cheat in options.cheats) {
      lines += "cheat\t${if (choices.cheat(cheat.name)) 1 else 0}" +
        "\t${if (cheat.once) 1 else 0}\t${cheat.name}"
      // Code lines follow their cheat line, so this order must hold for the codes to attach to the
      // right cheat.
      for (code in cheat.code) lines += "code\t$code"
    }
    Log.i(
      "hakuX-mods",
      "$gameKey: ${active.size} of ${options.mods.size} mods on, " + "${options.cheats.size} cheats"
    )
    return writeManifest(context, lines) to options.cheats
  }

  @Throws(IOException::class)
  fun writeManifest(context: Context, lines: List<String>): File {
    // The same path is overwritten on every launch; only one manifest exists at a time.
    val manifest = File(context.filesDir, "native/mods.txt")
    manifest.parentFile?.mkdirs()
    val tmp = File(manifest.parentFile, "mods.txt.tmp")
    // Every line, including the last, ends in a newline; an empty list writes a single newline.
    val data = lines.joinToString("\n", postfix = "\n")
    FileOutputStream(tmp).use { output ->
      output.write(data.toByteArray())
      // Flushing to disk before the rename keeps a half-written file from replacing the old
      // manifest.
      output.fd.sync()
    }
    // Writing to a temporary file and renaming means a reader sees either the old or the new
    // manifest.
    if (!tmp.renameTo(manifest)) throw IllegalStateException("Could not save launch manifest")
    return manifest
  }
}
