package com.renrivio.haku_x.advanced

/** The shader browser list's item key: [key] of the entry at the given index. */
private class ShaderBrowserKeyOf(
    private val key: (ShaderCatalog.Entry) -> Any,
    private val items: List<ShaderCatalog.Entry>
) : (Int) -> Any {
    /**
     * Index must be within items, otherwise the list lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
