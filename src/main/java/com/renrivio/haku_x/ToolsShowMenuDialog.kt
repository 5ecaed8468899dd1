/*
 * Lets the tools screen show a dialog builder through the activity's showMenuDialog and get back
 * the resulting dialog.
 */
package com.renrivio.haku_x

import android.app.AlertDialog

internal class ToolsShowMenuDialog(
    private val activity: NativeCoreActivity,
) : Function1<AlertDialog.Builder, AlertDialog> {
    override fun invoke(builder: AlertDialog.Builder): AlertDialog {
        return activity.showMenuDialog(builder)
    }
}
