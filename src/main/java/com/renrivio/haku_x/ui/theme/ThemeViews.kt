/*
 * Themes Android views with the app's palette by building rounded outline drawables and colour
 * state lists. palette picks the dark or light variant of the stored theme. dialog themes the
 * window background, walks the decor view tree, and also themes list rows added to the dialog
 * later.
 */
package com.renrivio.haku_x.ui.theme

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

object ThemeViews {
    fun palette(context: Context) = ThemeStore.read(context).palette(AppTheme.isDark(context))

    /**
     * Corner radius is 8dp, and the stroke width is given in dp and converted to pixels, never
     * less than 1px. For example, width 3 at density 2.75 gives 8.25, truncated to 8px.
     */
    fun drawable(context: Context, fill: Int, stroke: Int, width: Int = 1) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = 8 * context.resources.displayMetrics.density
        setStroke((width * context.resources.displayMetrics.density).toInt().coerceAtLeast(1), stroke)
    }

    /**
     * Only the focused state draws a raised fill with a 3dp accent outline, so the view shows no
     * frame unless it has focus.
     */
    fun focusBackground(context: Context, p: ThemePalette) = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), drawable(context, p.color("raised"), p.color("accent"), 3))
        addState(intArrayOf(), drawable(context, Color.TRANSPARENT, Color.TRANSPARENT))
    }

    fun button(b: Button, p: ThemePalette) {
        // The tint list is cleared so that it does not recolour the state list background set
        // next.
        b.backgroundTintList = null
        // A StateListDrawable uses the first added state that matches, so disabled wins over
        // focused and pressed, and the empty set is the fallback.
        b.background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), drawable(b.context, p.color("raised"), p.color("outline")))
            addState(intArrayOf(android.R.attr.state_focused), drawable(b.context, p.color("accent"), p.color("text"), 3))
            addState(intArrayOf(android.R.attr.state_pressed), drawable(b.context, p.color("accent"), p.color("text"), 3))
            addState(intArrayOf(), drawable(b.context, p.color("raised"), p.color("outline")))
        }
        // Text colours follow the same state order as the background, so text uses the on-accent
        // colour whenever the fill is accent.
        b.setTextColor(ColorStateList(arrayOf(
            intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_pressed), intArrayOf()
        ), intArrayOf(p.color("muted"), p.on("accent"), p.on("accent"), p.color("text"))))
    }

    fun toggle(v: Switch, p: ThemePalette) {
        v.background = focusBackground(v.context, p)
        // The checked state is listed first, and the empty set covers every other case.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        v.thumbTintList = ColorStateList(states, intArrayOf(p.color("accent"), p.color("muted")))
        v.trackTintList = ColorStateList(states, intArrayOf(p.color("outline"), p.color("raised")))
        v.setTextColor(p.color("text"))
    }

    fun dialog(d: AlertDialog, context: Context) {
        val p = palette(context)
        d.window?.setBackgroundDrawable(drawable(context, p.color("surface"), p.color("outline")))
        d.window?.decorView?.let { visit(p, it) }
        // Rows added to the list after this call are themed as they attach.
        d.listView?.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) { child?.let { visit(p, it) } }
            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
    }

    private fun visit(p: ThemePalette, v: View) {
        // Views tagged as already themed keep their own styling, children included.
        if (v.tag == "hakux-themed-content") return
        // Switch comes before CompoundButton, and Button before TextView, because each is a
        // subclass of the later type and would otherwise be caught by the wider branch.
        when (v) {
            is Switch -> toggle(v, p)
            is android.widget.CompoundButton -> { v.background = focusBackground(v.context, p); v.buttonTintList = ColorStateList.valueOf(p.color("accent")); v.setTextColor(p.color("text")) }
            is Button -> button(v, p)
            is TextView -> {
                v.setTextColor(p.color("text"))
                if (v is EditText) v.backgroundTintList = ColorStateList.valueOf(p.color("accent"))
                if (v is CheckedTextView) { v.background = focusBackground(v.context, p); v.checkMarkTintList = ColorStateList.valueOf(p.color("accent")) }
            }
        }
        // SeekBar is not a TextView, so it falls through the when and is tinted here.
        if (v is SeekBar) { v.progressTintList = ColorStateList.valueOf(p.color("accent")); v.thumbTintList = ColorStateList.valueOf(p.color("accent")) }
        // Recursion is depth-first, and a tagged view's subtree is never entered.
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(p, v.getChildAt(i))
    }
}
