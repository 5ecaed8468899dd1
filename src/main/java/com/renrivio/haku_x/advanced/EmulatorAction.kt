package com.renrivio.haku_x.advanced

/** What an emulator hotkey does; the name keys the binding in advanced.json. */
enum class EmulatorAction(val label: String) {
    /**
     * Renaming a constant loses any binding already stored under the old name.
     */
    FAST_FORWARD("Fast forward"),
    QUICK_SAVE("Quick save"),
    QUICK_LOAD("Quick load"),
    NEXT_SHADER("Next shader"),
}
