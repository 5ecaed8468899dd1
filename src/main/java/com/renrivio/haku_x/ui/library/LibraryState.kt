package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameFeatures
import com.renrivio.haku_x.data.GameScanner

/** Library screen state. */
data class LibraryState(
    val folderReady: Boolean = false,
    val loading: Boolean = false,
    val toRead: Int = 0,
    val read: Int = 0,
    val games: List<Game> = emptyList(),
    val query: String = "",
    val info: Map<Uri, DiscInfo> = emptyMap(),
    val icons: Map<Uri, ImageBitmap> = emptyMap(),
    val conversion: Conversion? = null,
    val dashboard: Boolean = false,
    val dashboardInstall: DashboardInstall? = null,
    val features: Map<Uri, GameFeatures> = emptyMap(),
) {
    /**
     * onePerDisc with duplicate titles told apart, narrowed by the search query
     * (case-insensitive substring match on the title).
     */
    val visibleGames: List<Game>
        get() {
            val shown = distinctTitles(onePerDisc())
            return if (query.isBlank()) shown else shown.filter { it.title.contains(query.trim(), ignoreCase = true) }
        }

    /**
     * Keeps one game per release among those with a title id, preferring dumps that are not
     * full dumps and then the lowest file name; games without a title id all stay.
     */
    fun onePerDisc(): List<Game> {
        // A missing info entry or a title id of 0 counts as no title id; such games are never
        // grouped, so getValue below cannot miss.
        val groups = games.filter { (info[it.uri]?.titleId ?: 0L) != 0L }
            .groupBy { info.getValue(it.uri).release }
        val keep = HashSet<Uri>()
        for (group in groups.values) {
            // If every dump in a release is a full dump, the whole group is the pool; ties go to
            // the lowest lowercased file name, directories ignored.
            keep.add(group.filterNot { info.getValue(it.uri).isFullDump }.ifEmpty { group }.minBy { it.relativePath.substringAfterLast('/').lowercase() }.uri)
        }
        // Filtering games rather than groups keeps the original order and every game without a
        // title id.
        return games.filter { (info[it.uri]?.titleId ?: 0L) == 0L || it.uri in keep }
    }

    /**
     * Renames games whose titles collide (case-insensitively) to their file titles, first without
     * and then with bracketed parts; the result is re-sorted by title if anything changed.
     */
    fun distinctTitles(shown: List<Game>): List<Game> {
        var out = shown
        for (brackets in listOf(false, true)) {
            // Counts lowercased titles, so "Halo" and "HALO" collide; the second pass runs only if
            // names still clash.
            val same = out.groupingBy { it.title.lowercase() }.eachCount().filterValues { it > 1 }.keys
            if (same.isEmpty()) break
            out = out.map { if (it.title.lowercase() in same) it.copy(title = GameScanner.fileTitle(it.relativePath, brackets)) else it }
        }
        // Identity check: map always returns a new list, so any collision triggers a re-sort by
        // title.
        return if (out !== shown) out.sortedBy { it.title.lowercase() } else shown
    }
}
