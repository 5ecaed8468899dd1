/*
 * Turns any exception thrown by the artifact export into a failed Result.
 */
package com.renrivio.haku_x.advanced

import android.content.Context
import android.net.Uri

internal fun exportWork(context: Context, uri: Uri): Result<Unit> {
    return runCatching {
        AdvancedArtifacts.export(context, uri)
    }
}
