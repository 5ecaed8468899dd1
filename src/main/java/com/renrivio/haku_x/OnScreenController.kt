package com.renrivio.haku_x

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.renrivio.haku_x.data.PadOut
import com.renrivio.haku_x.data.XInput
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.ControlSpec
import com.renrivio.haku_x.overlay.OverlayLayout
import com.renrivio.haku_x.overlay.OverlayStore
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The touch controls over the game. It draws the controls of the saved layout and turns touches
 * into [pad], player 1's pad state, handed on through [onPadChanged]; the MENU control calls
 * [onMenu]. In editing mode a touch selects a control and drags it, and the editor bar resizes,
 * fades or hides the selection (every control when none is selected). Nothing is stored before
 * [saveLayout].
 */
class OnScreenController(context: Context) : View(context) {
    /**
     * The same PadOut is cleared and refilled on every touch event and passed to onPadChanged each
     * time, so a listener holding it sees later states too.
     */
    val pad = PadOut()
    var onPadChanged: ((PadOut) -> Unit)? = null
    var onMenu: (() -> Unit)? = null
    /** Asked before a redraw in a game, with the time it was first wanted (OverlayPacer.mayDraw). */
    var mayDraw: (Long) -> Boolean = { true }
    var onSelectionChanged: (() -> Unit)? = null
    var onLayoutChanged: (() -> Unit)? = null

