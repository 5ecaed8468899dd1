/*
 * Draws a translucent overlay whose layout depends on level, where 0 hides it and 1 to 4 add more
 * detail. The caller pushes data through update(), which stores the latest frame, host snapshot
 * and status text and then invalidates. onMeasure scales a fixed base size for each level by
 * screen density, and onDraw scales the canvas back so all drawing uses base-unit coordinates.
 * Level 4 also plots a frame-time graph from a history that is only filled while that level is
 * active.
 */
package com.renrivio.haku_x.advanced

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import java.util.Locale
import kotlin.math.max

/** Native, scale-aware overlay. It is intentionally non-clickable and cannot interfere with touch. */
class PerformanceHudView(context: Context) : View(context) {
    /**
     * Values are clamped, so 7 becomes 4 and -2 becomes 0. requestLayout is needed because the
     * measured size depends on the level.
     */
    var level: Int = 1
        set(value) {
            field = value.coerceIn(0, 4)
            visibility = if (field == 0) GONE else VISIBLE
            requestLayout(); invalidate()
        }

    /**
     * A single paint is shared by every draw call, so each helper sets color, size and style
     * before drawing.
     */
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
    private val graph = Path()
    private val history = HudHistory()
    private var frame: HudFrame? = null
    private var host: HudHost = HudHost()
    private var renderLine = "FX: Native presentation"

