package com.renrivio.haku_x.advanced

import org.json.JSONObject

/**
 * Holds a preset name and float parameters keyed by name, which are written to JSON and read back
 * from it.
 */
data class ShaderSelection(val preset: String = "", val parameters: Map<String, Float> = emptyMap()) {
    fun json(): JSONObject = JSONObject().put("preset", preset).put("parameters", JSONObject(parameters))
    companion object {
        fun parse(json: JSONObject): ShaderSelection {
            val parameters = json.optJSONObject("parameters") ?: JSONObject()
            // At most the first 64 keys are kept, and optDouble gives NaN for values that are not
            // numbers, so those values are dropped; a value of 1e40 becomes Infinity as a Float
            // and is dropped too.
            return ShaderSelection(json.optString("preset"), parameters.keys().asSequence().take(64).mapNotNull { key ->
                parameters.optDouble(key).toFloat().takeIf { it.isFinite() }?.let { key to it }
            }.toMap())
        }
    }
}
