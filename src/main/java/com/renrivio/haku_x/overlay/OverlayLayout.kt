package com.renrivio.haku_x.overlay

/** What the overlay draws and what the editor edits: one spec per control, keyed by id. */
class OverlayLayout(val controls: Map<ControlId, ControlSpec>) {
    /**
     * Throws if the id is missing; defaults fill every id that has a spec in defaults.
     */
    operator fun get(id: ControlId): ControlSpec = controls.getValue(id)
}
