package com.renrivio.haku_x;

/**
 * Style IDs use type byte 0x0b and are passed where a theme resource is expected, such as setTheme
 * or a themed context.
 */
public abstract class R$style {
    /**
     * Like the other fields, this is a non-final static int, so its value is read at run time
     * instead of being fixed into callers.
     */
    public static int Theme_HakuX_Game_Dark = 0x7f0b000c;
    public static int Theme_HakuX_Picker = 0x7f0b000d;
    public static int Theme_HakuX_Picker_Dark = 0x7f0b000e;
}
