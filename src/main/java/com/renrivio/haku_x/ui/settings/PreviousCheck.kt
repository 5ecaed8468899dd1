/*
 * Reports whether PreviousVersion's find() returns a non-null result.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context

import com.renrivio.haku_x.data.PreviousVersion

suspend fun hasPreviousVersion(context: Context): Boolean = PreviousVersion(context).find() != null
