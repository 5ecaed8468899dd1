/*
 * Decides whether a launch that asked for offline play must be forced online because a native
 * network override may be present. resolve reads two getprop properties and the NC_NET environment
 * variable. pin then returns the request unchanged unless an override is detected.
 */
package com.renrivio.haku_x.advanced

import java.util.concurrent.TimeUnit

object OnlineLaunchGuard {
    fun hasNetworkOverride(environment: String?, properties: List<String?>): Boolean =
        !environment.isNullOrBlank() || properties.any { property ->
            property == null || property.split(';').any { capability ->
                capability.substringBefore('=').trim() == "NC_NET"
            }
        }

    fun pin(
        requested: OnlinePlayPolicy,
        environment: String?,
        properties: List<String?>,
    ): OnlinePlayPolicy = if (requested.onlinePlay || !hasNetworkOverride(environment, properties)) {
        requested
    } else {
        OnlinePlayPolicy(true)
    }

    fun resolve(requested: OnlinePlayPolicy): OnlinePlayPolicy {
        if (requested.onlinePlay) return requested
        val properties = listOf("debug.hakux.env", "debug.hakux.env2").map { name ->
            runCatching {
                val process = ProcessBuilder("/system/bin/getprop", name).start()
                try {
                    // A timeout or nonzero exit throws inside runCatching, which yields null for
                    // that property.
                    if (!process.waitFor(2, TimeUnit.SECONDS) || process.exitValue() != 0) {
                        error("Cannot verify native network overrides")
                    }
                    process.inputStream.bufferedReader().use { it.readText().trim() }
                } finally {
                    process.destroy()
                }
            }.getOrNull()
        }
        return pin(requested, System.getenv("NC_NET"), properties)
    }
}
