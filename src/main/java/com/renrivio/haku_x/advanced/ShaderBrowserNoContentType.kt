package com.renrivio.haku_x.advanced

/** Default content type of the shader browser's list items: none. */
private object ShaderBrowserNoKey : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? = null
}
