package com.renrivio.haku_x.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.R
import kotlin.math.roundToInt

/** Editing toolbar for the on-screen overlay: resize, hide/show and fade the selected control (or all of them),
 *  reset the layout, cancel or save the edit.
 *
 *  ━━ LAYOUT (wrapping chip rows) ━━━━━━━━━━━━━━━━━━━━━━━━━
 *  One inner [Rows] node arranges its chip groups into adaptive rows: measure packs the groups left→right,
 *  wrapping to a new row when a group won't fit, and sizes the bar to its widest row; layout centers each row and
 *  stacks the rows top to bottom. The bar's row order is ALWAYS group order — width changes never reorder anything.
 *
 *  ━━ FOLD (drop out of the way) ━━━━━━━━━━━━━━━━━━━━━━━━━━
 *  The fold chip collapses the bar to a tab centered at the top edge; tapping the tab unfolds it. */
@SuppressLint("SetTextI18n")
internal class OverlayEditorBar(
    context: Context,
    private val controller: OnScreenController,
    private val onFinished: () -> Unit,
) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    private fun dp(value: Int) = (value * density).roundToInt()

    /** Adaptive row container: measure wraps chips, layout centers rows and stacks them, and a faint hairline
     *  separates chips sitting on the same row (never across a wrap, so rows stay distinct). */
    private inner class Rows(context: Context) : ViewGroup(context) {
        private val gap = dp(13)
        private val rule = Paint().apply { color = Color.argb(60, 255, 255, 255) }
        private var rows = IntArray(0)
        private var rowWidths = IntArray(0)
        private var rowHeights = IntArray(0)

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val padding = paddingLeft + paddingRight
            // UNSPECIFIED width means the parent sets no limit, so rows are packed against
            // Int.MAX_VALUE and everything stays on one row.
            val hasRoom = View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED
            val room = (View.MeasureSpec.getSize(widthMeasureSpec) - padding).coerceAtLeast(0)
            // At-most width makes TextViews wrap instead of measuring as one impossibly-long line; when the parent
            // offers unbounded width we measure unconstrained (and never wrap).
            val childSpec = if (hasRoom) {
                View.MeasureSpec.makeMeasureSpec(room, View.MeasureSpec.AT_MOST)
            } else {
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            }
            // Height is always measured unconstrained; row height comes from the tallest child,
            // and the bar's height from the sum of those.
            val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val widths = IntArray(childCount) { index ->
                getChildAt(index).measure(childSpec, unspecified)
                getChildAt(index).measuredWidth
            }
            // rows[i] is the row index of child i and never decreases, so the last entry plus one
            // is the row count; with no children rowCount is 0.
            rows = wrapRows(widths, gap, if (hasRoom) room else Int.MAX_VALUE)
            val rowCount = (rows.lastOrNull() ?: -1) + 1
            rowWidths = IntArray(rowCount)
            rowHeights = IntArray(rowCount)
            for (i in widths.indices) {
                val r = rows[i]
                // Same sum as wrapRows: a gap goes only between chips. Widths 100 and 80 with gap
                // 13 give a row width of 193.
                rowWidths[r] += if (rowWidths[r] > 0) gap + widths[i] else widths[i]
                rowHeights[r] = maxOf(rowHeights[r], getChildAt(i).measuredHeight)
            }
            setMeasuredDimension(
                resolveSize((rowWidths.maxOrNull() ?: 0) + padding, widthMeasureSpec),
                resolveSize(rowHeights.sum() + paddingTop + paddingBottom, heightMeasureSpec),
            )
        }

        // Relies on rows/rowWidths/rowHeights from the last measure pass matching the current
        // child count.
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val viewWidth = width - paddingLeft - paddingRight
            var y = paddingTop
            var x = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                val row = rows[i]
                // A new row begins at the first child or wherever the row index changes; y then
                // moves down by the previous row's full height.
                if (i == 0 || row != rows[i - 1]) {
                    if (i > 0) y += rowHeights[row - 1]
                    // Centers the row: a 193 px row in 400 px of content space starts 103 px in
                    // from the left padding.
                    x = paddingLeft + (viewWidth - rowWidths[row]) / 2
                }
                // Each chip is vertically centered within its own row's height, not the bar's.
                val childTop = y + (rowHeights[row] - child.measuredHeight) / 2
                child.layout(x, childTop, x + child.measuredWidth, childTop + child.measuredHeight)
                x += child.measuredWidth + gap
            }
        }

        // The hairlines are drawn after the children so they sit on top of them.
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            for (i in 1 until childCount) {
                // Only neighbours on the same row get a divider; the first chip after a wrap gets
                // none.
                if (rows[i] != rows[i - 1]) continue
                // A 1 dp line centered in the gap after the previous chip, 28 dp tall around the
                // chip's vertical middle.
                val x = getChildAt(i - 1).right + (gap - dp(1)) / 2f
                val middleY = (getChildAt(i).top + getChildAt(i).bottom) / 2f
                canvas.drawRect(x, middleY - dp(14), x + dp(1), middleY + dp(14), rule)
            }
        }
    }

    private val bar = Rows(context)
    private val tab = TextView(context)         // folded-state handle (centered at the top edge)

    private val title = label(bold = true)
    private val size = label()

    /**
     * Runs on every selection or layout change; it reads the controller again each time instead of
     * caching values.
     */
    private fun refresh() {
        val selected = controller.selectedControl()
        title.text = selected?.title ?: resources.getString(R.string.overlay_editor_pick)
        // With no selection, size and opacity show the value shared by all controls, or "mixed" when they differ.
        val sizePercent = controller.scalePercent()
        // A null scale with a selection falls back to showing 100%.
        size.text = if (selected != null) {
            "${sizePercent ?: 100}%"
        } else if (sizePercent != null) {
            resources.getString(R.string.overlay_editor_size_all, sizePercent)
        } else {
            resources.getString(R.string.overlay_editor_size_mixed)
        }
        // MENU can never be hidden (the store also forces it visible on load), so the toggle is
        // greyed out for it as well as when nothing is selected.
        hideShow.isEnabled = selected != null && selected != ControlId.MENU
        hideShow.alpha = if (hideShow.isEnabled) 1f else 0.35f
        hideShow.setText(
            if (controller.isSelectedVisible()) R.string.overlay_editor_hide else R.string.overlay_editor_show,
        )
        val opacityPercent = controller.opacityPercent()
        opacity.text = when {
            // With a selection, a null opacity shows as 0.
            selected != null -> resources.getString(R.string.overlay_editor_opacity, opacityPercent ?: 0)
            opacityPercent != null -> resources.getString(R.string.overlay_editor_opacity_all, opacityPercent)
            else -> resources.getString(R.string.overlay_editor_opacity_mixed)
        }
    }

    private fun label(bold: Boolean = false) = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        maxLines = 2
    }
    /**
     * 1/1.1 undoes one "larger" step, so a shrink followed by a grow returns to the same size.
     */
    private val smaller = action(R.string.overlay_editor_smaller) { controller.resize(1f / 1.1f) }
    private val larger = action(R.string.overlay_editor_larger) { controller.resize(1.1f) }
    /**
     * The initial text is only a placeholder; refresh sets Hide or Show from the selection's
     * visibility.
     */
    private val hideShow = action(R.string.overlay_editor_hide) { controller.toggleSelectedVisible() }
    /**
     * Declared before init runs, because refresh in init reads opacity and hideShow; initialiser
     * order matters here.
     */
    private val opacity = label()

    init {
        val pad = dp(6)
        // The left padding is double the others.
        bar.setPadding(pad * 2, pad, pad, pad)
        bar.background = GradientDrawable().apply {
            cornerRadius = dp(22).toFloat()
            setColor(Color.argb(225, 24, 24, 24))
            setStroke(dp(1), Color.argb(70, 255, 255, 255))
        }
        bar.elevation = dp(6).toFloat()

        val sizeRow = group()
        // Fixed widths on the title and value labels keep the group width stable while the text
        // changes, so rows don't rewrap as values update.
        sizeRow.addView(title, LinearLayout.LayoutParams(dp(104), LinearLayout.LayoutParams.WRAP_CONTENT))
        sizeRow.addView(smaller)
        sizeRow.addView(size, LinearLayout.LayoutParams(dp(76), LinearLayout.LayoutParams.WRAP_CONTENT))
        sizeRow.addView(larger)
        sizeRow.addView(hideShow)
        bar.addView(sizeRow)

        val opacityRow = group()
        opacityRow.addView(action(R.string.overlay_editor_smaller) { controller.changeOpacity(-0.10f) })
        opacityRow.addView(opacity, LinearLayout.LayoutParams(dp(112), LinearLayout.LayoutParams.WRAP_CONTENT))
        opacityRow.addView(action(R.string.overlay_editor_larger) { controller.changeOpacity(0.10f) })
        bar.addView(opacityRow)

        val finishRow = group()
        finishRow.addView(action(R.string.overlay_editor_reset) { controller.resetLayout() })
        finishRow.addView(action(R.string.overlay_editor_cancel) {
            // Cancel throws away unsaved edits by reloading the stored layout before closing.
            controller.reloadLayout()
            onFinished()
        })
        finishRow.addView(action(R.string.overlay_editor_done, accent = true) {
            controller.saveLayout()
            onFinished()
        })
        bar.addView(finishRow)

        // The fold chip is a direct child of the bar and not in a group, so it wraps as its own
        // item.
        bar.addView(action(R.string.overlay_editor_fold) { setFolded(true) }.also {
            it.contentDescription = context.getString(R.string.overlay_editor_fold_desc)
        })

        addView(bar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(12); leftMargin = dp(8); rightMargin = dp(8)
        })

        // Folded handle: rounded bottom corners only.
        tab.setText(R.string.overlay_editor_tools)
        tab.setTextColor(Color.WHITE)
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        tab.typeface = Typeface.DEFAULT_BOLD
        tab.setPadding(dp(18), dp(4), dp(18), dp(8))
        tab.background = GradientDrawable().apply {
            val r = dp(14).toFloat()
            // The radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left,
            // so only the bottom two corners are rounded.
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
            setColor(Color.argb(200, 24, 24, 24))
            setStroke(dp(1), Color.argb(70, 255, 255, 255))
        }
        tab.isClickable = true
        tab.setOnClickListener { setFolded(false) }
        tab.visibility = View.GONE
        addView(tab, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // These replace any earlier callbacks on the controller; only one listener is kept at a
        // time.
        controller.onSelectionChanged = { refresh() }
        controller.onLayoutChanged = { refresh() }
        // Fills the labels at once instead of waiting for the first change callback.
        refresh()
    }

    private fun action(
        @StringRes text: Int,
        accent: Boolean = false,
        onClick: () -> Unit,
    ): TextView {
        return TextView(context).apply {
        setText(text)
        setTextColor(if (accent) ACCENT else Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        minWidth = dp(40)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        // A null content drawable with a white mask makes the ripple show only inside the 16 dp
        // rounded shape; nothing else is drawn behind the chip.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.argb(70, 255, 255, 255)),
            null,
            GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE)
            },
        )
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }
    }

    /**
     * The bar and the tab are always in opposite visibility states.
     */
    private fun setFolded(folded: Boolean) {
        bar.visibility = if (folded) View.GONE else View.VISIBLE
        tab.visibility = if (folded) View.VISIBLE else View.GONE
    }

    private fun group(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }


    companion object { const val ACCENT = 0xFF8BC34A.toInt() }
}

/** The first item always starts row 0; every later item joins the current row only when the gap + its width still
 *  fits the room, otherwise it starts the next row. */
internal fun wrapRows(widths: IntArray, gap: Int, room: Int): IntArray {
    val rows = IntArray(widths.size)
    var rowIndex = 0
    var rowWidth = 0
    widths.forEachIndexed { i, width ->
        if (rowWidth > 0 && rowWidth + gap + width > room) {
            rowIndex++
            rowWidth = 0
        }
        rowWidth += if (rowWidth > 0) gap + width else width
        rows[i] = rowIndex
    }
    return rows
}
