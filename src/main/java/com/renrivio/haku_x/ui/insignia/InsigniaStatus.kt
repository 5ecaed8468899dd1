package com.renrivio.haku_x.ui.insignia

/** Everything the Insignia wizard reads from prefs and the HDD, exposed by [InsigniaViewModel.status]. */
data class InsigniaStatus(
    val network: Boolean,
    val dashboard: Boolean,
    val setup: Boolean,
    val registered: Boolean,
    val accounts: List<String>,
)
