package com.renrivio.haku_x.advanced

/** The shader browser list's content type, materialised alongside [ShaderBrowserKeyOf]. */
private class ShaderBrowserContentTypeOf(
    private val contentType: (ShaderCatalog.Entry) -> Any?,
    private val items: List<ShaderCatalog.Entry>
) : (Int) -> Any? {
    /**
     * Resolves through the same items list, so keys and content types stay aligned.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
