/*
 * Runs the reads and writes of the avatar table in SQLite. It inserts an item once per avatar id,
 * looks items up by id or by name, lists the ids or names of a category, and changes the purchased
 * flag. Each query method gets the database from the LBDataBaseHelper singleton, runs one query or
 * a loop of updates, and closes the database. Any exception inside the try is printed and the
 * method returns its starting value (false, null, 0, an empty list or an empty array) instead of
 * throwing. Queries select rows with a negative avatar id apart from rows with a positive one. The
 * static item list is shared by all instances: addedLockItemsToArrayList fills it and
 * PurchasedDataBaseItem reads it, so the first must run before the second.
 */
package com.calvofen.minime.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvofen.minime.model.LBDatabaseModel;
import com.calvofen.minime.util.LBLog;
import com.calvofen.minime.util.LBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LBDataBaseController {
    /**
     * Used only in mappingAvatarToServer to join the selected column names.
     */
    private static final String COMMA_SEP = ", ";
    private final static String TAG = LBDataBaseController.class.getSimpleName();

    /**
     * These are column positions in a row returned by SELECT * on the avatar table, as read by
     * queryDataByID. They hold only while the table's columns are created in this order; position
     * 0 is not read.
     */
    public static final int DATABASE_NAME_AVATAR_ID = 1;
    public static final int DATABASE_NAME_PRICE = 2;
    public static final int DATABASE_NAME_PRIORITY = 3;
    public static final int DATABASE_NAME_UPDATEDAT = 4;
    public static final int DATABASE_NAME_PURCHASED = 5;
    public static final int DATABASE_NAME_CATEGORY = 6;
    public static final int DATABASE_NAME_NAME = 7;
    public static final int DATABASE_NAME_PATH = 8;
    public static final int DATABASE_NAME_URL = 9;
    public static final int DATABASE_NAME_PREVIEW_PATH = 10;
    public static final int DATABASE_NAME_PREVIEW_URL = 11;
    public static final int DATABASE_NAME_STATUS = 12;

    private Context mContext;
    /**
     * Static, so one list is shared by every instance. It is null until addedLockItemsToArrayList
     * runs.
     */
    public static ArrayList<String> item;

    public LBDataBaseController(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when a new row was inserted. It returns false when the avatar id is
     * already stored, when insert reports no row, or when an exception is caught. name must be
     * non-null, because contains runs outside the try and a null name throws to the caller.
     */
    public boolean addValuesIntoTable(int avatar_id, int price, int priority, String updatedAt, int purchased, String category, String name,  String path, String url,
                                      String previewPath, String previewUrl, int status){
        boolean Result = false;
        /**
         * Check DB is already have the same item from server or not.
         * If yes, then stop adding item into DB.
         * */
        boolean Exist = checkDataExistbyID(avatar_id);
        // An existing row is never overwritten, so the purchased and status values already stored
        // are left as they are.
        if (Exist) {
            return false;
        }

        // Handle "'" character
        if (name.contains("'")) {
            // Every apostrophe is dropped, for example "Rock'n" is stored as "Rockn". Lookups by
            // name in getIdByName and mappingAvatarToServer must therefore use the stripped form.
            name = name.replace("'", "");
        }

        LBLog.v(TAG, "Added data: avatar_id=" + avatar_id +",price=" + price + ",=" + priority + ",updatedAt=" + updatedAt
                + ",purchased=" + purchased + ",category=" + category + ",name=" + name + ",path="
                + path + ",url=" + url + ",previewPath=" + previewPath + ",previewUrl=" + previewUrl +",status=" + status);
        ContentValues values = new ContentValues();
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID, avatar_id);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRICE, price);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY, priority);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_UPDATEDAT, updatedAt);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PURCHASED, purchased);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY, category);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_NAME, name);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PATH, path);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_URL, url);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PREVIEW_PATH, previewPath);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PREVIEW_URL, previewUrl);
        values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_STATUS, status);



        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                long newRowId;
                newRowId = db.insert(LBAvatarDataBase.AvatarEntry.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, so
                // only a positive id counts as success.
                if (newRowId > 0)
                {
                    Result = true;
                }
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**
         * Return true if data is inserted correctly
         * */
        return Result;
    }

    /**
     *  Query and return a class of data filtered with specific Avatar ID
     * */
    public LBDatabaseModel queryDataByID(int avatarId) {
        // Stays null when no row has this avatar id or when an exception is caught.
        LBDatabaseModel queryItem = null;

        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            Cursor cursor = null;
            if (db.isOpen()) {
                // The int id is written into the SQL text as a quoted literal, for example WHERE
                // id='42'.
                String SqlQuery = String.format("SELECT * FROM %s WHERE %s='%s'",
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        Integer.toString(avatarId));
                cursor = db.rawQuery(SqlQuery, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first matching row is used. Index 5, written here as a literal, is
                    // the same position as DATABASE_NAME_PURCHASED.
                    queryItem = new LBDatabaseModel(cursor.getInt(DATABASE_NAME_AVATAR_ID),
                            cursor.getInt(DATABASE_NAME_PRICE),
                            cursor.getInt(DATABASE_NAME_PRIORITY),
                            cursor.getString(DATABASE_NAME_UPDATEDAT),
                            cursor.getInt(5),
                            cursor.getString(DATABASE_NAME_CATEGORY),
                            cursor.getString(DATABASE_NAME_NAME),
                            cursor.getString(DATABASE_NAME_PATH),
                            cursor.getString(DATABASE_NAME_URL),
                            cursor.getString(DATABASE_NAME_PREVIEW_PATH),
                            cursor.getString(DATABASE_NAME_PREVIEW_URL),
                            cursor.getInt(DATABASE_NAME_STATUS));
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return queryItem;
    }

    /**
     *  Update DB with specific Avatar ID and Field Name
     * */
    public void updateDataByID(int avatarId, HashMap<String, Integer> updateData) {
        // Each map key must be a column name of the avatar table, and its Integer is written to
        // every row with this avatar id. An empty map makes SQLiteDatabase.update throw
        // IllegalArgumentException, which is caught and printed, so nothing changes.
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getWritableDatabase();
            if (db.isOpen()) {
                // avatarId is an int, so it is appended without quotes, for example "id=42".
                String whereClause = LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID + "=" + avatarId;
                ContentValues updateValues = new ContentValues();
                /**
                 * Update the DB with the given field and value
                 * */
                Iterator itr = updateData.keySet().iterator();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    Integer value = updateData.get(key);
                    updateValues.put(key, value);
                }
                db.update(LBAvatarDataBase.AvatarEntry.TABLE_NAME, updateValues, whereClause, null);
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an array of length 2 for the first row whose name equals avatar_name exactly. [0] is
     * the avatar id as a decimal string and [1] is its category, for example {"12", "top"}. Both
     * elements stay null when no row matches or an exception is caught.
     */
    public String[] mappingAvatarToServer(String avatar_name) {

        String[] idAndCategory = new String[2];

        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            Cursor cursor = null;
            if (db.isOpen()) {
                String SqlQuery = "SELECT " + LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID + COMMA_SEP
                        + LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY + COMMA_SEP
                        + LBAvatarDataBase.AvatarEntry.COLUMN_NAME_NAME
                        + " FROM " + LBAvatarDataBase.AvatarEntry.TABLE_NAME + " WHERE "
                        + LBAvatarDataBase.AvatarEntry.COLUMN_NAME_NAME + "=?";

                // The name is bound as a ? argument, so quotes inside it cannot change the SQL.
                cursor = db.rawQuery(SqlQuery, new String[]{String.valueOf(avatar_name)});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    idAndCategory[0] = Integer.toString(cursor.getInt(0));
                    idAndCategory[1] = cursor.getString(1);
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idAndCategory;
    }

    /**
     * Returns the avatar ids of rows in this category, in ascending priority. When logged in, it
     * takes rows with purchased > 0. Otherwise it takes rows with a negative avatar id, whatever
     * their purchased value. Its body matches getItemsIDOrderByPriorityASC, so both give the same
     * list.
     */
    public ArrayList<Integer> getItemsOrderByPriorityASC(String category, boolean isLoggedIn) {
        ArrayList<Integer> ItemID_ASC = new ArrayList<Integer>();
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                if (isLoggedIn) {
                    String ItemQuery = String.format("select %s from %s where %s=? and %s >0 order by %s ASC",
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                            LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PURCHASED,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY);
                    Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                    // The loop runs exactly getCount times, moving after each read. An empty
                    // result gives zero passes, so no row is read after a failed moveToFirst.
                    cursor.moveToFirst();
                    for (int i=0;i < cursor.getCount();i++) {
                        ItemID_ASC.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                } else {
                    // The logged-out filter is on the sign of the avatar id, not on the purchased
                    // column.
                    String ItemQuery = String.format("select %s from %s where %s=? and %s <0 order by %s ASC",
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                            LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY);
                    Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                    cursor.moveToFirst();
                    for (int i=0;i < cursor.getCount();i++) {
                        ItemID_ASC.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ItemID_ASC;
    }

    /**
     * Same queries and same result as getItemsOrderByPriorityASC.
     */
    public ArrayList<Integer> getItemsIDOrderByPriorityASC(String category, boolean isLoggedIn) {
        ArrayList<Integer> ItemID_ASC = new ArrayList<Integer>();
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                if (isLoggedIn) {
                    String ItemQuery = String.format("select %s from %s where %s=? and %s >0 order by %s ASC",
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                            LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PURCHASED,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY);
                    Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                    cursor.moveToFirst();
                    for (int i=0;i < cursor.getCount();i++) {
                        ItemID_ASC.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                } else {
                    String ItemQuery = String.format("select %s from %s where %s=? and %s <0 order by %s ASC",
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                            LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                            LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY);
                    Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                    cursor.moveToFirst();
                    for (int i=0;i < cursor.getCount();i++) {
                        ItemID_ASC.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ItemID_ASC;
    }

    /**
     * Returns names, not ids, of rows in this category that have a positive avatar id. There is no
     * ORDER BY, so the order is whatever SQLite yields.
     */
    public ArrayList<String> getItemsFromServer(String category) {
        ArrayList<String> ItemName = new ArrayList<String>();

        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                String ItemQuery = String.format("select %s from %s where %s=? and %s >0",
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_NAME,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID);
                Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    ItemName.add(cursor.getString(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ItemName;
    }

    /**
     * Ids of rows in this category that have a negative avatar id and purchased equal to exactly
     * 1, in ascending priority. A purchased value of 2, for example, is left out.
     */
    public ArrayList<Integer> getItemsWithoutUnlockOrderByPriorityASC(String category) {
        ArrayList<Integer> ItemID_ASC = new ArrayList<Integer>();
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                String ItemQuery = String.format("select %s from %s where %s=? and %s <0 and %s =1 order by %s ASC",
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PURCHASED,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY);
                Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                cursor.moveToFirst();
                for (int i=0;i < cursor.getCount();i++) {
                    ItemID_ASC.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ItemID_ASC;
    }

    /**
     * Returns the avatar id of the first row with this exact name. It returns 0 when no row
     * matches or an exception is caught, so a caller cannot tell a missing name from a stored id
     * of 0.
     */
    public int getIdByName(String name) {
        int id = 0;

        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            Cursor cursor = null;
            if (db.isOpen()) {
                String SqlQuery = String.format("SELECT %s FROM %s WHERE %s=?",
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_NAME);

                cursor = db.rawQuery(SqlQuery, new String[]{String.valueOf(name)});
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    id = cursor.getInt(0);
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Sets purchased to the given value on the row of each name in the static item list.
     * addedLockItemsToArrayList must run first; if it has not, item is null, the
     * NullPointerException is caught and printed, and no row changes.
     */
    public void PurchasedDataBaseItem(int purchased) {
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues values = new ContentValues();
                values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PURCHASED, purchased);
                for (int i=0; i<item.size();i++) {
                    String updateQuery = "SELECT id, name, purchased from avatar where name=?";
                    // Each name is first turned into its avatar id. If a name has no row,
                    // moveToFirst fails and getInt throws. The catch then ends the whole loop, so
                    // the names after it are not updated.
                    Cursor cursor = db.rawQuery(updateQuery, new String[]{String.valueOf(item.get(i))});
                        cursor.moveToFirst();
                        db.update(LBAvatarDataBase.AvatarEntry.TABLE_NAME, values, LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID + "=" + cursor.getInt(0), null);
                        cursor.close();
                }
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets purchased to 0 on every row with a positive avatar id. Rows with a negative avatar id
     * keep their purchased value.
     */
    public void logoutPurchasedItem() {
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PURCHASED, 0);
            if (db.isOpen()) {
                // Selects the BaseColumns _ID of each matching row and updates one row at a time,
                // keyed on that _ID.
                String selectItemQuery = String.format("SELECT %s FROM %s WHERE %s >0",
                        LBAvatarDataBase.AvatarEntry._ID,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID);
                Cursor cursor = db.rawQuery(selectItemQuery, null);
                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {
                    db.update(LBAvatarDataBase.AvatarEntry.TABLE_NAME, values, LBAvatarDataBase.AvatarEntry._ID + "=" + cursor.getInt(0), null);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any row in this category with a positive avatar id has exactly the given
     * status. The loop stops at the first match, so the ORDER BY priority does not change the
     * result.
     */
    public boolean getCategoryStatusByCategory(String category, int status) {
        Boolean found = false;
        int catStatus = 0;
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                String ItemQuery = String.format("select %s from %s where %s=? and %s >0 order by %s ASC",
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_STATUS,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_CATEGORY,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_PRIORITY);
                Cursor cursor = db.rawQuery(ItemQuery, new String[]{String.valueOf(category)});
                cursor.moveToFirst();
                for (int i=0;i < cursor.getCount();i++) {
                    catStatus = cursor.getInt(0);
                    if ( catStatus == status ) {
                        found = true;
                        break;
                    } else {
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Same scan as getCategoryStatusByCategory but over all categories. It looks only for the
     * status value that LBUtil gives for store_new.
     */
    public boolean getAllCategoryStatus() {
        Boolean found = false;
        int catStatus = 0;
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            if (db.isOpen()) {
                String ItemQuery = String.format("select %s from %s where %s >0",
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_STATUS,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID);
                Cursor cursor = db.rawQuery(ItemQuery, null);
                cursor.moveToFirst();
                for (int i=0;i < cursor.getCount();i++) {
                    catStatus = cursor.getInt(0);
                    if ( catStatus == LBUtil.getAvatarItemStatus(LBUtil.AvatarItemStatus.store_new)) {
                        found = true;
                        break;
                    } else {
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     *
     *  Check specific items were already in the Database or not.
     *  @Return true : Items are already in the database.
     *           false: Items are not in the database.
    * */
    public boolean checkDataExistbyID(int avatarID) {
        boolean Exist = false;
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            Cursor cursor = null;
            if (db.isOpen()) {
                // The int is formatted into a quoted literal. If an exception is caught this
                // returns false, so addValuesIntoTable goes on and tries the insert.
                String SqlQuery = String.format("SELECT %s FROM %s WHERE %s='%s'",
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID,
                        avatarID);
                cursor = db.rawQuery(SqlQuery, null);
                if (cursor.getCount() > 0) {
                    LBLog.v(TAG, "Already have this data in database.");
                    Exist = true;
                } else {
                    LBLog.v(TAG, "Do not have this data in database, starting to add.");
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Exist;
    }

    /**
     * Counts the rows that have a negative avatar id. If there are none, it returns false. If
     * there are exactly 409, the table is kept and it returns true. For any other positive count,
     * every row in the table is deleted, including rows with a positive id, and it still returns
     * true. For example, 400 such rows empty the table and return true. If an exception is caught,
     * it returns false.
     */
    public boolean isInit() {
        boolean Initializing = false;
        try {
            LBDataBaseHelper mDBHelper = LBDataBaseHelper.getInstance(mContext);
            SQLiteDatabase db= mDBHelper.getReadableDatabase();
            Cursor cursor = null;
            if (db.isOpen()) {
                String SqlQuery = String.format("SELECT * FROM %s WHERE %s <0",
                        LBAvatarDataBase.AvatarEntry.TABLE_NAME,
                        LBAvatarDataBase.AvatarEntry.COLUMN_NAME_AVATAR_ID);
                cursor = db.rawQuery(SqlQuery, null);
                // moveToFirst is false only when the result is empty, which is the sole path to
                // false apart from an exception.
                if (cursor.moveToFirst()) {
                    // Clear the table when the number of local items is not the expected one
                    if (cursor.getCount() == 409) {
                        Initializing = true;
                    } else {
                        String dropItemQuery = String.format("DELETE FROM %s",
                                LBAvatarDataBase.AvatarEntry.TABLE_NAME);
                        db.execSQL(dropItemQuery);
                        Initializing = true;
                    }
                } else {
                    Initializing = false;
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Initializing;
    }

    /**
     * Each call replaces the shared list with a new one of 21 names. These are matched exactly
     * against the name column by PurchasedDataBaseItem.
     */
    public void addedLockItemsToArrayList() {
        item = new ArrayList<>();
        item.add("accessory_010");
        item.add("accessory_024");
        item.add("accessory_042");
        item.add("backdrop_026");
        item.add("backdrop_032");
        item.add("bottom_008");
        item.add("bottom_018");
        item.add("cheeks_005");
        item.add("facial_005");
        item.add("facial_015");
        item.add("hair_back_002");
        item.add("hair_back_069");
        item.add("hair_front_024");
        item.add("hair_front_042");
        item.add("hair_front_043");
        item.add("shoes_010");
        item.add("shoes_012");
        item.add("specs_017");
        item.add("specs_023");
        item.add("top_022");
        item.add("top_025");
    }

    /**
     * Returns the shared static list itself. It is null before the first call to
     * addedLockItemsToArrayList.
     */
    public static ArrayList<String> getItem() {
        return item;
    }

}