    init {
        // These settings let touches pass through and keep the overlay out of accessibility
        // navigation.
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun update(next: HudFrame?, system: HudHost, time: Long, running: Boolean, renderStatus: String) {
        frame = next
        host = system
        renderLine = renderStatus
        // History grows only at level 4 while running with positive fps, so the graph starts empty
        // when level 4 is first chosen.
        if (running && next != null && next.fps > 0f && level == 4) {
            history.add(time, next.lastMs)
        }
        invalidate()
    }

    /**
     * These pairs are both the preferred size and the coordinate space onDraw uses. Level 0 falls
     * to else, but the view is then GONE.
     */
    private fun dimensions(): Pair<Float, Float> = when (level) {
        1    -> 224f to 45f
        2    -> 454f to 62f
        3    -> 280f to 176f
        else -> 300f to 292f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val (baseWidth, baseHeight) = dimensions()
        val density = resources.displayMetrics.density
        val measuredWidth = resolveSize((baseWidth * density).toInt(), widthMeasureSpec)
        // Height follows the resolved width to keep the base aspect ratio. At level 1 with density
        // 2, the width is 448 and the height is 448 × 45 / 224 = 90.
        val measuredHeight = resolveSize((measuredWidth * baseHeight / baseWidth).toInt(), heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, color: Int = Color.WHITE, size: Float = 12f) {
        paint.color = color
        paint.textSize = size
        paint.style = Paint.Style.FILL
        canvas.drawText(value, x, y, paint)
    }

    /**
     * A null value shows as "--", and Locale.US keeps a dot as the decimal separator.
     */
    private fun number(value: Float?, digits: Int = 1): String =
        value?.let { String.format(Locale.US, "%.${digits}f", it) } ?: "--"

    private fun drawRow(canvas: Canvas, label: String, value: String, y: Float, color: Int) {
        text(canvas, label, 10f, y, color)
        text(canvas, value, 106f, y)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val (baseWidth, baseHeight) = dimensions()
        canvas.save()
        // Every coordinate below is in base units, and this scale maps them to the real pixel
        // size. restore() at the end undoes it.
        canvas.scale(width / baseWidth, height / baseHeight)

        paint.color = Color.argb(215, 10, 14, 18)
        canvas.drawRect(0f, 0f, baseWidth, baseHeight, paint)
        val good = Color.rgb(149, 221, 72)
        val cyan = Color.rgb(94, 185, 245)
        val violet = Color.rgb(195, 157, 238)
        val muted = Color.rgb(172, 183, 191)
        val amber = Color.rgb(245, 212, 94)
        val fps = number(frame?.fps, 0)
        val avg = number(frame?.averageMs)
        val last = number(frame?.lastMs)

        // Level 1 shows only FPS, level 2 is a two-line strip, and levels 3 and 4 use labelled
        // rows.
        when (level) {
            1 -> {
                text(canvas, fps, 9f, 22f, good, 21f)
                text(canvas, "FPS", 59f, 21f, muted, 11f)
            }
            2 -> {
                text(canvas, "$fps FPS", 8f, 19f, good, 15f)
                text(canvas, "$avg ms", 100f, 19f)
                text(canvas, "CPU APP ${number(host.cpu, 0)}%", 211f, 19f, cyan)
                text(canvas, "BAT ${host.battery ?: "--"}%", 363f, 19f, good)
                text(canvas, "RAM ${number(host.usedGiB)}/${number(host.totalGiB)} GiB   APP ${number(host.rssMiB, 0)} MiB   BAT ${number(host.watts)} W", 8f, 39f, violet, 11f)
            }
            else -> {
                drawRow(canvas, "GPU", "N/A", 20f, good)
                drawRow(canvas, "CPU APP", "${number(host.cpu)} %", 42f, cyan)
                drawRow(canvas, "SYS RAM", "${number(host.usedGiB)}/${number(host.totalGiB)} GiB", 64f, violet)
                drawRow(canvas, "APP RSS", "${number(host.rssMiB, 0)} MiB", 86f, violet)
                drawRow(canvas, "BATTERY", "${host.battery ?: "--"}%  ${number(host.watts)} W ${if (host.charging) "CHG" else ""}", 108f, good)
                text(canvas, fps, 10f, 145f, good, 29f); text(canvas, "FPS", 76f, 144f, muted)
                text(canvas, "$avg ms avg", 125f, 135f); text(canvas, "$last ms last", 125f, 151f, muted, 11f)
                if (level == 4) {
                    text(canvas, "BAT ${number(host.temperature)}°C · Thermal ${host.thermal}", 10f, 171f, muted, 11f)
                    text(canvas, "FRAME TIME · SAMPLED", 10f, 191f, amber, 10f)
                    val left = 10f; val right = 290f; val top = 201f; val bottom = 252f
                    val samples = history.snapshot(); val now = SystemClock.elapsedRealtime()
                    // The vertical scale is at least 50 ms, otherwise 110% of the largest sample,
                    // so an 80 ms peak gives 88 ms. The peak is taken over the whole snapshot,
                    // including samples older than the plotted window.
                    val maxMs = max(50f, (samples.maxOfOrNull { it.ms } ?: 0f) * 1.1f)
                    // Reference lines are drawn at the frame times of 60 and 30 fps.
                    listOf(16.7f, 33.3f).forEach { target ->
                        val y = bottom - target / maxMs * (bottom - top)
                        paint.color = Color.argb(80, 170, 185, 190); paint.strokeWidth = .6f
                        canvas.drawLine(left, y, right, y, paint); text(canvas, number(target), right - 28f, y - 2f, muted, 8f)
                    }
                    graph.reset(); var previous = -1L; var started = false
                    // Only the last 30 seconds are plotted; gaps over 1.5 s start a new segment.
                    samples.filter { it.time >= now - 30_000L }.forEach { sample ->
                        val x = left + (sample.time - (now - 30_000L)) / 30_000f * (right - left)
                        val y = bottom - sample.ms / maxMs * (bottom - top)
                        if (!started || sample.time - previous > 1500L) graph.moveTo(x, y) else graph.lineTo(x, y)
                        previous = sample.time; started = true
                    }
                    // The style is reset to FILL afterwards because the next background drawRect
                    // uses this same paint without setting a style.
                    paint.color = amber; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.1f; canvas.drawPath(graph, paint)
                    paint.style = Paint.Style.FILL
                    text(canvas, "30s window · ${number(maxMs, 0)} ms scale", 10f, 269f, muted, 10f)
                }
            }
        }
        // Baselines sit near each layout's bottom edge: 39 of 45, 56 of 62, 169 of 176 and 285 of
        // 292.
        val footerY = when (level) { 1 -> 39f; 2 -> 56f; 3 -> 169f; else -> 285f }
        paint.textSize = 9f
        // textSize is set first because ellipsize measures with this paint; the width leaves a
        // 9-unit margin on each side.
        val clipped = TextUtils.ellipsize(renderLine, paint, baseWidth - 18f, TextUtils.TruncateAt.END).toString()
        text(canvas, clipped, 9f, footerY, muted, 9f)
        canvas.restore()
    }
}
