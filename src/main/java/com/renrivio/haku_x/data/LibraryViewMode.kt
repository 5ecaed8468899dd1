package com.renrivio.haku_x.data

/** How the library lays out its games; stored by name. */
enum class LibraryViewMode {
    CARDS,
    ICONS,
    INFO,
    LIST,
    STATS;

    companion object {
        /** The stored mode, or cards when none or an unknown name is stored. */
        fun parse(name: String?): LibraryViewMode = entries.firstOrNull { it.name == name } ?: CARDS
    }
}
