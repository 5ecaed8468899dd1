package com.renrivio.haku_x.overlay

/** Where one control sits (centre and radius in pixels), whether it shows, and how opaque it is. */
class ControlSpec(val id: ControlId, var cx: Float, var cy: Float, var radius: Float) {
    /**
     * A new spec starts shown at half opacity.
     */
    var visible: Boolean = true
    var opacity: Float = 0.5f
}
