package com.renrivio.haku_x.ui.library

/** Install progress shown on the dashboard. */
data class DashboardInstall(
    val done: Long = 0,
    val total: Long = 1,
    val what: String = "",
    val finished: Boolean = false,
    val error: String? = null,
)
