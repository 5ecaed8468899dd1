package com.renrivio.haku_x.ui.insignia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Wraps downloadSetup as a zero-argument function bound to the given view model, callable as a
 * plain callback.
 */
private class DownloadSetupFunction(receiver: InsigniaViewModel) : FunctionReferenceImpl(0, receiver, InsigniaViewModel::class.java, InsigniaViewModel::downloadSetup.name, "downloadSetup()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as InsigniaViewModel).downloadSetup()
    }
}
