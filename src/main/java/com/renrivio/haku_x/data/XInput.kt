package com.renrivio.haku_x.data

/** The inputs of an Xbox pad; the names are stored in controllers.json. */
enum class XInput {
    A, B, X, Y, BLACK, WHITE, START, BACK, LTHUMB, RTHUMB,
    DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, LT, RT, LS_X, LS_Y, RS_X, RS_Y,
}
