/*
 * Finds connected physical game controllers, assigns them to four player slots, builds default
 * button and axis bindings for each pad, and stores the whole setup as JSON in the app's files
 * directory. Config holds the slots, the per-device profiles, the display names and the
 * fast-forward key. assign decides which device drives which player, and profileFor picks that
 * device's bindings. connected feeds the filtered system device list into assign and padMask. load
 * and save round-trip Config through toJson, and load returns a default Config when the file is
 * missing or any parse step throws.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Controllers {

    /**
     * Immutable settings snapshot; profile keys are the strings built by unitKey or modelKey, so a
     * profile can target one physical unit or every pad of a model.
     */
    data class Config(
        val slots: List<PlayerSlot> = List(4) { PlayerSlot() },
        val profiles: Map<String, PadProfile> = emptyMap(), // unit key, model key, else defaults
        val names: Map<String, String> = emptyMap(),
        val fastForwardKey: Int? = KeyEvent.KEYCODE_F9
    ) {
        // Map: device id -> player, honoring explicit unit-key assignments,
        // then auto-filling by connection order. Empty when no pad is connected.
        fun assign(devices: List<InputDevice>): Map<Int, Int> {
            // Two passes: pinned "device" slots claim their unit first, then "auto" slots take the
            // remaining devices in list order. Example: slots [device u:A, auto, auto, auto] with
            // devices [B, A] give A to player 0 and B to player 1. A pinned slot whose unit is
            // absent stays empty, and slots with any other mode are never filled.
            val out = mutableMapOf<Int, Int>()
            val free = devices.toMutableList()
            for ((p, s) in slots.withIndex()) {
                if (s.mode != "device") continue
                val d = free.firstOrNull { unitKey(it) == s.key } ?: continue
                out[d.id] = p
                // Removing the claimed device stops a second slot with the same key, or an auto
                // slot, from taking it again.
                free.remove(d)
            }
            for ((p, s) in slots.withIndex()) {
                if (s.mode != "auto" || p in out.values) continue
                // Once the devices run out, the remaining auto slots stay unassigned.
                val d = free.firstOrNull() ?: break
                out[d.id] = p
                free.remove(d)
            }
            return out
        }

        // Lookup order is exact unit, then model, then defaults generated from the device's
        // reported axes and keys.
        fun profileFor(d: InputDevice): PadProfile =
            profiles[unitKey(d)] ?: profiles[modelKey(d)] ?: defaults(d)

        // Whether this exact unit has a profile of its own.
        fun hasUnitProfile(d: InputDevice): Boolean = unitKey(d) in profiles

        // One bit per connected player this config would assign.
        fun padMask(devices: List<InputDevice>): Int {
            // Example: pads assigned to players 0 and 2 give 1 or 1 or 4 = 5; with no pads the
            // mask is still 1.
            var m = 1 // player 1 is always set
            for (p in assign(devices).values) m = m or (1 shl p)
            return m
        }

        // A disabled fast-forward key is written as JSON null rather than omitted, so
        // fastForwardKeyFromJson can tell "disabled" apart from "never set".
        fun toJson(): JSONObject = JSONObject()
            .put("fastForwardKey", fastForwardKey ?: JSONObject.NULL)
            .put("slots", JSONArray(slots.map {
                JSONObject().put("mode", it.mode).put("key", it.key).put("name", it.name)
            }))
            .put("profiles", JSONObject().also { p ->
                for ((k, v) in profiles) p.put(k, v.toJson())
            })
            .put("names", JSONObject().also { n ->
                for ((k, v) in names) n.put(k, v)
            })
    }

    /**
     * A device counts as a controller only if it is not virtual, its name has none of the listed
     * words, it reports gamepad or joystick sources, and it has both X and Y motion ranges.
     */
    fun isGameController(d: InputDevice?): Boolean {
        if (d == null || d.isVirtual) return false

        // Skip sensor and input-injection devices by name
        val name = d.name?.lowercase().orEmpty()

        val artifacts = listOf(
            "accelerometer",
            "gyroscope",
            "sensor",
            "gpio",
            "uinput"
        )
        if (artifacts.any { name.contains(it) }) return false

        // Masking and comparing with the whole constant requires every bit of the source constant,
        // not just a shared class bit.
        val isPad = d.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD
        val isStick = d.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
        if (!isPad && !isStick) return false

        return d.getMotionRange(MotionEvent.AXIS_X) != null &&
                d.getMotionRange(MotionEvent.AXIS_Y) != null
    }

    fun connected(): List<InputDevice> =
        InputDevice.getDeviceIds().asList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter { isGameController(it) }

    /**
     * Every unit sharing vendor, product and name maps to one key, e.g. vendor 1, product 255,
     * name "Pad" gives "m:0001:00ff:Pad".
     */
    fun modelKey(d: InputDevice): String =
        "m:%04x:%04x:%s".format(d.vendorId, d.productId, d.name ?: "")

    /**
     * The descriptor is Android's identifier for one physical device, kept across reconnects, so
     * pinned slots and unit profiles follow the same pad.
     */
    fun unitKey(d: InputDevice): String = "u:${d.descriptor}"

    private fun hasAxis(d: InputDevice?, axis: Int): Boolean =
        d?.getMotionRange(axis) != null

    /**
     * A null device or a missing axis counts as unsigned, because the minimum then defaults to 0.
     */
    private fun isSigned(d: InputDevice?, axis: Int): Boolean =
        (d?.getMotionRange(axis)?.min ?: 0f) < 0f

    /**
     * With a null device every capability check fails, so the result is RX/RY for the right stick,
     * key-only D-pad, SELECT plus BACK, and key-only triggers.
     */
    fun defaults(d: InputDevice?): PadProfile {
        // Right stick uses Z/RZ only when both are present and Z is signed
        // (-1..1); otherwise it uses RX/RY.
        val (rsx, rsy) = if (hasAxis(d, MotionEvent.AXIS_Z)
            && hasAxis(d, MotionEvent.AXIS_RZ)
            && isSigned(d, MotionEvent.AXIS_Z)
        ) MotionEvent.AXIS_Z to MotionEvent.AXIS_RZ
        else MotionEvent.AXIS_RX to MotionEvent.AXIS_RY

        // D-pad binds the hat axes plus the keys when a hat is present,
        // else only the keys.
        val hat = hasAxis(d, MotionEvent.AXIS_HAT_X)

        // Back is BUTTON_SELECT; KEYCODE_BACK is added when the pad doesn't report SELECT.
        val select = d?.hasKeys(KeyEvent.KEYCODE_BUTTON_SELECT)?.firstOrNull() == true
        val selectKeys =
            if (select) keyBindings(KeyEvent.KEYCODE_BUTTON_SELECT)
            else keyBindings(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BACK)

        // Both Y axes use direction -1 because Android reports stick up as negative values.
        return PadProfile(mapOf(
            XInput.A to keyBindings(KeyEvent.KEYCODE_BUTTON_A),
            XInput.B to keyBindings(KeyEvent.KEYCODE_BUTTON_B),
            XInput.X to keyBindings(KeyEvent.KEYCODE_BUTTON_X),
            XInput.Y to keyBindings(KeyEvent.KEYCODE_BUTTON_Y),
            XInput.BLACK to keyBindings(KeyEvent.KEYCODE_BUTTON_R1),
            XInput.WHITE to keyBindings(KeyEvent.KEYCODE_BUTTON_L1),
            XInput.START to keyBindings(KeyEvent.KEYCODE_BUTTON_START),
            XInput.BACK to selectKeys,
            XInput.LTHUMB to keyBindings(KeyEvent.KEYCODE_BUTTON_THUMBL),
            XInput.RTHUMB to keyBindings(KeyEvent.KEYCODE_BUTTON_THUMBR),
            XInput.DPAD_UP to dpadBindings(hat, MotionEvent.AXIS_HAT_Y, -1, KeyEvent.KEYCODE_DPAD_UP),
            XInput.DPAD_DOWN to dpadBindings(hat, MotionEvent.AXIS_HAT_Y, 1, KeyEvent.KEYCODE_DPAD_DOWN),
            XInput.DPAD_LEFT to dpadBindings(hat, MotionEvent.AXIS_HAT_X, -1, KeyEvent.KEYCODE_DPAD_LEFT),
            XInput.DPAD_RIGHT to dpadBindings(hat, MotionEvent.AXIS_HAT_X, 1, KeyEvent.KEYCODE_DPAD_RIGHT),
            XInput.LT to triggerBindings(
                d, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, KeyEvent.KEYCODE_BUTTON_L2
            ),
            XInput.RT to triggerBindings(
                d, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, KeyEvent.KEYCODE_BUTTON_R2
            ),
            XInput.LS_X to listOf(Binding.Axis(MotionEvent.AXIS_X, 1)),
            XInput.LS_Y to listOf(Binding.Axis(MotionEvent.AXIS_Y, -1)),
            XInput.RS_X to listOf(Binding.Axis(rsx, 1)),
            XInput.RS_Y to listOf(Binding.Axis(rsy, -1))
        ))
    }

    /**
     * Example: a pad with only AXIS_BRAKE yields [Axis(BRAKE, +1), Key(L2)]; a pad with neither
     * axis gets just the key.
     */
    private fun triggerBindings(d: InputDevice?, main: Int, alt: Int, key: Int): List<Binding> {
        val bindings = mutableListOf<Binding>()
        // Prefer the main trigger axis, fall back to the alternate one;
        // the button is always bound as well.
        if (hasAxis(d, main)) bindings.add(Binding.Axis(main, 1))
        else if (hasAxis(d, alt)) bindings.add(Binding.Axis(alt, 1))
        bindings.add(Binding.Key(key))
        return bindings
    }

    private fun keyBindings(vararg codes: Int): List<Binding> =
        codes.map { Binding.Key(it) }

    private fun dpadBindings(hat: Boolean, axis: Int, dir: Int, code: Int): List<Binding> =
        if (hat) listOf(Binding.Axis(axis, dir), Binding.Key(code)) else keyBindings(code)

    /**
     * A stored 0 or negative number becomes null (disabled); a non-numeric value falls back to F9.
     */
    internal fun fastForwardKeyFromJson(o: JSONObject): Int? = when {
        !o.has("fastForwardKey") -> KeyEvent.KEYCODE_F9 // absent -> default
        o.isNull("fastForwardKey") -> null // present null -> disabled
        else -> o.optInt("fastForwardKey", KeyEvent.KEYCODE_F9).takeIf { it > 0 }
    }

    fun load(context: Context): Config {
        val f = File(context.filesDir, "controllers.json")
        if (!f.exists()) return Config()
        return try {
            val o = JSONObject(f.readText())
            val slotsJson = o.optJSONArray("slots")
            // Always exactly four slots: extra array entries are ignored, and missing or
            // non-object entries become default slots.
            val slots = (0 until 4).map { i ->
                val s = slotsJson?.optJSONObject(i)
                if (s == null) PlayerSlot()
                else PlayerSlot(
                    s.optString("mode", "auto"),
                    s.optString("key"),
                    s.optString("name")
                )
            }
            val profilesJson = o.optJSONObject("profiles") ?: JSONObject()
            val profiles = profilesJson.keys().asSequence().associateWith {
                // getJSONObject throws when an entry is not an object; the catch below then
                // discards the whole file, not just that profile.
                PadProfile.fromJson(profilesJson.getJSONObject(it))
            }
            val namesJson = o.optJSONObject("names") ?: JSONObject()
            val names = namesJson.keys().asSequence().associateWith { namesJson.getString(it) }
            Config(slots, profiles, names, fastForwardKeyFromJson(o))
        } catch (e: Exception) {
            // Any parse failure yields full defaults, so one bad field resets slots, profiles,
            // names and the fast-forward key together.
            Config()
        }
    }

    /**
     * Writes the same shape that load reads back, via Config.toJson.
     */
    fun save(context: Context, c: Config) {
        val f = File(context.filesDir, "controllers.json")
        val tmp = File(context.filesDir, "controllers.json.tmp")
        // The complete JSON goes to a sibling temp file first, so the live file is only replaced
        // by the rename.
        tmp.writeText(c.toJson().toString())
        tmp.renameTo(f) // atomic; a kill mid-write can't truncate the live file
    }

    // Short human label for a binding.
    fun label(b: Binding): String = when (b) {
        is Binding.Key -> KeyEvent.keyCodeToString(b.code).removePrefix("KEYCODE_").replace("BUTTON_", "")
        is Binding.Axis -> MotionEvent.axisToString(b.axis).removePrefix("AXIS_") +
                (if (b.dir < 0) " −" else " +")
    }
}
