package com.renrivio.haku_x.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bindings per input plus stick deadzones and the trigger threshold,
 * stored as JSON via [toJson] and [PadProfile.Companion.fromJson].
 */
data class PadProfile(
  val bind: Map<XInput, List<Binding>>,
  val deadzoneL: Float = 0f,
  val deadzoneR: Float = 0f,
  /** trigger → digital threshold */
  val threshold: Float = 0.5f,
) {
  @Throws(JSONException::class)
  fun toJson(): JSONObject = JSONObject().apply {
    put("deadzoneL", deadzoneL.toDouble())
    put("deadzoneR", deadzoneR.toDouble())
    put("threshold", threshold.toDouble())
    put("bind", JSONObject().apply {
      // Each input stores its bindings in order as encoded strings, which fromJson decodes back.
      for ((x, bindings) in bind) put(x.name, JSONArray(bindings.map { it.encode() }))
    })
  }

  /** Exchanges the bindings of A↔B and X↔Y; an unbound side stays unbound. */
  fun swapFaceButtons(): PadProfile {
    val m = bind.toMutableMap()
    fun swap(a: XInput, b: XInput) {
      val ba = m[a]
      val bb = m[b]
      // Taking both values before writing lets a missing binding move across as a removal instead
      // of a null.
      if (bb != null) m[a] = bb else m.remove(a)
      if (ba != null) m[b] = ba else m.remove(b)
    }
    swap(XInput.A, XInput.B)
    swap(XInput.X, XInput.Y)
    return copy(bind = m)
  }

  companion object {
    /**
     * Lenient: names that are not an [XInput] are ignored, a missing array
     * leaves the input unbound, and entries that fail to decode are skipped.
     */
    fun fromJson(o: JSONObject): PadProfile {
      val b = o.optJSONObject("bind") ?: JSONObject()
      val m = mutableMapOf<XInput, List<Binding>>()
      for (x in XInput.entries) {
        val arr = b.optJSONArray(x.name) ?: continue
        val out = mutableListOf<Binding>()
        // Only the undecodable entry is dropped; the other entries keep their order.
        for (i in 0 until arr.length()) out += Binding.decode(arr.optString(i)) ?: continue
        // A present but empty array still records the input as explicitly bound to nothing.
        m[x] = out
      }
      return PadProfile(
        bind = m,
        deadzoneL = o.optDouble("deadzoneL", 0.0).toFloat(),
        deadzoneR = o.optDouble("deadzoneR", 0.0).toFloat(),
        threshold = o.optDouble("threshold", 0.5).toFloat(),
      )
    }
  }
}
