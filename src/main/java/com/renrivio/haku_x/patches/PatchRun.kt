/*
 * Decides which stored XBE patches may run for a game and builds the launch payload from them.
 * preview plans decisions from saved choices, enabled mods and trainer state without opening the
 * disc. prepare takes mods and trainer flags from the caller, caps the session size, checks disc
 * identity and original bytes, and emits patch lines. Both feed blockers' reserved ranges to
 * PatchPlanner. After planning, each pass over the decisions can only clear ready and rewrite
 * status, so a decision never becomes ready again.
 */
package com.renrivio.haku_x.patches

import android.content.Context
import android.net.Uri
import android.util.Log
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.ModCatalog
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.data.ModInfo
import com.renrivio.haku_x.data.TrainerStore
import com.renrivio.haku_x.data.XboxDisc
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.XboxHdd
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException

object PatchRun {
    fun preview(
        context: Context,
        entries: List<PatchEntry>,
        game: String?,
        online: Boolean,
    ): List<PatchDecision> =
        if (game == null) PatchPlanner.plan(entries, emptySet(), null, "1.3.0-advanced5.19.1-updater", online)
        else {
            // If stored choices fail to load, nothing is treated as selected.
            val selected = runCatching { PatchStore(context).choices(game) }
                .getOrElse { emptySet() }
            // Online sessions ignore mods entirely, so they add no ranges and no blocker.
            val enabled = if (online) emptyList()
                else ModCatalog.load(context, game).mods
                    .filter { ModChoices(context, game).mod(it.id) }
            val (ranges, blocker) = blockers(enabled)
            // Any enabled mod that ships its own default.xbe blocks patching. Path separators are
            // normalised and case is ignored.
            val replacesXbe = !online && enabled.any { mod ->
                ModCatalog.extract(context, game, mod.id)
                    .any { it.first.replace('\\', '/').equals("default.xbe", true) }
            }
            PatchPlanner.plan(
                entries,
                selected,
                game,
                "1.3.0-advanced5.19.1-updater",
                online,
                ranges,
                blocker || replacesXbe,
                !online && runCatching {
                    // Online, the trainer always counts as off. Offline, a failed trainer load
                    // counts as enabled.
                    TrainerStore(context, game).load()?.enabled == true
                }.getOrElse { true },
            ).map { decision ->
                if (decision.ready && hasUpdate(context, game))
                    // hasUpdate is checked again for each ready decision, and the result
                    // downgrades it.
                    decision.copy(
                        status = "Incompatible · installed title updates are unsupported",
                        ready = false,
                    )
                else decision
            }
        }

    /**
     * Turns each mod patch on default.xbe into a reserved range of the same length. Any spec that
     * cannot be parsed sets the unsafe flag instead of throwing.
     */
    fun blockers(mods: List<ModInfo>): Pair<List<PatchWrite>, Boolean> {
        val ranges = ArrayList<PatchWrite>()
        var unsafe = false
        for (mod in mods) for ((file, spec) in mod.patches) {
            if (!file.equals("default.xbe", true)) continue
            try {
                // Example: "0x1000: 90 -> 90 90 # nop" gives text "0x1000: 90 -> 90 90", va 4096
                // and bytes ["90","90"]. Without "->", substringAfter keeps everything after ':'.
                val text = spec.substringBefore('#').trim()
                val va = text.substringBefore(':').trim().let {
                    // A 0x prefix means hex, otherwise decimal. A bad number throws
                    // NumberFormatException, which is caught below.
                    if (it.startsWith("0x", true)) it.drop(2).toLong(16) else it.toLong()
                }
                val bytes = text.substringAfter(':', "").substringAfter("->").trim()
                    .split(Regex("\\s+"))
                // An empty byte list splits to [""], which fails the regex, so the spec counts as
                // unsafe.
                require(bytes.isNotEmpty() && bytes.all { it.matches(Regex("[0-9A-Fa-f]{2}")) })
                // The range must lie inside the 32-bit address space. For example, va 0xFFFFFFFF
                // with two bytes ends past 2^32 and is rejected.
                require(va in 0L..0xff_ffff_ffL && va + bytes.size <= 0x1_0000_0000L)
                // Only the address and length matter here, so both byte lists are zero-filled.
                ranges.add(PatchWrite(va, List(bytes.size) { 0 }, List(bytes.size) { 0 }))
            } catch (e: Exception) {
                unsafe = true
            }
        }
        return ranges to unsafe
    }

