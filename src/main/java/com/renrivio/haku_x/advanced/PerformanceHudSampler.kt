/*
 * Builds one HudHost snapshot of this process and the device. Process CPU share comes from a
 * tracker fed wall-clock time, process CPU time and core count; resident memory comes from
 * /proc/self/status, system memory from ActivityManager, battery readings from the sticky battery
 * broadcast, current from BatteryManager, and thermal status from PowerManager. Each source is
 * wrapped so that a failure becomes null or "N/A" instead of an exception. Derived values such as
 * GiB, percent and watts are computed in the final constructor call.
 */
package com.renrivio.haku_x.advanced

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import java.io.File
import kotlin.math.abs

/** Samples host-process performance without permissions or vendor-specific root access. */
class PerformanceHudSampler(private val context: Context) {
    /**
     * Kept as a field so the tracker persists across sample() calls instead of being rebuilt each
     * time.
     */
    private val cpu = HudCpuTracker()

    fun sample(): HudHost {
        val unavailable = "N/A"
        val cpuPercent = cpu.sample(
            SystemClock.elapsedRealtime(),
            Process.getElapsedCpuTime(),
            Runtime.getRuntime().availableProcessors(),
        )
        val appMiB = runCatching {
            // The VmRSS line has the form "VmRSS:   204800 kB", so the number between the colon
            // and the next space is kB, and dividing by 1024 gives MiB (200 here). A missing line
            // or an unparsable number yields null.
            File("/proc/self/status").useLines { lines ->
                lines.firstOrNull { it.startsWith("VmRSS:") }
                    ?.substringAfter(':')
                    ?.trim()
                    ?.substringBefore(' ')
                    ?.toFloatOrNull()
                    ?.div(1024f)
            }
        }.getOrNull()
        val memory = runCatching {
            ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
        }.getOrNull()
        // Registering a null receiver only returns the current sticky battery intent and
        // subscribes nothing.
        val battery = runCatching { context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }.getOrNull()
        val rawLevel = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val voltageMilli = battery?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1
        // Int.MIN_VALUE is the sentinel because temperatures can be negative, which would make -1
        // ambiguous.
        val temperatureTenths = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            ?: Int.MIN_VALUE
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Reported in microamperes; the check against Int.MIN_VALUE below rejects an unsupported
        // reading.
        val currentMicroAmp = runCatching {
            (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        }.getOrNull()
        val thermal = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val names = listOf("Normal", "Light", "Moderate", "Severe", "Critical", "Emergency", "Shutdown")
                // The status constant is used as an index into names, so values 0 to 6 map to a
                // label and anything else falls back to "N/A".
                names.getOrNull((context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus)
                    ?: unavailable
            } else unavailable
        }.getOrDefault(unavailable)

        return HudHost(
            cpu = cpuPercent,
            rssMiB = appMiB,
            usedGiB = memory?.takeIf { it.totalMem > 0 }?.let { (it.totalMem - it.availMem).coerceAtLeast(0) / 1_073_741_824f },
            totalGiB = memory?.takeIf { it.totalMem > 0 }?.let { it.totalMem / 1_073_741_824f },
            battery = if (rawLevel >= 0 && scale > 0) (rawLevel * 100 / scale).coerceIn(0, 100) else null,
            watts = if (currentMicroAmp != null && currentMicroAmp != Int.MIN_VALUE && voltageMilli > 0) {
                // abs makes the wattage positive for either current direction; 500000 µA × 4000 mV
                // / 1e9 = 2.0 W.
                abs(currentMicroAmp.toDouble()).toFloat() * voltageMilli / 1_000_000_000f
            } else null,
            temperature = if (temperatureTenths != Int.MIN_VALUE) temperatureTenths / 10f else null,
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            thermal = thermal,
        )
    }
}
