package com.renrivio.haku_x.data

/**
 * Who plays as one player: [mode] "auto" (the next free controller), "device" (the controller
 * whose unit key is [key], last seen as [name]) or "off".
 */
data class PlayerSlot(val mode: String = "auto", val key: String = "", val name: String = "")
