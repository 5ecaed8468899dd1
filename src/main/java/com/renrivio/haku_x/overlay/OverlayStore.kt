/*
 * Keeps the overlay layout in a JSON file in the app's files directory. Positions are stored as
 * fractions of screen width and height, and radii as fractions of height, so a saved layout scales
 * to another screen size. Loading starts from the defaults and overrides only the controls and
 * fields found in the file, clamping each value. Any failure to read or parse returns fresh
 * defaults.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import java.io.File
import org.json.JSONObject

object OverlayStore {
    private const val FILE = "overlay_layout.json"

    /**
     * Radius bounds scale with screen height; with h = 1000 a radius must lie between 25 and 350.
     */
    internal fun minRadius(h: Float) = h * 0.025f
    internal fun maxRadius(h: Float) = h * 0.35f

    fun load(context: Context, w: Float, h: Float): OverlayLayout {
        val layout = defaults(w, h)
        val file = File(context.filesDir, FILE)
        if (!file.isFile) return layout
        return try {
            val root = JSONObject(file.readText())
            // A file without a "controls" object keeps every default spec.
            val items = root.optJSONObject("controls") ?: return layout
            ControlId.entries.forEach { id ->
                val json = items.optJSONObject(id.name) ?: return@forEach
                layout[id].apply {
                    // A missing field keeps the default, expressed as a fraction. For example, w =
                    // 2000 and x = 0.5 gives cx = 1000.
                    cx = (json.optDouble("x", (cx / w).toDouble()).toFloat() * w).coerceIn(0f, w)
                    cy = (json.optDouble("y", (cy / h).toDouble()).toFloat() * h).coerceIn(0f, h)
                    radius = (json.optDouble("r", (radius / h).toDouble()).toFloat() * h)
                        .coerceIn(minRadius(h), maxRadius(h))
                    // MENU is always loaded as visible, whatever the file says.
                    visible = id == ControlId.MENU || json.optBoolean("v", true)
                    // A missing opacity falls back to 0.5 rather than the spec's current value,
                    // then is clamped to 0.1 to 1.
                    opacity = json.optDouble("o", 0.5).toFloat().coerceIn(0.1f, 1f)
                }
            }
            layout
        } catch (e: Exception) {
            // Any layout we can't read goes back to the current defaults.
            defaults(w, h)
        }
    }

    fun save(context: Context, layout: OverlayLayout, w: Float, h: Float) {
        val items = JSONObject()
        layout.controls.forEach { (id, spec) ->
            items.put(
                id.name,
                JSONObject()
                    .put("x", (spec.cx / w).toDouble())
                    .put("y", (spec.cy / h).toDouble())
                    .put("r", (spec.radius / h).toDouble())
                    .put("v", spec.visible)
                    .put("o", spec.opacity.toDouble()),
            )
        }
        // Each entry is stored as x and y as fractions of w and h, r as a fraction of h, v for
        // visibility and o for opacity.
        val root = JSONObject().put("version", 2).put("controls", items)
        val file = File(context.filesDir, FILE)
        // Writing to a temporary file and then renaming it means an interrupted write leaves the
        // previous file in place.
        val temp = File(context.filesDir, "$FILE.tmp")
        temp.writeText(root.toString())
        temp.renameTo(file)
    }

    internal fun defaults(w: Float, h: Float): OverlayLayout {
        val controls = LinkedHashMap<ControlId, ControlSpec>()

        fun put(id: ControlId, x: Float, y: Float, r: Float) {
            controls[id] = ControlSpec(id, x, y, r)
        }

        val face = h * 0.072f
        val gapX = face * 2.15f
        val gapY = face * 2.30f
        // Right-side controls are offset from w by multiples of h, so they keep their distance
        // from the right edge on wider screens.
        val abxCx = w - h * 0.270f
        val abxCy = h * 0.470f
        // Face buttons form two staggered columns. With h = 1000, face = 72 and gaps of 154.8 and
        // 165.6, Y sits 124.2 above the center and A sits 124.2 below it.
        put(ControlId.Y, abxCx - gapX / 2f, abxCy - gapY * 0.75f, face)
        put(ControlId.X, abxCx - gapX / 2f, abxCy + gapY * 0.25f, face)
        put(ControlId.B, abxCx + gapX / 2f, abxCy - gapY * 0.25f, face)
        put(ControlId.A, abxCx + gapX / 2f, abxCy + gapY * 0.75f, face)
        put(ControlId.WHITE, abxCx - gapX * 0.05f, abxCy - gapY * 1.55f, h * 0.050f)
        put(ControlId.BLACK, abxCx + gapX * 0.95f, abxCy - gapY * 1.15f, h * 0.050f)

        put(ControlId.LEFT_STICK, h * 0.270f, h * 0.430f, h * 0.135f)
        put(ControlId.DPAD, h * 0.580f, h * 0.780f, h * 0.125f)
        put(ControlId.RIGHT_STICK, w - h * 0.580f, h * 0.780f, h * 0.125f)
        put(ControlId.LEFT_STICK_CLICK, h * 0.100f, h * 0.720f, h * 0.045f)
        put(ControlId.RIGHT_STICK_CLICK, w - h * 0.330f, h * 0.920f, h * 0.045f)

        put(ControlId.MENU, w / 2f, h * 0.860f, h * 0.060f)
        put(ControlId.BACK, w / 2f - h * 0.200f, h * 0.900f, h * 0.050f)
        put(ControlId.START, w / 2f + h * 0.200f, h * 0.900f, h * 0.050f)

        put(ControlId.LEFT_TRIGGER, h * 0.120f, h * 0.120f, h * 0.075f)
        put(ControlId.RIGHT_TRIGGER, w - h * 0.120f, h * 0.120f, h * 0.075f)
        return OverlayLayout(controls)
    }
}