    // Title updates live under TDATA/<title id>/$u on the first HDD partition.
    fun hasUpdate(context: Context, game: String): Boolean {
        // Lookups ignore case. listFiles returns null for a non-directory, which ends the search
        // with false.
        fun child(dir: File, name: String): File? =
            dir.listFiles()?.firstOrNull { it.name.equals(name, true) }

        val titleId = game.substringBefore('.')
        val tdata = child(
            XboxHdd.folder(HddStore(context).root, XboxHdd.DATA), "TDATA",
        ) ?: return false
        val title = child(tdata, titleId) ?: return false
        val data = child(title, "\$u") ?: return false
        // An update counts only if $u holds at least one file at any depth.
        return data.walkTopDown().any { it.isFile }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun prepare(
        context: Context,
        game: String,
        uri: Uri,
        online: Boolean,
        mods: List<ModInfo>,
        trainer: Boolean,
        stateLoad: Boolean,
        pinned: String?,
    ): PatchLaunch {
        val library = PatchLibrary(context)
        val errors = arrayListOf<String>()
        val entries: List<PatchEntry>
        val selected: Set<String>
        // The pinned path skips the library scan, so errors stays empty.
        if (pinned != null) {
            // A pinned launch snapshot is a JSON array of patch hashes.
            val array = JSONArray(pinned)
            require(array.length() <= 32) { "Too many pinned patches" }
            val hashes = (0 until array.length()).map { array.getString(it) }.toSet()
            // Duplicate hashes in the array collapse through toSet.
            entries = hashes.map { PatchEntry(it, library.store.load(it), listOf("Session snapshot")) }
            selected = hashes
        } else {
            val snapshot = library.scan()
            entries = snapshot.entries
            errors += snapshot.errors
            selected = library.store.choices(game)
        }
        // Unlike preview, the caller's mods apply even when online.
        val (ranges, blocker) = blockers(mods)
        val replacesXbe = mods.any { mod ->
            ModCatalog.extract(context, game, mod.id)
                .any { it.first.replace('\\', '/').equals("default.xbe", true) }
        }
        val planned = PatchPlanner.plan(
            entries, selected, game, "1.3.0-advanced5.19.1-updater", online, ranges, blocker || replacesXbe,
            trainer, stateLoad,
        )
        val raised = planned.map { decision ->
            if (decision.ready && hasUpdate(context, game))
                decision.copy(
                    status = "Incompatible · installed title updates are unsupported",
                    ready = false,
                )
            else decision
        }
        val requested = raised.filter { it.ready }
        val requestedWrites = requested.sumOf { it.entry.pack.writes.size }
        // For example, three ready patches of 100 writes each total 300, which exceeds 256. Every
        // ready decision is then downgraded, and no hashes or lines are returned.
        if (requestedWrites > 256 || requested.size > 32) {
            return PatchLaunch(decisions = raised.map { decision ->
                if (decision.ready) decision.copy(
                    status = "Conflicting · session patch limit exceeded",
                    ready = false,
                ) else decision
            }, errors = errors)
        }
        // Only patches whose disc identity and original XBE bytes match are accepted.
        val identityCompatible = if (requested.isEmpty()) emptySet() else XboxDisc.open(context, uri) { disc ->
            val actual = PatchStore.gameKey(
                GameOverrides.gameKey(disc.titleId, disc.version, null),
            )
            // Both keys are normalised through PatchStore.gameKey. On a mismatch no patch passes.
            // If XboxDisc.open yields null, none pass either.
            if (actual != PatchStore.gameKey(game)) emptySet()
            else requested.filter { PatchPlanner.preflight(it.entry.pack, disc::readVirtual) }
                .map { it.entry.hash }.toSet()
        } ?: emptySet()
        val decisions = raised.map { decision ->
            if (decision.ready && decision.entry.hash !in identityCompatible)
                decision.copy(
                    status = "Incompatible · original XBE bytes or identity did not match",
                    ready = false,
                )
            else decision
        }
        // Sorting by hash gives a stable patch order in the launch lines.
        val selectedDecisions = decisions.filter { it.ready }.sortedBy { it.entry.hash }
        for (decision in decisions.filter { it.enabled })
            Log.i(
                "hakuX-patches",
                "$game ${decision.entry.pack.id} ${decision.entry.hash}: ${decision.status}",
            )
        for (error in errors) Log.w("hakuX-patches", error)
        val hashes = selectedDecisions.map { it.entry.hash }
        // Each write becomes one tab-separated line, tagged with at most the first 32 characters
        // of its patch hash.
        val lines = selectedDecisions.flatMap { decision ->
            decision.entry.pack.writes.map { write ->
                "patch\tdefault.xbe\tp-${decision.entry.hash.take(32)}\t${write.line()}"
            }
        }
        // Only decisions that survived every check get the loaded status.
        return PatchLaunch(hashes, decisions.map {
            if (it.ready) it.copy(status = "Loaded at launch · native writes remain guarded") else it
        }, errors, lines, selectedDecisions.map { it.entry })
    }
}
