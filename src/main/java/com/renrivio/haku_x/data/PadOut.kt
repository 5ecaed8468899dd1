package com.renrivio.haku_x.data

import kotlin.ranges.coerceIn

/**
 * Pad state sent to the core: digital button bits in [DIGITAL] order,
 * analog pressures in [ANALOG] order and the thumb stick axes.
 */
class PadOut {
  var buttons = 0
  val analog = IntArray(8) // A B X Y BLACK WHITE LT RT; pressure 0-255
  /** The eight analog pressures packed LSB-first into one word, in [ANALOG]
   *  order. */
  fun packedAnalog(): Long {
    var a = 0L
    // Pressures outside 0-255 are clamped so one value cannot spill into its neighbour's byte; A
    // lands in bits 0-7 and RT in bits 56-63.
    for (i in 0 until 8) a = a or ((analog[i].coerceIn(0, 255).toLong()) shl (8 * i))
    return a
  }
  // Thumb stick axes; 0 is centered.
  var lx = 0
  var ly = 0
  var rx = 0
  var ry = 0
  /**
   * Analog buttons count as pressed at any pressure above 0, and sticks at any offset from centre;
   * there is no threshold here.
   */
  fun active(input: XInput): Boolean = when (input) {
    XInput.A -> analog[0] > 0
    XInput.B -> analog[1] > 0
    XInput.X -> analog[2] > 0
    XInput.Y -> analog[3] > 0
    XInput.BLACK -> analog[4] > 0
    XInput.WHITE -> analog[5] > 0
    XInput.LT -> analog[6] > 0
    XInput.RT -> analog[7] > 0
    XInput.LS_X -> lx != 0
    XInput.LS_Y -> ly != 0
    XInput.RS_X -> rx != 0
    XInput.RS_Y -> ry != 0
    else -> (buttons and (DIGITAL[input] ?: 0)) != 0
  }

  companion object {
    /** One bit per digital button; inputs not listed have no bit. */
    val DIGITAL = mapOf(
      XInput.DPAD_UP to 1,
      XInput.DPAD_DOWN to 2,
      XInput.DPAD_LEFT to 4,
      XInput.DPAD_RIGHT to 8,
      XInput.START to 16,
      XInput.BACK to 32,
      XInput.LTHUMB to 64,
      XInput.RTHUMB to 128,
    )

    /** Order of the pressures in [analog]. */
    val ANALOG = listOf(
      XInput.A,
      XInput.B,
      XInput.X,
      XInput.Y,
      XInput.BLACK,
      XInput.WHITE,
      XInput.LT,
      XInput.RT
    )
  }
}
