/*
 * Checks fractionOf: a zero or negative total gives null, and otherwise done over total. 1 of 4
 * gives 0.25, and 7 of 4 gives 1, not 1.75.
 */
package com.renrivio.haku_x.ui.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProgressTest {
    @Test
    fun anUnknownTotalGivesNoFraction() {
        assertNull(fractionOf(5, 0))
        assertNull(3L.fractionOf(-1L))
        assertEquals(0.25f, fractionOf(1, 4)!!, 0f)
        assertEquals(1f, 7L.fractionOf(4L)!!, 0f)
    }
}
