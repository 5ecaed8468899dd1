package com.renrivio.haku_x.ui.library

/** Wrapper around the `LibraryViewModel::refresh` member reference. */
private class RefreshLibraryB(private val receiver: LibraryViewModel) : () -> Unit { override operator fun invoke() { receiver.refresh() } }
