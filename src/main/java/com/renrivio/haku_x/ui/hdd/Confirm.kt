package com.renrivio.haku_x.ui.hdd

import com.renrivio.haku_x.R

/** A pending destructive-action confirmation dialog. */
class Confirm(val title: Int, val text: String, val confirm: Int = R.string.common_delete, val action: () -> Unit)
