package com.renrivio.haku_x.data

/** Title ID -> known trainers, built once from the given entries. */
class TrainerLookup(entries: List<TrainerEntry>) {
    private val byTitle = HashMap<Long, MutableList<TrainerEntry>>()
    init {
        for (entry in entries)
            // Zero title IDs are skipped, and distinct keeps a trainer listing the same ID twice
            // from appearing twice.
            for (id in entry.trainer.titleIds.filter { it != 0L }.distinct())
                byTitle.getOrPut(id) { mutableListOf() }.add(entry)
    }

    /** Trainers that may rewrite this game. The title ID is the hex part before the dot in a game key. */
    fun forGame(gameKey: String): List<TrainerEntry> =
        gameKey.substringBefore('.').toLongOrNull(16)?.let(byTitle::get)?.toList() ?: emptyList()
}
