package com.renrivio.haku_x

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: launches the app as Android would, from LauncherActivity (with HakuXApplication, as
 * the manifest declares them), lets the main looper run, follows an activity it starts, then saves
 * the screen as target/start.png and prints the texts on it. Another app's handover of a game is
 * given with -Dstart.uri=<uri> (the intent's data) or -Dstart.rom_path=<file> (the extra).
 * Not part of the test suite; README names the command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
	@Test
	fun start() {
		val intent = Intent(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)
		// start.uri wins over start.rom_path, and both over a plain launcher start. An empty
		// property counts as unset.
		System.getProperty("start.uri")?.takeIf(String::isNotEmpty)?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
			?: System.getProperty("start.rom_path")?.takeIf(String::isNotEmpty)?.let { intent.setAction(Intent.ACTION_VIEW).putExtra("rom_path", it) }
			?: intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
		var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
		run(3000)
		// A launcher that hands over to another activity finishes; Android then shows that one.
		while (activity.isFinishing) {
			val next = shadowOf(activity).nextStartedActivity ?: break
			println("started: ${next.component?.className} ${next.extras?.keySet()?.associateWith { next.extras?.get(it) }}")
			@Suppress("UNCHECKED_CAST")
			activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
			run(3000)
		}
		val png = File("target/start.png")
		// A Compose screen is drawn from its scene. A View screen is drawn through its decor view.
		val scene = (activity as? ComponentActivity)?.composeScene
		val texts = if (scene != null) {
			png.writeBytes(scene.render().encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)!!.bytes)
			Screen(activity as ComponentActivity).texts()
		} else {
			val root = activity.window.decorView
			// createBitmap rejects a zero width or height, so an unlaid-out view still gets a 1x1
			// image.
			val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
			root.draw(Canvas(bitmap))
			png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
			viewTexts(root)
		}
		println("screen: ${activity.javaClass.simpleName}, saved to ${png.absolutePath}")
		texts.forEach(::println)
	}

	private fun run(ms: Long) {
		repeat((ms / 16).toInt()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
			Thread.sleep(2)
		}
	}

	private fun viewTexts(view: View): List<String> = when {
		// Hidden views add no text.
		!view.isShown -> emptyList()
		view is TextView -> listOf(view.text.toString()).filter(String::isNotBlank)
		view is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
		else -> emptyList()
	}
}
