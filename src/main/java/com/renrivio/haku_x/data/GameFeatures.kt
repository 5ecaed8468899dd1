package com.renrivio.haku_x.data

/** What the library marks on a game's entry (see LibraryFeatureIndex). */
data class GameFeatures(
    val trainerOnlineBlocked: Boolean = false,
    val trainerHasOptions: Boolean = false,
    val trainerOnlineArmable: Boolean = false,
    val trainerEnabledOptions: Int = 0,
    val trainerInvalid: Boolean = false,
    val tweaked: Boolean = false,
)
