package com.renrivio.haku_x;

/**
 * Every field here shares type byte 0x09; the low 16 bits are consecutive entry indexes in name
 * order, starting at 0.
 */
public abstract class R$plurals {
    /**
     * Plurals IDs are meant for quantity lookups such as Resources.getQuantityString, not
     * getString, because each entry holds several forms selected by a count.
     */
    public static int hdd_cache_used = 0x7f090000;
    public static int hdd_job_skipped = 0x7f090001;
    public static int hdd_job_summary = 0x7f090002;
    public static int hdd_resign_unsigned = 0x7f090003;
    public static int hdd_resigned = 0x7f090004;
    public static int hdd_saves_count = 0x7f090005;
    public static int hdd_saves_exported = 0x7f090006;
    public static int hdd_saves_import_confirm = 0x7f090007;
    public static int hdd_saves_import_confirm_files = 0x7f090008;
    public static int hdd_saves_import_replace = 0x7f090009;
    public static int hdd_saves_import_skipped = 0x7f09000a;
    public static int hdd_saves_imported = 0x7f09000b;
    public static int hdd_states_count = 0x7f09000c;
    /**
     * The migrate_ entries sort after all hdd_ entries because the indexes follow alphabetical
     * name order, not feature grouping.
     */
    public static int migrate_hdd_replaces = 0x7f09000d;
    public static int migrate_hdd_saves = 0x7f09000e;
}
