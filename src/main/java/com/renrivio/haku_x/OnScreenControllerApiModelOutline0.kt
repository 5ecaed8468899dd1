/*
 * Declares an abstract class whose companion has a static, empty method m.
 */
package com.renrivio.haku_x

public abstract class OnScreenControllerApiModelOutline0 {
    companion object {
        @JvmStatic
        public fun m() {
        }
    }
}
