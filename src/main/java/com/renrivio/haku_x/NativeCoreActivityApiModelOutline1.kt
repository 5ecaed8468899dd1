/*
 * Declares an empty public abstract class with no members.
 */
package com.renrivio.haku_x

public abstract class NativeCoreActivityApiModelOutline1
