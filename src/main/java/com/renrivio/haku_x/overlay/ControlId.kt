package com.renrivio.haku_x.overlay

/** The on-screen controls; the names key each control in the saved layout. */
enum class ControlId(val title: String) {
    /**
     * The constants' names are the saved layout's keys, so renaming one loses that control's saved
     * place.
     */
    A("A"),
    B("B"),
    X("X"),
    Y("Y"),
    WHITE("White"),
    BLACK("Black"),
    LEFT_STICK("Left stick"),
    DPAD("D-pad"),
    RIGHT_STICK("Right stick"),
    LEFT_STICK_CLICK("Left stick click"),
    RIGHT_STICK_CLICK("Right stick click"),
    MENU("Menu"),
    BACK("Back"),
    START("Start"),
    LEFT_TRIGGER("Left trigger"),
    RIGHT_TRIGGER("Right trigger"),
}
