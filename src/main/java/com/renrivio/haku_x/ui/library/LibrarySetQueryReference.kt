/*
 * Makes a LibraryViewModel callable as a function of a query string, and each call forwards the
 * string to setQuery on that receiver.
 */
package com.renrivio.haku_x.ui.library

import kotlin.jvm.internal.FunctionReferenceImpl

public class LibrarySetQueryReference(receiver: Any) : FunctionReferenceImpl(1, receiver, LibraryViewModel::class.java, "setQuery", "setQuery(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(query: String) {
        (receiver as LibraryViewModel).setQuery(query)
    }
}
