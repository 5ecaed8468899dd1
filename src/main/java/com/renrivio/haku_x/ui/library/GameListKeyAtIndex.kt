package com.renrivio.haku_x.ui.library

/** Maps a list index to the key of the item at that index. */
class GameListKeyAtIndex(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Indexes the list directly; an index outside 0 until items.size throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
