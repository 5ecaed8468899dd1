/*
 * Checks that a PadProfile with key and axis bindings and a deadzone survives a JSON round trip
 * through its text form, and that Binding.decode returns null for each malformed code instead of a
 * partial binding.
 */
package com.renrivio.haku_x.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingTest {
    @Test
    fun bindingsSurviveTheStoredProfile() {
        val profile = PadProfile(
            mapOf(
                XInput.A to listOf(Binding.Key(96), Binding.Axis(17, 1)),
                XInput.LS_Y to listOf(Binding.Axis(1, -1)),
            ),
            deadzoneL = 0.25f,
        )
        // Going through toString and a fresh JSONObject proves the stored text alone is enough to
        // rebuild an equal profile.
        assertEquals(profile, PadProfile.fromJson(JSONObject(profile.toJson().toString())))
        // What doesn't decode is skipped by the profile, not misread.
        listOf("", "k:", "k:x", "a:1", "a:1:2:3", "q:1").forEach { assertNull(it, Binding.decode(it)) }
    }
}
