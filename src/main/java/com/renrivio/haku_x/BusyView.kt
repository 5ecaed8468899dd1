/*
 * Lays out a progress spinner beside a label in a padded horizontal row; the label stays exposed
 * so callers can change the message afterwards.
 */
package com.renrivio.haku_x

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class BusyView(context: Context, line: String) {
	val text = TextView(context).apply {
		text = line
		setPadding(dp(context, 20), 0, 0, 0)
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
	}

	val view = LinearLayout(context).apply {
		orientation = LinearLayout.HORIZONTAL
		gravity = Gravity.CENTER_VERTICAL
		val pad = dp(context, 20)
		setPadding(pad, pad, pad, pad)
		addView(ProgressBar(context))
		addView(text)
	}

	/**
	 * Truncates rather than rounds: 20 dp at density 2.625 gives 52.5, kept as 52 pixels.
	 */
	fun dp(context: Context, value: Int): Int =
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics).toInt()
}
