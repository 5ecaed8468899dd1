/*
 * Passes each invocation straight to the view model's dismissConversion and does nothing else.
 */
package com.renrivio.haku_x.ui.library

private class DismissConversionFromButtonAction(
    private val viewModel: LibraryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissConversion()
    }
}
