/*
 * Calls dismissConversion on the view model, the same call the button variant makes.
 */
package com.renrivio.haku_x.ui.library

private class DismissConversionFromDialogAction(
    private val viewModel: LibraryViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissConversion()
    }
}
