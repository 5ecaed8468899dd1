/*
 * Defines the bundled themes, each a name plus a light and a dark ThemePalette built from eight
 * hex colours. Only xbox and all are public. ThemeCatalog checks all to keep built-ins out of the
 * imported library and to list them first among the choices.
 */
package com.renrivio.haku_x.ui.theme

object BuiltInThemes {
    // Pairs the hex colours, in order, with ThemePalette.KEYS.
    fun palette(vararg values: String): ThemePalette =
        ThemePalette(
            ThemePalette.KEYS.zip(
                values.map { "#$it" }
            ).toMap()
        )

    /**
     * For example, palette("FFFFFF", ...) maps the first key of ThemePalette.KEYS to "#FFFFFF".
     * Because zip stops at the shorter side, any key beyond the eighth value would get no colour.
     * This theme is also AppTheme's starting spec.
     */
    val xbox = ThemeSpec(
        "Xbox",
        palette("FFFFFF", "FAFAFA", "E8E8E8", "1C1B1F", "5F6368", "2E7D32", "457A28", "757575"),
        palette("121212", "1A1A1A", "2B2B2B", "E6E6E6", "B4B8BC", "81C784", "A6D57A", "6E7378")
    )

    private val satisfactory = ThemeSpec(
        "Satisfactory",
        palette("F5F0E8", "FFFCF7", "E7DED1", "272A30", "59534A", "A84900", "796019", "857667"),
        palette("141B26", "202B3B", "2A3749", "EDF2FA", "AAB9CC", "FFA144", "E3B879", "788BA4")
    )

    private val halo = ThemeSpec(
        "Halo inspired",
        palette("EDF2E6", "FAFDF6", "DAE4D2", "162D2B", "4B6258", "4C6527", "18647A", "75876B"),
        palette("101B20", "19282D", "26373B", "E5F5EA", "A9C4BD", "ADC776", "75CFE7", "6A8B80")
    )

    private val aero = ThemeSpec(
        "Frutiger Aero",
        palette("E9F7FF", "F7FDFF", "D3EDF3", "143A4A", "365B6B", "006B96", "33731A", "5D8999"),
        palette("0D2435", "14394B", "1D4B5E", "EFFBFF", "BCDCE8", "6EDCF5", "B3E975", "669EAD")
    )

    private val midnight = ThemeSpec(
        "Midnight",
        palette("EFF1FA", "FBFBFF", "DFE4F3", "20253D", "535D7A", "4D54A7", "4C6291", "7B84A0"),
        palette("101323", "191D33", "272C48", "ECEEFF", "B7BEDD", "B3AEFF", "88C6E8", "7883AF")
    )

    private val amber = ThemeSpec(
        "Amber Terminal",
        palette("FFF6DF", "FFFCF3", "EBDDB8", "392700", "6B5524", "855000", "6B5B30", "9C8659"),
        palette("17130B", "241E10", "352C18", "FFE8B0", "D0B878", "FFBC52", "DCCC7A", "A38C56")
    )

    private val pocket = ThemeSpec(
        "Pocket LCD",
        palette("E6EDC5", "F3F6DE", "D1DCAC", "24361C", "4E623E", "41662B", "3D6551", "7C925D"),
        palette("121B10", "1E2C18", "2D3E23", "E0ECC2", "B4C993", "B7D773", "8EC7A0", "7F9C5C")
    )

    private val synthwave = ThemeSpec(
        "Synthwave",
        palette("FFF0FC", "FFFAFF", "EADAF2", "391D4D", "6C4D7D", "9C246F", "315B9E", "A47BAF"),
        palette("1B102A", "281A3D", "3B2650", "FBEAFF", "D7B8E8", "FF8BCB", "72D7EE", "AA7BBE")
    )

    /**
     * The order here sets the order of built-ins in ThemeCatalog.choices. Equality with these
     * specs, not the name, decides what counts as built-in.
     */
    val all = listOf(xbox, satisfactory, halo, aero, midnight, amber, pocket, synthwave)
}
