/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.renrivio.haku_x

abstract class RelaunchActivityCompanionExternalSyntheticApiModelOutline0 {
}
