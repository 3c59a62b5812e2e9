/*
 * Keeps the avatar table's name and column names as constants, so that LBDataBaseController builds
 * its SQL text and ContentValues keys from one shared set of strings.
 */
package com.calvofen.minime.helper;

import android.provider.BaseColumns;

/**
 * Defines the database schema
 */
public final class LBAvatarDataBase {
    /* Inner class that defines the table contents */
    public static abstract class AvatarEntry implements BaseColumns {

        public static final String TABLE_NAME = "avatar";

        /**
         * Avatar id column, queried and updated by value in the controller; it is a separate
         * column from the _ID that AvatarEntry inherits from BaseColumns.
         */
        public static final String COLUMN_NAME_AVATAR_ID = "id";
        public static final String COLUMN_NAME_CATEGORY = "category";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_PATH = "path";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_UPDATEDAT = "updatedAt";
        public static final String COLUMN_NAME_PRIORITY = "priority";
        /**
         * The controller compares this with > 0 and = 1 in its queries, and logoutPurchasedItem
         * resets it to 0.
         */
        public static final String COLUMN_NAME_PURCHASED = "purchased";
        public static final String COLUMN_NAME_PREVIEW_PATH = "previewPath";
        public static final String COLUMN_NAME_PREVIEW_URL = "previewUrl";
        /**
         * Compared in the controller against a status value passed by the caller, or against the
         * store_new value from LBUtil.
         */
        public static final String COLUMN_NAME_STATUS = "status";
    }
}
