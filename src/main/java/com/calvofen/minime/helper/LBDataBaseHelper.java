/*
 * Creates and versions the local SQLite database that holds a single avatar table, and hands out
 * one shared helper built on the application context. The schema is one CREATE TABLE string
 * assembled from column-type fragments. Any version change in either direction drops the table and
 * recreates it empty, so stored rows do not survive an upgrade or a downgrade.
 */
package com.calvofen.minime.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LBDataBaseHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String TEXT_NOT_NULL_TYPE = " TEXT NOT NULL";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String INTEGER_NOT_NULL_TYPE = " INTEGER NOT NULL";

    private static final String COMMA_SEP = ",";
    /**
     * Besides the autoincrementing _id key, the table keeps a separate id column. No column uses
     * the NOT NULL fragments, so every column here accepts null.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE avatar" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "id" + INTEGER_TYPE + COMMA_SEP +
            "price" + INTEGER_TYPE +  COMMA_SEP +
            "priority" + INTEGER_TYPE + COMMA_SEP +
            "updatedAt" + TEXT_TYPE +  COMMA_SEP +
            "purchased" + INTEGER_TYPE +  COMMA_SEP +
            "category" + TEXT_TYPE +  COMMA_SEP +
            "name" + TEXT_TYPE +  COMMA_SEP +
            "path" + TEXT_TYPE +  COMMA_SEP +
            "url" + TEXT_TYPE +  COMMA_SEP +
            "previewPath" + TEXT_TYPE +  COMMA_SEP +
            "previewUrl"+ TEXT_TYPE + COMMA_SEP +
            "status"  + INTEGER_TYPE +  " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS avatar";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes the
     * avatar table.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "avatar.db";
    private static LBDataBaseHelper lbDataBaseHelper = null;

    /**
     * The application context is stored instead of the caller's, so the cached helper does not
     * hold on to an Activity.
     */
    public static LBDataBaseHelper getInstance(Context context){
        if (lbDataBaseHelper == null)
            lbDataBaseHelper = new LBDataBaseHelper(context.getApplicationContext());
        return lbDataBaseHelper;
    }

    public LBDataBaseHelper (Context context) {
        super(context,DATABASE_NAME,null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db){
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Downgrades take the same drop-and-recreate path instead of SQLiteOpenHelper's default, which
     * throws on a lower version.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        onUpgrade(db,oldVersion,newVersion);
    }
}