    private var editing = false
    // The layout exists once the view knows its size; base is the default layout at that size,
    // the 100% of each control's size.
    private var layout: OverlayLayout? = null
    private var base: OverlayLayout? = null
    private var selected: ControlId? = null
    private var dragging: ControlId? = null
    private var lastX = 0f
    private var lastY = 0f
    /**
     * The control a finger went down on, with that finger's latest position.
     */
    private class Touch(val id: ControlId, var x: Float, var y: Float)
    /**
     * Keyed by pointer id, which stays fixed for a finger while its index in the event can change.
     */
    private val touches = HashMap<Int, Touch>()
    /**
     * Zero means no redraw is waiting.
     */
    private var drawWantedSince = 0L
    /**
     * One shared instance, so removeCallbacks can drop a pending retry.
     */
    private val redraw = Runnable { requestDraw() }
    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2 * density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }

    /**
     * Held touches are dropped on a mode switch, so no finger carries a pressed control from one
     * mode into the other.
     */
    fun setEditing(editing: Boolean) {
        this.editing = editing
        selected = null
        dragging = null
        touches.clear()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero size would give an empty layout and later divide by zero when scaling.
        if (w == 0 || h == 0) return
        base = OverlayStore.defaults(w.toFloat(), h.toFloat())
        val old = layout
        // A new size (a rotation) scales the current layout, so unsaved edits stay.
        if (old == null || oldw == 0 || oldh == 0) layout = OverlayStore.load(context, w.toFloat(), h.toFloat())
        else old.controls.values.forEach {
            // Rotating from 2400×1080 to 1080×2400 moves cx 1200 to 540, and radius 100 becomes
            // about 222. Radius follows height only, as its bounds do.
            it.cx *= w.toFloat() / oldw
            it.cy *= h.toFloat() / oldh
            it.radius *= h.toFloat() / oldh
        }
        changed()
    }

    /** Back to the stored layout, dropping unsaved edits. */
    fun reloadLayout() {
        if (width == 0 || height == 0) return
        layout = OverlayStore.load(context, width.toFloat(), height.toFloat())
        changed()
    }

    /** The default layout, stored only by [saveLayout]. */
    fun resetLayout() {
        if (width == 0 || height == 0) return
        layout = OverlayStore.defaults(width.toFloat(), height.toFloat())
        changed()
    }

    fun saveLayout() {
        val current = layout ?: return
        OverlayStore.save(context, current, width.toFloat(), height.toFloat())
    }

    fun selectedControl(): ControlId? = selected

    /**
     * A radius of 150 against a default of 100 reads 150; it reads 100 while there is no default
     * yet.
     */
    fun scalePercent(): Int? = shared { control -> base?.let { (control.radius / it[control.id].radius * 100).roundToInt() } ?: 100 }

    /**
     * Opacity 0.35 reads 35.
     */
    fun opacityPercent(): Int? = shared { (it.opacity * 100).roundToInt() }

    /**
     * True when nothing is selected or no layout exists yet.
     */
    fun isSelectedVisible(): Boolean = selected?.let { layout?.get(it)?.visible } ?: true

    fun resize(factor: Float) {
        val current = layout ?: return
        val h = height.toFloat()
        // Clamped to height-based bounds, so repeated resizing stops at the minimum or maximum.
        for (control in targets(current)) control.radius = (control.radius * factor).coerceIn(OverlayStore.minRadius(h), OverlayStore.maxRadius(h))
        changed()
    }

    fun changeOpacity(delta: Float) {
        val current = layout ?: return
        // The floor of 0.1 keeps a visible control from fading out entirely; hiding goes through
        // the visible flag.
        for (control in targets(current)) control.opacity = (control.opacity + delta).coerceIn(0.1f, 1f)
        changed()
    }

    /** MENU stays visible, so the menu and the editor can always be reached. */
    fun toggleSelectedVisible() {
        val id = selected ?: return
        val current = layout ?: return
        if (id == ControlId.MENU) return
        current[id].visible = !current[id].visible
        changed()
    }

    private fun targets(current: OverlayLayout): List<ControlSpec> = selected?.let { listOf(current[it]) } ?: current.controls.values.toList()

    // The selection's value, or the one every control shares; null when they differ.
    private fun shared(of: (ControlSpec) -> Int): Int? = layout?.let { current -> targets(current).map(of).distinct().singleOrNull() }

    private fun changed() {
        invalidate()
        onLayoutChanged?.invoke()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Before the view has a size there is no layout, and touches are not consumed.
        val current = layout ?: return false
        if (editing) edit(e, current) else play(e, current)
        // Consuming every event keeps the moves and lifts of the same gesture coming here.
        return true
    }

    private fun edit(e: MotionEvent, current: OverlayLayout) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Hidden controls can be picked too, to show them again; empty space picks none.
                val hit = hit(current, e.x, e.y, hidden = true)
                // Empty space gives null, so the following moves drag nothing.
                dragging = hit
                lastX = e.x
                lastY = e.y
                if (hit != selected) {
                    selected = hit
                    onSelectionChanged?.invoke()
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> dragging?.let { id ->
                val control = current[id]
                // Moved by the finger's delta rather than to the finger, so grabbing off-centre
                // does not jump. The centre stays inside the view.
                control.cx = (control.cx + e.x - lastX).coerceIn(0f, width.toFloat())
                control.cy = (control.cy + e.y - lastY).coerceIn(0f, height.toFloat())
                lastX = e.x
                lastY = e.y
                invalidate()
            }
            // The selection outlives the lift; only the drag ends.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = null
        }
    }

    // Each finger holds the control it went down on until it lifts; sticks and the d-pad follow it.
    private fun play(e: MotionEvent, current: OverlayLayout) {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                // A finger landing outside every visible control is never tracked, so sliding onto
                // a control afterwards presses nothing.
                hit(current, e.getX(i), e.getY(i), hidden = false)?.let { touches[e.getPointerId(i)] = Touch(it, e.getX(i), e.getY(i)) }
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) {
                touches[e.getPointerId(i)]?.apply { x = e.getX(i); y = e.getY(i) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                if (touches.remove(e.getPointerId(e.actionIndex))?.id == ControlId.MENU) onMenu?.invoke()
            MotionEvent.ACTION_CANCEL -> touches.clear()
        }
        // The pad is rebuilt from scratch each event, so a lifted finger's control drops out; this
        // snapshot detects a real change.
        val before = listOf(pad.buttons, pad.packedAnalog(), pad.lx, pad.ly, pad.rx, pad.ry)
        pad.buttons = 0
        pad.analog.fill(0)
        pad.lx = 0; pad.ly = 0; pad.rx = 0; pad.ry = 0
        for (touch in touches.values) {
            val control = current[touch.id]
            // The finger's offset from the centre, 1 at the rim; up is positive for the pad.
            var dx = (touch.x - control.cx) / control.radius
            var dy = (touch.y - control.cy) / control.radius
            val distance = hypot(dx, dy)
            // A finger outside the rim counts as full deflection: dx 2, dy 0 becomes 1, 0, which
            // is 32767.
            if (distance > 1f) { dx /= distance; dy /= distance }
            when (touch.id) {
                ControlId.LEFT_STICK -> { pad.lx = axis(dx); pad.ly = axis(-dy) }
                ControlId.RIGHT_STICK -> { pad.rx = axis(dx); pad.ry = axis(-dy) }
                // Eight ways: a direction is pressed within 67.5° of it, so diagonals press two.
                ControlId.DPAD -> if (distance > 0.25f) {
                    // Dividing by the clamped distance gives a unit vector. 0.38 is about cos
                    // 67.5°, so at 45° (0.71, 0.71) two directions press, and 10° above right
                    // presses only right.
                    val ux = dx / minOf(distance, 1f)
                    val uy = dy / minOf(distance, 1f)
                    if (uy < -0.38f) press(XInput.DPAD_UP)
                    if (uy > 0.38f) press(XInput.DPAD_DOWN)
                    if (ux < -0.38f) press(XInput.DPAD_LEFT)
                    if (ux > 0.38f) press(XInput.DPAD_RIGHT)
                }
                ControlId.MENU -> Unit
                else -> press(BUTTONS.getValue(touch.id))
            }
        }
        // The listener runs only when some pad value changed.
        if (before != listOf(pad.buttons, pad.packedAnalog(), pad.lx, pad.ly, pad.rx, pad.ry)) onPadChanged?.invoke(pad)
        // Redrawn on every event, because knobs and highlights follow the fingers.
        requestDraw()
    }

    private fun press(x: XInput) {
        val bit = PadOut.DIGITAL[x]
        // Digital inputs set a bit. Every other input pressed here must be in PadOut.ANALOG, where
        // it reads full at 255.
        if (bit != null) pad.buttons = pad.buttons or bit else pad.analog[PadOut.ANALOG.indexOf(x)] = 255
    }

    /**
     * Maps -1..1 to -32767..32767. For example, 0.5 gives 16384.
     */
    private fun axis(v: Float) = (v * 32767).roundToInt()

    // The control whose circle holds the point, the nearest relative to its size where they overlap.
    private fun hit(current: OverlayLayout, x: Float, y: Float, hidden: Boolean): ControlId? =
        current.controls.values
            .filter { (hidden || it.visible) && hypot(x - it.cx, y - it.cy) <= it.radius }
            .minByOrNull { hypot(x - it.cx, y - it.cy) / it.radius }?.id

    // In a game a redraw waits while the pacer says the GPU is busy, counting from the first
    // redraw wanted; the editor draws at once.
    private fun requestDraw() {
        // Only one retry waits at a time.
        removeCallbacks(redraw)
        if (editing) return invalidate()
        // Kept across retries, so the pacer sees how long the redraw has waited.
        if (drawWantedSince == 0L) drawWantedSince = SystemClock.uptimeMillis()
        if (!mayDraw(drawWantedSince)) {
            // Retried after 50 ms until the pacer allows it.
            postDelayed(redraw, 50)
            return
        }
        drawWantedSince = 0L
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // No retry runs once the view has left the window.
        removeCallbacks(redraw)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val current = layout ?: return
        // If two fingers hold the same control, the last one decides how it is drawn.
        val held = touches.values.associateBy { it.id }
        for (control in current.controls.values) {
            // Hidden controls show faintly while editing, so they can be picked and shown again.
            if (!control.visible && !editing) continue
            val alpha = if (control.visible) control.opacity else 0.15f
            val touch = held[control.id]
            val r = control.radius
            fill.color = Color.WHITE
            // A held control is drawn brighter.
            fill.alpha = ((if (touch != null) 0.6f else 0.25f) * alpha * 255).roundToInt()
            canvas.drawCircle(control.cx, control.cy, r, fill)
            ring.color = COLORS[control.id] ?: Color.WHITE
            ring.alpha = (alpha * 255).roundToInt()
            canvas.drawCircle(control.cx, control.cy, r, ring)
            when (control.id) {
                ControlId.LEFT_STICK, ControlId.RIGHT_STICK -> {
                    // The knob follows the finger up to the rim.
                    var kx = control.cx
                    var ky = control.cy
                    if (touch != null) {
                        // Inside the rim the knob sits under the finger; outside, it stays on the
                        // rim. The floor of r also avoids dividing by zero.
                        val distance = hypot(touch.x - control.cx, touch.y - control.cy).coerceAtLeast(r)
                        kx += (touch.x - control.cx) * r / distance
                        ky += (touch.y - control.cy) * r / distance
                    }
                    fill.alpha = (0.7f * alpha * 255).roundToInt()
                    canvas.drawCircle(kx, ky, r * 0.45f, fill)
                }
                ControlId.DPAD -> {
                    fill.alpha = (0.7f * alpha * 255).roundToInt()
                    canvas.drawRect(control.cx - r * 0.8f, control.cy - r * 0.25f, control.cx + r * 0.8f, control.cy + r * 0.25f, fill)
                    canvas.drawRect(control.cx - r * 0.25f, control.cy - r * 0.8f, control.cx + r * 0.25f, control.cy + r * 0.8f, fill)
                }
                else -> {
                    // Every control besides the sticks and the d-pad needs a glyph, or getValue
                    // throws.
                    val glyph = GLYPHS.getValue(control.id)
                    text.color = COLORS[control.id] ?: Color.WHITE
                    text.alpha = (alpha * 255).roundToInt()
                    // Long labels such as Back and Start get a smaller size to fit the circle.
                    text.textSize = r * if (glyph.length > 2) 0.45f else 0.8f
                    // Ascent is negative, so this shift centres the text vertically on cy.
                    canvas.drawText(glyph, control.cx, control.cy - (text.ascent() + text.descent()) / 2, text)
                }
            }
            if (editing && control.id == selected) {
                ring.color = SELECTED
                canvas.drawCircle(control.cx, control.cy, r + 4 * density, ring)
            }
        }
        if (editing && selected == null) {
            text.color = Color.WHITE
            // scaledDensity follows the user's font size setting.
            text.textSize = 14 * resources.displayMetrics.scaledDensity
            canvas.drawText(resources.getString(R.string.overlay_editor_hint), width / 2f, height - 24 * density, text)
        }
    }

    private companion object {
        const val SELECTED = 0xFF8BC34A.toInt()
        val BUTTONS = mapOf(
            ControlId.A to XInput.A,
            ControlId.B to XInput.B,
            ControlId.X to XInput.X,
            ControlId.Y to XInput.Y,
            ControlId.WHITE to XInput.WHITE,
            ControlId.BLACK to XInput.BLACK,
            ControlId.LEFT_STICK_CLICK to XInput.LTHUMB,
            ControlId.RIGHT_STICK_CLICK to XInput.RTHUMB,
            ControlId.BACK to XInput.BACK,
            ControlId.START to XInput.START,
            ControlId.LEFT_TRIGGER to XInput.LT,
            ControlId.RIGHT_TRIGGER to XInput.RT,
        )
        val GLYPHS = mapOf(
            ControlId.A to "A",
            ControlId.B to "B",
            ControlId.X to "X",
            ControlId.Y to "Y",
            ControlId.WHITE to "W",
            ControlId.BLACK to "K",
            ControlId.LEFT_STICK_CLICK to "LS",
            ControlId.RIGHT_STICK_CLICK to "RS",
            ControlId.MENU to "≡",
            ControlId.BACK to "Back",
            ControlId.START to "Start",
            ControlId.LEFT_TRIGGER to "LT",
            ControlId.RIGHT_TRIGGER to "RT",
        )
        val COLORS = mapOf(
            ControlId.A to 0xFF66BB6A.toInt(),
            ControlId.B to 0xFFEF5350.toInt(),
            ControlId.X to 0xFF42A5F5.toInt(),
            ControlId.Y to 0xFFFFCA28.toInt(),
            ControlId.BLACK to 0xFF9E9E9E.toInt(),
        )
    }
}
