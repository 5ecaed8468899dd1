package com.renrivio.haku_x.ui.insignia

/** Progress of one background job kicked off by the wizard. */
data class WizardJob(val done: Long = 0, val total: Long = 0, val what: String = "", val finished: Boolean = false, val error: String? = null)
