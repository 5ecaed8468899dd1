package com.renrivio.haku_x;

/**
 * Resource IDs follow the Android layout 0xPPTTEEEE: package byte 0x7f for the app, type byte,
 * then a 16-bit entry index, so ic_update is entry 6 of type 0x04.
 */
public abstract class R$drawable {
    /**
     * The field is not final, so callers read it at run time instead of having the number inlined,
     * and code compiled against this class picks up whatever value it holds here.
     */
    public static int ic_update = 0x7f040006;
}
