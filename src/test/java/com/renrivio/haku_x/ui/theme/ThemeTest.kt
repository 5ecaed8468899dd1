/*
 * Tests theme parsing, storage, the library of imported themes, and the import, export and
 * selection flows. Test themes are copies of the built-in Xbox theme, either renamed or with a
 * changed light accent. json edits one such copy, so each case differs from a valid theme by a
 * single change. ThemeStore, ThemeCatalog and AppTheme keep their state under the app's files
 * directory, and that state is read after each step to see what a call changed.
 */
package com.renrivio.haku_x.ui.theme

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
	private val context = RuntimeEnvironment.getApplication()
	private val xbox = BuiltInThemes.xbox
	private val dusk = xbox.copy(name = "Dusk")
	/**
	 * A changed accent gives a theme with an existing name a distinct identity, so the library can
	 * hold both.
	 */
	private fun tinted(name: String, accent: String) = xbox.copy(name = name, light = ThemePalette(xbox.light.colors + ("accent" to accent)))

	private fun json(edit: JSONObject.() -> Unit) = JSONObject(dusk.json()).apply(edit).toString()

	@Test
	fun parseNormalisesAValidTheme() {
		// The padded name, version 1.0 and the lower-case accent must all normalise back to dusk's
		// values.
		val text = json {
			put("name", "  Dusk  "); put("version", 1.0)
			getJSONObject("dark").put("accent", "#81c784")
		}
		assertEquals(dusk, ThemeSpec.parse(text))
		assertEquals(dusk, ThemeSpec.parse(dusk.json()))
	}

	@Test
	fun parseRejectsWhatBreaksTheFormatOrContrast() {
		// Each case must be refused with IllegalArgumentException, and the case name serves as the
		// failure message.
		val bad = mapOf<String, JSONObject.() -> Unit>(
			"extra key" to { put("author", "x") },
			"string version" to { put("version", "1") },
			"version 2" to { put("version", 2) },
			"blank name" to { put("name", "   ") },
			"65-character name" to { put("name", "x".repeat(65)) },
			"control character" to { put("name", "a\nb") },
			"missing colour" to { getJSONObject("light").remove("outline") },
			"short hex" to { getJSONObject("light").put("accent", "#FFF") },
			"text contrast" to { getJSONObject("light").put("text", "#EEEEEE") },
			"muted contrast" to { getJSONObject("dark").put("muted", "#333333") },
		)
		bad.forEach { (case, edit) ->
			assertThrows(case, IllegalArgumentException::class.java) { ThemeSpec.parse(json(edit)) }
		}
		// Padding of 32768 spaces is still valid JSON, but it pushes the text past the 32768-byte
		// read limit checked below.
		assertThrows(IllegalArgumentException::class.java) { ThemeSpec.parse(" ".repeat(32768) + dusk.json()) }
	}

	@Test
	fun storeKeepsTheSelectionAndFallsBackToXbox() {
		// With nothing stored, the built-in Xbox theme is read.
		assertEquals(xbox, ThemeStore.read(context))
		ThemeStore.save(context, dusk)
		assertEquals(dusk, ThemeStore.read(context))
		// A theme that fails validation is not saved, and the previous selection stays.
		assertThrows(IllegalArgumentException::class.java) { ThemeStore.save(context, dusk.copy(name = "")) }
		assertEquals(dusk, ThemeStore.read(context))
		// An unreadable file falls back to Xbox instead of throwing.
		File(context.filesDir, "ui-theme.json").writeText("{")
		assertEquals(xbox, ThemeStore.read(context))

		// The limit is inclusive: 32768 bytes pass and 32769 throw.
		assertEquals(32768, ByteArray(32768).inputStream().readBytesLimited().size)
		assertThrows(IllegalArgumentException::class.java) { ByteArray(32769).inputStream().readBytesLimited() }
	}

	@Test
	fun catalogStoresEachThemeOnceAndListsThemByName() {
		val dir = File(context.filesDir, "lib")
		val catalog = ThemeCatalog(dir)
		val dusk2 = tinted("Dusk", "#2E7D33")
		val alpha = tinted("alpha", "#2E7D34")
		// add reports whether the theme was newly stored; a repeat or a built-in theme gives
		// false.
		assertTrue(catalog.add(dusk))
		assertFalse(catalog.add(dusk))
		assertFalse(catalog.add(xbox))
		// A corrupt file under dusk2's id does not count as stored, so adding dusk2 still
		// succeeds.
		File(dir, "${ThemeCatalog.id(dusk2)}.json").writeText("{")
		assertTrue(catalog.add(dusk2))
		assertTrue(catalog.add(alpha))
		// read must skip unparsable files, files not ending in .json, and built-in themes.
		File(dir, "junk.json").writeText("not json")
		File(dir, "notes.txt").writeText(alpha.copy(name = "Zed").json())
		File(dir, "xbox.json").writeText(xbox.json())

		val byId = listOf(dusk, dusk2).sortedBy(ThemeCatalog::id)
		// alpha comes before both Dusk themes, though a code-point comparison would put "D" first;
		// the two Dusks are ordered by id.
		assertEquals(listOf(alpha) + byId, catalog.read())

		val choices = ThemeCatalog.choices(dusk, catalog.read())
		// Choices list the built-ins first, then the library in read order. The current selection
		// is already in the library, so it adds nothing.
		assertEquals(BuiltInThemes.all + alpha + byId, choices)
		assertEquals("Xbox", ThemeCatalog.label(xbox, choices))
		// Every imported theme is marked, and a repeated name is numbered by its place in the
		// choices.
		assertEquals("alpha (imported)", ThemeCatalog.label(alpha, choices))
		assertEquals("Dusk (imported 2)", ThemeCatalog.label(byId[1], choices))
	}

	@Test
	fun importAddsDistinctFilesAndSelectsALoneOne() = runBlocking {
		AppTheme.load(context)
		fun file(name: String, text: String) = Uri.fromFile(File(context.cacheDir, name).apply { writeText(text) })
		val good = file("dusk.json", dusk.json())
		val builtIn = file("xbox.json", xbox.json())
		val broken = (1..6).map { file("bad$it.json", "{}") }
		val busy = mutableStateOf(false)
		val message = mutableStateOf<String?>(null)

		// Of nine files, the second copy of dusk is dropped, Xbox is already built in, and all six
		// broken files fail.
		importThemes(busy, message, listOf(builtIn, good, good) + broken, context)
		val lines = message.value!!.lines()
		assertEquals("1 added, 1 already available, 6 failed. Choose a theme from the menu.", lines[0])
		// Numbered after the repeat is dropped, the first broken file is file 3.
		assertEquals("File 3: Expected version, name, light and dark", lines[1])
		// Five errors are listed and the rest are summed up, giving seven lines.
		assertEquals(listOf(7, "…and 1 more."), listOf(lines.size, lines.last()))
		assertEquals(listOf(dusk), AppTheme.imported.value)
		// With several files in one import, the selection stays Xbox.
		assertEquals(xbox, AppTheme.spec.value)

		// A lone file is selected and stored even when it is already available.
		importThemes(busy, message, listOf(good), context)
		assertEquals("0 added, 1 already available, 0 failed.", message.value)
		assertEquals(dusk, AppTheme.spec.value)
		assertEquals(dusk, ThemeStore.read(context))
		// busy is back to false once the import ends.
		assertFalse(busy.value)
	}

	@Test
	fun exportReplacesTheFileOrTellsWhyNot() = runBlocking {
		val file = File(context.cacheDir, "out.json").apply { writeText("an older, longer theme file") }
		val busy = mutableStateOf(false)
		val message = mutableStateOf<String?>(null)
		ThemeExportJob(busy, context, Uri.fromFile(file), "{}", message).exportTheme()
		// The older, longer content is fully replaced.
		assertEquals("{}", file.readText())
		assertEquals("Theme exported", message.value)

		// A path beneath a regular file can't be opened for writing, so the export ends with a
		// message instead.
		ThemeExportJob(busy, context, Uri.fromFile(File(file, "no/such.json")), "{}", message).exportTheme()
		assertTrue(message.value!!, message.value!!.startsWith("Export failed: "))
		assertFalse(busy.value)
	}

	@Test
	fun selectionIsStoredKeptInTheLibraryAndEndsThePreview() {
		ThemeStore.save(context, dusk)
		AppTheme.set(context, "dark")
		// load reads back the stored selection and mode, and the stored theme joins the library.
		AppTheme.load(context)
		assertEquals(listOf(dusk, "dark"), listOf(AppTheme.spec.value, AppTheme.mode.value))
		assertEquals(listOf(dusk), AppTheme.imported.value)
		assertTrue(AppTheme.isDark(context))

		val dawn = tinted("Dawn", "#2E7D35")
		AppTheme.preview(xbox)
		// Selecting ends the preview, stores the theme and adds it to the library, which is kept
		// in name order.
		AppTheme.select(context, dawn)
		assertEquals(dawn, AppTheme.spec.value)
		assertNull(AppTheme.preview.value)
		assertEquals(dawn, ThemeStore.read(context))
		assertEquals(listOf(dawn, dusk), AppTheme.imported.value)

		// "dark" and "light" ignore the system flag, while "system" follows it.
		assertEquals(listOf(true, false, true, false), listOf("dark" to false, "light" to true, "system" to true, "system" to false).map { AppTheme.isDark(it.first, it.second) })
	}
}
