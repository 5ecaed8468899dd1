package com.renrivio.haku_x.ui.insignia

import com.renrivio.haku_x.R

/** The wizard's steps, in the order they are taken; [firstStep] relies on it. */
enum class Step(val title: Int) {
    INTRO(R.string.insignia_step_intro),
    CONNECTION(R.string.insignia_step_connection),
    DASHBOARD(R.string.insignia_step_dashboard),
    REGISTER(R.string.insignia_step_register),
    ACCOUNT(R.string.insignia_step_account),
    READY(R.string.insignia_step_ready),
}
