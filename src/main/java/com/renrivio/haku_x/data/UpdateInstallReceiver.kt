/*
 * Handles the status broadcast from an update's PackageInstaller session. It opens the installer's
 * confirmation screen when user action is needed and logs success or cancellation. Any other
 * status is logged and shown in a toast.
 */
package com.renrivio.haku_x.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast
import androidx.core.content.IntentCompat
import com.renrivio.haku_x.R

/**
 * Receives the result of an update's PackageInstaller session.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as a failure and falls to the else branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            PackageInstaller.STATUS_SUCCESS -> Log.i("hakuX-update", "installed")
            PackageInstaller.STATUS_FAILURE_ABORTED -> Log.i("hakuX-update", "install cancelled")
            else -> {
                // Without a status message, the numeric status code is shown instead.
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                Log.w("hakuX-update", "install failed: $msg")
                Toast.makeText(context, context.getString(R.string.update_install_failed, msg), Toast.LENGTH_LONG).show()
            }
        }
    }
}
