/*
 * Orders driver metadata by name regardless of case; compareValues puts null names before all
 * others.
 */
package com.renrivio.haku_x

import java.util.Comparator

class DriverNameComparator : Comparator<GpuDriverHelper.DriverMetadata> {
    override fun compare(a: GpuDriverHelper.DriverMetadata, b: GpuDriverHelper.DriverMetadata): Int {
        return compareValues(a.name?.lowercase(), b.name?.lowercase())
    }
}
