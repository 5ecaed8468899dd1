package com.renrivio.haku_x.input

import android.view.InputEvent

/**
 * One screen at a time may look at the launcher's key and motion events before anything else
 * does, for example to capture a key to bind. A listener returning true consumes the event.
 */
object InputCapture {
    // A field, so the JVM setter doesn't clash with setListener below.
    @JvmField
    @Volatile
    var listener: ((InputEvent) -> Boolean)? = null

    fun setListener(handler: ((InputEvent) -> Boolean)?) {
        listener = handler
    }

    /** Removes [handler] only if it is still the listener, so a newer screen's one stays. */
    fun clearListener(handler: (InputEvent) -> Boolean) {
        // Compares the function instance, so a screen must pass the same handler it set.
        if (listener === handler) listener = null
    }

    /**
     * With no listener the event is not consumed and goes on as usual.
     */
    fun dispatch(event: InputEvent): Boolean = listener?.invoke(event) ?: false
}
