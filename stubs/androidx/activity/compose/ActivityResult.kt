// Stand-in for androidx.activity.compose's rememberLauncherForActivityResult, which is not served
// for the JVM: launch starts the contract's intent with startActivityForResult, and the result the
// activity receives in onActivityResult is parsed by the contract and handed to onResult.
package androidx.activity.compose

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
	private val activity: ComponentActivity,
	private val contract: ActivityResultContract<I, O>,
	private val request: Int,
) {
	/**
	 * There is only launch(input) here; androidx's launcher also takes launch options.
	 */
	@Suppress("DEPRECATION")
	fun launch(input: I) = activity.startActivityForResult(contract.createIntent(activity, input), request)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
	val activity = LocalContext.current as ComponentActivity
	val current = rememberUpdatedState(onResult)
	// As on Android, the registration outlives a contract built anew at each recomposition, so a
	// result still reaches a launcher whose screen recomposed while the picker was open.
	val currentContract = rememberUpdatedState(contract)
	val request = remember(activity) {
		activity.registerForResult { code: Int, data: Intent? -> current.value(currentContract.value.parseResult(code, data)) }
	}
	DisposableEffect(request) { onDispose { activity.unregisterForResult(request) } }
	return remember(request, contract) { ManagedActivityResultLauncher(activity, contract, request) }
}
