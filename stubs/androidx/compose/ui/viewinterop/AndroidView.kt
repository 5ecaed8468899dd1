// Stand-in for Compose's AndroidView (not in the desktop jars): the view the factory makes joins
// the hosting activity's view tree (LocalView) and is laid out over the bounds the composable takes,
// so it measures, draws and takes touches as an Android view; update runs on each composition.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlin.math.roundToInt

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
	val context = LocalContext.current
	val host = LocalView.current as ViewGroup
	val view = remember { factory(context) }
	DisposableEffect(view) {
		host.addView(view)
		onDispose { host.removeView(view) }
	}
	SideEffect { update(view) }
	Box(modifier.onGloballyPositioned { c ->
		val at = c.positionInRoot()
		val (x, y) = at.x.roundToInt() to at.y.roundToInt()
		view.measure(View.MeasureSpec.makeMeasureSpec(c.size.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(c.size.height, View.MeasureSpec.EXACTLY))
		view.layout(x, y, x + c.size.width, y + c.size.height)
	})
}
