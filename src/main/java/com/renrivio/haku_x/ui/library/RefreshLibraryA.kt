package com.renrivio.haku_x.ui.library

/** Wrapper around the `LibraryViewModel::refresh` member reference. */
private class RefreshLibraryA(private val receiver: LibraryViewModel) : () -> Unit { override operator fun invoke() { receiver.refresh() } }
