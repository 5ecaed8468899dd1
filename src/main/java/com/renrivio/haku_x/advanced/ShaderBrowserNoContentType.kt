package com.renrivio.haku_x.advanced

/** Default content type of the shader browser's list items: none. */
private object ShaderBrowserNoContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
