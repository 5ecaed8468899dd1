package com.renrivio.haku_x

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The activity a test hosts a screen in, as LauncherActivity hosts HakuXApp. */
class HostActivity : ComponentActivity()

/**
 * A screen under test: hosted in an activity through the stand-in setContent, driven as a user
 * drives it (clicks, typing and picker answers through the semantics actions and the activity),
 * with the main looper and the frames run in between.
 */
class Screen<A : ComponentActivity>(val activity: A) {
	val scene get() = activity.composeScene ?: error("nothing composed")

	/** Runs the main looper and renders frames, letting background work land, [ms] of clock time. */
	fun idle(ms: Long = 100): Screen<A> {
		val looper = shadowOf(Looper.getMainLooper())
		// Runs at least one frame, even for ms under 16.
		repeat((ms / 16).toInt().coerceAtLeast(1)) {
			looper.idleFor(Duration.ofMillis(16))
			// The sleep lets background threads move on between frames.
			Thread.sleep(2)
		}
		// Drains whatever is due at the final clock time.
		looper.idle()
		return this
	}

	/** Idles until [ready] holds, or fails after [seconds] of real time. */
	fun until(seconds: Long = 20, what: String = "condition", ready: () -> Boolean): Screen<A> {
		val end = System.currentTimeMillis() + seconds * 1000
		while (!ready()) {
			// The failure message lists what is on screen, to show why the wait missed.
			if (System.currentTimeMillis() > end) fail("timed out waiting for $what; on screen: ${texts()}")
			idle(32)
			Thread.sleep(10)
		}
		return idle()
	}

	fun untilText(text: String, seconds: Long = 20) = until(seconds, "\"$text\"") { has(text) }

	@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
	fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

	private fun SemanticsNode.strings(): List<String> =
		config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
			listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
			config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

	/** Every text on the screen, in layout order. */
	fun texts(): List<String> = nodes().flatMap { it.strings() }

	fun has(text: String) = texts().any { text in it }

	/**
	 * An exact match comes first, then a substring match, so "Slot 1" prefers its own node over
	 * "Slot 10".
	 */
	fun node(text: String): SemanticsNode =
		nodes().firstOrNull { n -> n.strings().any { it == text } } ?: nodes().firstOrNull { n -> n.strings().any { text in it } }
			?: error("\"$text\" is not on the screen: ${texts()}")

	/** Clicks the node showing [text], or the nearest clickable node around it. */
	fun click(text: String): Screen<A> {
		var n: SemanticsNode? = node(text)
		// The text is often shown by a child of the clickable node, so this climbs through its
		// parents.
		while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
		(n ?: error("\"$text\" is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
		return idle()
	}

	/** Long-presses the node showing [text], or the nearest node around it that takes a long press. */
	fun longClick(text: String): Screen<A> {
		var n: SemanticsNode? = node(text)
		while (n != null && SemanticsActions.OnLongClick !in n.config) n = n.parent
		(n ?: error("\"$text\" takes no long press")).config[SemanticsActions.OnLongClick].action!!.invoke()
		return idle()
	}

	/** Types [value] into the text field showing [text] (its label, placeholder or current value). */
	fun type(text: String, value: String): Screen<A> {
		var n: SemanticsNode? = node(text)
		while (n != null && SemanticsActions.SetText !in n.config) n = n.parent
		if (n == null) n = nodes().first { SemanticsActions.SetText in it.config && node(text).parent?.id == it.id }
		n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
		return idle()
	}

	fun back(): Screen<A> {
		@Suppress("DEPRECATION")
		activity.onBackPressed()
		return idle()
	}

	/** The intent the screen last started for a result (a picker), or fails. */
	fun started(): Intent = shadowOf(activity).peekNextStartedActivityForResult()?.intent ?: error("no picker was started")

	/** Answers the picker the screen started with [uri], the Robolectric way. */
	fun pick(uri: Uri?): Screen<A> {
		val request = shadowOf(activity).nextStartedActivityForResult ?: error("no picker was started")
		// A null uri answers as a cancelled picker with no data.
		shadowOf(activity).receiveResult(request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
		return idle()
	}

	/** Saves the screen as a PNG under target/screens. */
	fun png(name: String): File {
		idle()
		// The path is relative to the working directory of the test run.
		val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
		file.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
		return file
	}

	companion object {
		/** Hosts [content] in a fresh [HostActivity] as the app hosts its screens. */
		fun host(content: @Composable () -> Unit): Screen<HostActivity> {
			val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
			activity.setContent(content = content)
			return Screen(activity).idle()
		}

		/** Starts [type] with [intent] as Android would, and runs it. */
		fun <A : ComponentActivity> start(type: Class<A>, intent: Intent? = null): Screen<A> =
			Screen(Robolectric.buildActivity(type, intent).setup().get()).idle()
	}
}
