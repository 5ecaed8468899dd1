package com.renrivio.haku_x.data

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Turns one controller's key and motion events into the [PadOut] the core takes, through the
 * controller's [PadProfile]. Keys press fully, an axis binding reads its half of the axis (its
 * whole range for a stick input), digital inputs press at the profile's threshold, and each stick
 * is cut by its deadzone and scaled to the signed 16-bit range, up and right positive.
 */
class PadMapper(profile: PadProfile) {
    var profile = profile
        set(value) {
            field = value
            update()
        }
    val out = PadOut()
    private val held = HashSet<Int>()
    private val axes = HashMap<Int, Float>()

    /** Takes a key event; true when the profile binds the key, so the event belongs to the pad. */
    fun key(e: KeyEvent): Boolean {
        if (profile.bind.values.none { b -> b.any { it is Binding.Key && it.code == e.keyCode } }) return false
        when (e.action) {
            KeyEvent.ACTION_DOWN -> held += e.keyCode
            KeyEvent.ACTION_UP -> held -= e.keyCode
        }
        update()
        return true
    }

    /** Takes a motion event; true when the profile reads any axis, so the event belongs to the pad. */
    fun motion(e: MotionEvent): Boolean {
        val bound = profile.bind.values.flatten().filterIsInstance<Binding.Axis>().map { it.axis }.toSet()
        if (bound.isEmpty()) return false
        for (axis in bound) axes[axis] = e.getAxisValue(axis)
        update()
        return true
    }

    /** Lets go of everything, e.g. when the window loses focus. */
    fun clear() {
        held.clear()
        axes.clear()
        update()
    }

    // The strongest binding wins: a key counts 1, an axis its value in the binding's direction.
    private fun value(x: XInput, stick: Boolean): Float {
        var best = 0f
        for (b in profile.bind[x].orEmpty()) {
            val v = when (b) {
                is Binding.Key -> if (b.code in held) 1f else 0f
                is Binding.Axis -> (axes[b.axis] ?: 0f) * b.dir
            }.coerceIn(if (stick) -1f else 0f, 1f)
            if (abs(v) > abs(best)) best = v
        }
        return best
    }

    private fun update() {
        out.buttons = 0
        for ((x, bit) in PadOut.DIGITAL) {
            val v = value(x, false)
            if (v > 0f && v >= profile.threshold) out.buttons = out.buttons or bit
        }
        PadOut.ANALOG.forEachIndexed { i, x -> out.analog[i] = (value(x, false) * 255).roundToInt() }
        stick(XInput.LS_X, XInput.LS_Y, profile.deadzoneL) { x, y -> out.lx = x; out.ly = y }
        stick(XInput.RS_X, XInput.RS_Y, profile.deadzoneR) { x, y -> out.rx = x; out.ry = y }
    }

    // Radial deadzone: inside it the stick is centred, beyond it the rest of the travel spans the
    // whole range again, so a small deadzone doesn't cost the edge.
    private fun stick(ix: XInput, iy: XInput, deadzone: Float, set: (Int, Int) -> Unit) {
        val x = value(ix, true)
        val y = value(iy, true)
        val m = hypot(x, y)
        if (m <= deadzone || m == 0f) return set(0, 0)
        val k = ((m - deadzone) / (1f - deadzone)).coerceAtMost(1f) / m
        set(scale(x * k), scale(y * k))
    }

    private fun scale(v: Float) = (v * 32767).roundToInt().coerceIn(-32768, 32767)
}

/**
 * The session's controllers: each event goes to the mapper of its device, if the [config] gives
 * that device a player. [key] and [motion] answer the player whose [pad] the event changed, or -1
 * when the event is no pad's (the caller then handles it as usual).
 */
class PadInput(private val config: Controllers.Config) {
    private var players = emptyMap<Int, Int>()
    private val mappers = HashMap<Int, PadMapper>()

    /** Bit per player with a pad, for the core; player 1 always. */
    var mask = 1
        private set

    /** Reassigns players after a controller came or went. */
    fun devices(list: List<InputDevice> = Controllers.connected()) {
        players = config.assign(list)
        mask = config.padMask(list)
        mappers.keys.retainAll(players.keys)
        for (d in list) if (d.id in players && d.id !in mappers) mappers[d.id] = PadMapper(config.profileFor(d))
    }

    fun key(e: KeyEvent): Int = route(e.deviceId) { it.key(e) }

    fun motion(e: MotionEvent): Int = route(e.deviceId) { it.motion(e) }

    fun pad(player: Int): PadOut? =
        players.entries.firstOrNull { it.value == player }?.let { mappers[it.key]?.out }

    /** Releases every pad's inputs, e.g. when the game loses focus. */
    fun clear() = mappers.values.forEach { it.clear() }

    private fun route(device: Int, feed: (PadMapper) -> Boolean): Int {
        val m = mappers[device] ?: return -1
        return if (feed(m)) players.getValue(device) else -1
    }
}
