/*
 * Derives session permissions from the online flag: online play disables guest mods and memory
 * tools, while offline play forces network mode "off". JSON with a missing or non-boolean
 * onlinePlay defaults to online.
 */
package com.renrivio.haku_x.advanced

import org.json.JSONObject

data class OnlinePlayPolicy(val onlinePlay: Boolean) {
    val allowGuestMods get() = !onlinePlay
    val allowStateLoad get() = true
    val allowMemoryTools get() = !onlinePlay
    fun networkMode(configured: String) = if (onlinePlay) configured else "off"
    fun propagateFrom(parent: Boolean?) = OnlinePlayPolicy(parent ?: onlinePlay)

    companion object {
        fun fromJson(json: JSONObject) = OnlinePlayPolicy(json.opt("onlinePlay") as? Boolean ?: true)
    }
}
