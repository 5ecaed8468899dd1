package com.renrivio.haku_x

import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import com.renrivio.haku_x.data.SaveStateStore

// A non-cancellable spinner dialog shown while a savestate loads.
class LoadingDialog(activity: Activity, state: String) {
	/**
	 * Names the slot when the path maps to one; otherwise falls back to the generic loading text.
	 */
	private val line = SaveStateStore.slotOf(state)?.let { activity.getString(R.string.state_loading, it) }
		?: activity.getString(R.string.state_loading_any)

	private val busy = BusyView(activity, line)

	private val dialog = AlertDialog.Builder(activity)
		.setView(busy.view)
		.setCancelable(false)
		.create()
		.apply {
			// Not focusable, so key and controller events keep going to the activity behind the
			// dialog.
			window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
			// No enter or exit animation.
			window?.setWindowAnimations(0)
		}

	fun show() = dialog.show()

	fun dismiss() = dialog.dismiss()

	// A null line puts the default one back.
	fun say(line: String?) {
		// Falls back to the line chosen when the dialog was built.
		busy.text.text = line ?: this.line
	}
}
