/*
 * Names an SQLite table "entry" and its columns. FeedEntry inherits BaseColumns' _ID and _COUNT
 * names alongside these.
 */
package com.quavarex.e_shop;

import android.provider.BaseColumns;

public final class DBMyBag {

    /* Inner class that defines the table contents */
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME = "entry";
        public static final String COLUMN_NAME_ENTRY_ID = "entryid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SUBTITLE = "subtitle";
    }

}
