/*
 * Turns a raw shader status string into one HUD line prefixed "FX:". Matching is case-insensitive
 * and follows branch order, so "Off" is tested before the "Active: " prefix.
 */
package com.renrivio.haku_x.advanced

object HudRenderStatus {
    fun line(status: String, stackBlocked: Boolean): String {
        val value = status.trim()
        return when {
            value.equals("Off", ignoreCase = true) -> "FX: Native presentation"
            value.contains("Using normal presentation", ignoreCase = true) -> "FX: Native · shader fallback"
            value.startsWith("Pending", ignoreCase = true) -> "FX: Pending · resume to apply"
            value.startsWith("Active: ", ignoreCase = true) -> {
                // Keeps only the last path segment after the first colon, collapses control
                // characters and whitespace to single spaces, and caps the result at 120
                // characters; e.g. "Active: /a/b/x.slangp" gives "x.slangp".
                val safeName = value.substringAfter(":")
                    .trim()
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                    .replace(Regex("[\\p{Cntrl}\\s]+"), " ")
                    .trim()
                    .take(120)
                when {
                    safeName.isEmpty() -> "FX: Shader status unknown"
                    stackBlocked -> "FX: Stack blocked · $safeName"
                    else -> {
                        // A name like "stack--crt--scan--v1.slangp" splits into four parts and
                        // shows as "FX: crt → scan"; other names show whole, and blocked stacks
                        // already returned the full name above.
                        val parts = safeName.removeSuffix(".slangp").split("--")
                        if (parts.size == 4 && parts[0] == "stack") {
                            "FX: ${parts[1]} → ${parts[2]}"
                        } else {
                            "FX: $safeName"
                        }
                    }
                }
            }
            else -> "FX: Shader status unknown"
        }
    }
}
