/*
 * Checks SaveStateStore's file layout under filesDir/states: slots are kept apart per game key and
 * per disc URI, saved lists the slots that have a state file, and slotOf reads a slot back from a
 * state path only.
 */
package com.renrivio.haku_x.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveStateStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun slotsAreFilesOfOneGameAndDisc() {
        val store = SaveStateStore(context, "path:Games/a.iso", "content://docs/tree/g/document/a.iso")
        store.prepare()
        store.state(3).writeText("state")
        store.thumb(3).writeText("jpeg")
        store.state(1).writeText("state")
        // Slots come back in ascending order, whatever order they were written in.
        assertEquals(listOf(1, 3), store.saved())
        // A path key's slashes don't make folders of their own.
        assertEquals(File(context.filesDir, "states"), store.state(1).parentFile!!.parentFile!!.parentFile)
        // Same game key but another disc: its slots are separate.
        assertTrue(SaveStateStore(context, "path:Games/a.iso", "content://docs/tree/g/document/b.iso").saved().isEmpty())
        assertEquals(3, SaveStateStore.slotOf(store.state(3).absolutePath))
        // A thumbnail path is not a state path.
        assertNull(SaveStateStore.slotOf(store.thumb(3).absolutePath))
        // delete takes the slot's thumbnail with it.
        store.delete(3)
        assertFalse(store.thumb(3).exists())
        assertEquals(listOf(1), store.saved())
    }
}
