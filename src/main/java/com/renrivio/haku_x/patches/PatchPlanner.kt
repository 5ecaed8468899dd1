package com.renrivio.haku_x.patches

object PatchPlanner {
    internal fun plan(
        entries: List<PatchEntry>, enabled: Set<String>, game: String?, emulator: String, online: Boolean,
        builtIn: List<PatchWrite> = emptyList(), otherMods: Boolean = false, trainer: Boolean = false, stateLoad: Boolean = false,
        onlineApprovals: List<OnlinePatchApproval> = OnlinePatchRegistry.approvals
    ): List<PatchDecision> {
        val session = ArrayList<PatchEntry>()
        entries.forEach { entry ->
            if (entry.available && enabled.contains(entry.hash)) {
                if (entry.pack.matches(game, emulator))
                    // In online mode only entries with an approval join the session, so approved
                    // ones are still checked against one another.
                    if (!online || OnlinePatchRegistry.approval(entry, game, emulator, onlineApprovals) != null) session += entry
            }
        }
        // The order of the checks sets which single reason is shown. For example, an entry that is
        // off but incompatible reports "Incompatible".
        return entries.map { entry ->
            val reason = when {
                !entry.available -> "Unavailable · source missing or unreadable"
                game == null -> "Select a game to configure"
                !entry.pack.matches(game, emulator) -> "Incompatible · title, revision or core build differs"
                !enabled.contains(entry.hash) -> "Off"
                online && OnlinePatchRegistry.approval(entry, game, emulator, onlineApprovals) == null -> {
                    "Blocked by online play protection · patch is not reviewed for online use"
                }
                stateLoad -> "Blocked · imported patches require a cold start"
                // The limits count the whole session, not this entry. With 33 enabled matching
                // patches, every one of them is marked conflicting.
                session.size > 32 -> "Conflicting · session patch limit exceeded"
                session.sumOf { it.pack.writes.size } > 256 -> "Conflicting · session patch limit exceeded"
                trainer -> "Conflicting · disable the active trainer first"
                otherMods -> "Conflicting · active built-in XBE file replacement or unsupported patch syntax"
                entry.pack.writes.any { write -> builtIn.any { write.overlaps(it) } } -> "Conflicting · overlaps an enabled built-in mod"
                // Each entry is checked against every other session entry, even ones that are
                // themselves blocked. Two entries with different hashes but the same pack id
                // always conflict with each other.
                session.any { other -> other.hash != entry.hash && (other.pack.id == entry.pack.id || other.pack.id in entry.pack.conflicts || entry.pack.id in other.pack.conflicts || entry.pack.writes.any { write -> other.pack.writes.any { write.overlaps(it) } }) } -> "Conflicting · another enabled imported patch"
                else -> null
            }
            PatchDecision(
                entry, enabled.contains(entry.hash),
                reason ?: if (online) "Reviewed compatibility patch · enabled for next cold launch" else "Enabled for next cold launch",
                reason == null
            )
        }
    }

    /**
     * Any failed read fails the whole pack. A pack with no writes always passes.
     */
    fun preflight(pack: PatchPack, read: (Long, Int) -> ByteArray?): Boolean =
        pack.writes.all { write ->
            val bytes = read(write.address, write.expected.size) ?: return@all false
            // Expected values are narrowed to bytes before comparing.
            bytes.contentEquals(write.expected.map { it.toByte() }.toByteArray())
        }
}
