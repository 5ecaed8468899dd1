package com.renrivio.haku_x.ui.setup

import android.content.Context
import android.net.Uri
import com.renrivio.haku_x.Screen
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MigrateScreenTest {
	private val app = RuntimeEnvironment.getApplication()

	// The previous version's raw hard disk: E: (FATX, 16 KiB clusters, so a 32-bit table) holds
	// UDATA/4D530004 with its TitleMeta.xbx and one save. Clusters 1 to 6, each a whole chain.
	private fun oldDisk(file: File) = RandomAccessFile(file, "rw").use { f ->
		val e = 0xABE80000L
		// The data area follows the 4 KiB header and the table, which has one 4-byte entry per 16
		// KiB cluster rounded up to 4 KiB: 0x1312D6000 / 0x4000 = 312501 entries, or 1250004
		// bytes, which rounds up to 0x132000.
		val data = e + 0x1000 + (0x1312D6000L / 0x4000 * 4 + 0xFFF) / 0x1000 * 0x1000
		fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
		fun put(pos: Long, b: ByteBuffer) { f.seek(pos); f.write(b.array()) }
		put(e, le(16).put("FATX".toByteArray()).putInt(8, 32).putInt(12, 1))
		// Table entries 1 to 6 are all -1 and entry 0 is skipped, so each of those clusters ends
		// its own chain.
		put(e + 0x1000 + 4, le(24).apply { repeat(6) { putInt(-1) } })
		// Clusters count from 1, so cluster n sits at data + (n - 1) × 16 KiB. Each 64-byte entry
		// holds the name length, 0x10 for a folder, the name, the first cluster at 44 and the size
		// at 48.
		fun dir(cluster: Long, vararg entries: List<Any>) = put(data + (cluster - 1) * 0x4000, le(64 * entries.size).apply {
			entries.forEachIndexed { i, (name, dir, first, size) ->
				put(i * 64, (name as String).length.toByte()).put(i * 64 + 1, (if (dir as Boolean) 0x10 else 0).toByte())
					.put(i * 64 + 2, name.toByteArray()).putInt(i * 64 + 44, first as Int).putInt(i * 64 + 48, size as Int)
			}
		})
		dir(1, listOf("UDATA", true, 2, 0))
		dir(2, listOf("4D530004", true, 3, 0))
		// The save folder is cluster 4 and the metadata file is cluster 5; the sizes 4 and 8 match
		// the texts written below.
		dir(3, listOf("TitleMeta.xbx", false, 5, 4), listOf("0123456789AB", true, 4, 0))
		dir(4, listOf("save.dat", false, 6, 8))
		put(data + 4 * 0x4000, le(4).put("meta".toByteArray()))
		put(data + 5 * 0x4000, le(8).put("progress".toByteArray()))
	}

	@Test
	fun migrationCarriesThePreviousVersionsDataOver() {
		val disk = File(app.filesDir, "xbox_hdd.img").also(::oldDisk)
		val games = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames")
		Storage.persistPermission(app, games)
		val driver = File(app.filesDir, "gpu_drivers/turnip").apply { mkdirs(); File(this, "meta.json").writeText("{}") }
		val prefs = app.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)
		prefs.edit().putString("mcpxPath", "/old/mcpx.bin").putString("flashPath", "/old/bios.bin").putString("hddPath", disk.path)
			.putString("gamesFolderUri", games.toString()).putString("gpu_driver", driver.path).commit()
		val udata = File(app.filesDir, "hdd/Partition1/UDATA/4D530004")
		// A save in the same title and folder already on this device, which must give way to the
		// disk's copy.
		File(udata, "0123456789AB/old.dat").apply { parentFile!!.mkdirs() }.writeText("old")
		var done = false
		val screen = Screen.host { HakuXTheme(false) { MigrateScreen { done = true } } }.untilText("1 save found")
		assertTrue(screen.has("BIOS files") && screen.has("1 save on this device will be replaced."))
		screen.click("Move data").untilText("Your data has been moved over.")
		assertTrue(screen.has("Your custom GPU driver was kept."))
		screen.click("Continue")
		assertTrue(done)
		assertEquals(listOf("progress", "meta"), listOf(File(udata, "0123456789AB/save.dat").readText(), File(udata, "TitleMeta.xbx").readText()))
		assertFalse(File(udata, "0123456789AB/old.dat").exists())
		// The single old folder uri becomes the new list of folders.
		assertEquals(games.toString(), prefs.getString("gamesFolders", null))
		assertTrue(AppPrefs(app).previousMigrated)
		// Once migrated, the previous version is no longer offered.
		assertNull(PreviousVersion(app).find()?.folder)
	}

	@Test
	fun anUnreadableOldDiskIsToldAndWhatCanBeIsBroughtOver() {
		// Not a FATX image.
		val disk = File(app.filesDir, "xbox_hdd.img").apply { writeText("damaged") }
		val games = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGames")
		Storage.persistPermission(app, games)
		app.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE).edit().putString("hddPath", disk.path)
			.putString("gamesFolderUri", games.toString()).commit()
		val screen = Screen.host { HakuXTheme(false) { MigrateScreen {} } }.untilText("The hard disk image of the previous version can't be read.")
		screen.click("Move data").untilText("Your data has been moved over.")
		assertTrue(AppPrefs(app).previousMigrated)
		assertEquals(listOf(games), AppPrefs(app).gamesFolders)
		// Nothing from the disk is written, yet the games folder still comes over.
		assertTrue(File(app.filesDir, "hdd/Partition1/UDATA").list().isNullOrEmpty())
	}
}
