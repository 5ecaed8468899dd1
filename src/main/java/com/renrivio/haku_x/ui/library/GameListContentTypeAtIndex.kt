package com.renrivio.haku_x.ui.library

/** Maps a list index to the content type of the item at that index. */
class GameListContentTypeAtIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same indexing rule as the key lookup: an out-of-range index throws instead of returning a
     * default.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
