// Stand-in for Compose's android.graphics.Bitmap.asImageBitmap (not in the desktop jars): the
// bitmap's pixels copied into a Skia bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Copies the pixels; Android's wraps the bitmap, so it sees later changes.
 */
fun Bitmap.asImageBitmap(): ImageBitmap {
	val pixels = IntArray(width * height)
	getPixels(pixels, 0, width, 0, 0, width, height)
	// ARGB ints laid out little-endian are B, G, R, A bytes.
	val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asIntBuffer().put(pixels) }.array()
	val skia = org.jetbrains.skia.Bitmap()
	skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
	skia.installPixels(bytes)
	return skia.asComposeImageBitmap()
}
