package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Feeds each query to the current callback.
private class SearchFieldCollector(private val change: State<(String) -> Unit>) : FlowCollector<String> {
    /**
     * Reads the State on each emit, so a query goes to the latest callback, not the one captured
     * at start.
     */
    override suspend fun emit(value: String) = change.value(value)
}
