/*
 * Turns approved, loaded patch entries into sorted patch lines for online play, and fails rather
 * than return partial output. forLaunch checks that the launch's hash list and entry list agree.
 * lines then rejects repeated hashes, runs PatchPlanner with every entry enabled and online set,
 * and requires each decision to be ready.
 */
package com.renrivio.haku_x.patches

object OnlineCompatibilityManifest {
    fun forLaunch(
        launch: PatchLaunch,
        game: String,
        emulator: String,
        registry: List<OnlinePatchApproval> = OnlinePatchRegistry.approvals,
    ): List<String> {
        require(launch.loaded.toSet() == launch.loadedEntries.map { it.hash }.toSet()) {
            "Compatibility snapshot differs"
        }
        return lines(launch.loadedEntries, game, emulator, registry)
    }

    fun lines(
        entries: List<PatchEntry>,
        game: String,
        emulator: String,
        registry: List<OnlinePatchApproval>,
    ): List<String> {
        require(entries.map { it.hash }.distinct().size == entries.size) {
            "Duplicate compatibility payload"
        }
        val decisions = PatchPlanner.plan(
            entries = entries,
            enabled = entries.map { it.hash }.toSet(),
            game = game,
            emulator = emulator,
            online = true,
            onlineApprovals = registry,
        )
        require(
            decisions.all { it.ready },
        ) { "Online compatibility manifest contains an unapproved or conflicting patch" }
        // Sorting by hash keeps the output independent of entry order, and each write yields one
        // tab-separated line keyed by the first 32 characters of the hash.
        return entries.sortedBy(PatchEntry::hash).flatMap { entry ->
            entry.pack.writes.map { write ->
                "patch\tdefault.xbe\tp-${entry.hash.take(32)}\t${write.line()}"
            }
        }
    }
}
