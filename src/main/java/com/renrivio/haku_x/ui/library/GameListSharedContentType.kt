/*
 * Returns null for every item, so all items share one content type.
 */
package com.renrivio.haku_x.ui.library

object GameListSharedContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?) = null
}
