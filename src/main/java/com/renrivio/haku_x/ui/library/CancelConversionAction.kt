/*
 * Calls cancelConversion on the captured view model each time it is invoked.
 */
package com.renrivio.haku_x.ui.library

private class CancelConversionAction(
    private val viewModel: LibraryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelConversion()
    }
}
