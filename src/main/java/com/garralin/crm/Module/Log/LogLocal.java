/*
 * Keeps log records in a local SQLite table and reads them back as Log objects. createDatabase
 * builds the fourteen-column table, and updateDatabase drops and rebuilds it, so a version change
 * throws away every stored log. Reads go through the public select, which picks a user or customer
 * filter and passes it to the private select; that opens a readable database, maps each cursor row
 * with setProperty, and closes cursor and database. clear and insertOrUpdate each open a writable
 * database, do their work in one transaction and close it. insert and update share
 * getContentValues, so both write the same columns, with enums and the boolean stored as integers.
 */
package com.garralin.crm.Module.Log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class LogLocal implements IModel {
    /**
     * These column constants are used by the CREATE statement, by the cursor reads in setProperty
     * and by getContentValues, so a column renamed here is renamed in all three places at once.
     */
    public static final String TABLE_NAME = "TB_RVCRM_04_01";
    public static final String COlUMN_ID = "F01";
    public static final String COlUMN_MODE = "F02";
    public static final String COlUMN_TITLE = "F03";
    public static final String COlUMN_TEXT = "F04";
    public static final String COlUMN_DATE = "F05";
    public static final String COlUMN_USER_CODE = "F06";
    public static final String COlUMN_USER_PICTURE = "F07";
    public static final String COlUMN_USER_NAME = "F08";
    public static final String COlUMN_CUSTOMER_CODE = "F09";
    public static final String COlUMN_CUSTOMER_PICTURE = "F10";
    public static final String COlUMN_CUSTOMER_NAME = "F11";
    public static final String COlUMN_LINK_CODE = "F12";
    public static final String COlUMN_LINK_TYPE = "F13";
    public static final String COlUMN_IS_SYSTEM = "F14";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // The table has no primary key or unique constraint. One row per id is kept only because
        // insertOrUpdate calls exists before it inserts.
        String CREATE = "CREATE TABLE "
                + TABLE_NAME + " ( "
                + COlUMN_ID + " INTEGER , "
                + COlUMN_MODE + " INTEGER , "
                + COlUMN_TITLE + " TEXT , "
                + COlUMN_TEXT + " TEXT , "
                + COlUMN_DATE + " TEXT , "
                + COlUMN_USER_CODE + " TEXT , "
                + COlUMN_USER_PICTURE + " TEXT , "
                + COlUMN_USER_NAME + " TEXT , "
                + COlUMN_CUSTOMER_CODE + " TEXT , "
                + COlUMN_CUSTOMER_PICTURE + " TEXT , "
                + COlUMN_CUSTOMER_NAME + " TEXT , "
                + COlUMN_LINK_CODE + " TEXT , "
                + COlUMN_LINK_TYPE + " INTEGER , "
                + COlUMN_IS_SYSTEM + " INTEGER )";
        db.execSQL(CREATE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The old and new version numbers are ignored. Any upgrade deletes all stored logs instead
        // of migrating them, and then rebuilds an empty table.
        String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(DROP_TABLE);
        createDatabase(db);
    }

    // A customer code of 0 means the logs are filtered by user code instead
    public static List<Log> select(Context mContext, int custCode, String userCode) {
        String query;
        String[] args = null;
        // custCode is an int, so it is put straight into the SQL text, and args stays null.
        // rawQuery accepts null when the query has no placeholders.
        if (custCode == 0) {
            query = "SELECT * FROM "
                    + TABLE_NAME + " WHERE " + COlUMN_USER_CODE + "=?";
            // If userCode is null, String.valueOf gives the text "null", so the query matches rows
            // whose user code is that literal text and does not throw.
            args = new String[]{String.valueOf(userCode)};
        } else {
            query = "SELECT * FROM "
                    + TABLE_NAME + " WHERE " + COlUMN_CUSTOMER_CODE + "=" + custCode;
        }
        return select(mContext, query, args);
    }

    private static List<com.garralin.crm.Module.Log.Log> select(Context mContext, String query, String[] args) {
        // Each call opens its own handler and closes the database when done, so callers never hold
        // a connection open.
        SQLiteDatabase db = new DatabaseHandler(mContext).getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);
        // setProperty reads every row before the cursor is closed on the next line. Swapping the
        // two lines would leave nothing to read.
        List<Log> returnArray = setProperty(cursor);
        cursor.close();
        db.close();
        return returnArray;
    }

    private static List<com.garralin.crm.Module.Log.Log> setProperty(Cursor cursor) {
        List<Log> returnArray = new LinkedList<>();
        // An empty result makes moveToFirst return false, so the caller gets an empty list, never
        // null.
        if (cursor.moveToFirst()) {
            do {
                Log objLog = new Log();
                objLog.id = DatabaseHandler.getValueInt(cursor, COlUMN_ID);
                // The stored int is turned back into the enum with Log.logMode.getValue, the
                // reverse of mode.getValue() in getContentValues.
                objLog.mode = Log.logMode.getValue(DatabaseHandler.getValueInt(cursor, COlUMN_MODE));
                objLog.title = DatabaseHandler.getValueStr(cursor, COlUMN_TITLE);
                objLog.text = DatabaseHandler.getValueStr(cursor, COlUMN_TEXT);
                objLog.date = DatabaseHandler.getValueStr(cursor, COlUMN_DATE);
                objLog.userCode = DatabaseHandler.getValueStr(cursor, COlUMN_USER_CODE);
                objLog.userPicture = DatabaseHandler.getValueStr(cursor, COlUMN_USER_PICTURE);
                objLog.userName = DatabaseHandler.getValueStr(cursor, COlUMN_USER_NAME);
                objLog.customerCode = DatabaseHandler.getValueStr(cursor, COlUMN_CUSTOMER_CODE);
                objLog.customerPicture = DatabaseHandler.getValueStr(cursor, COlUMN_CUSTOMER_PICTURE);
                objLog.customerName = DatabaseHandler.getValueStr(cursor, COlUMN_CUSTOMER_NAME);
                objLog.linkCode = DatabaseHandler.getValueStr(cursor, COlUMN_LINK_CODE);
                objLog.linkType = Log.logLink.getValue(DatabaseHandler.getValueInt(cursor, COlUMN_LINK_TYPE));
                // Only a stored 1 reads as true. Any other value, including 0 or a missing value
                // read as some other int, gives false.
                objLog.isSystem = DatabaseHandler.getValueInt(cursor, COlUMN_IS_SYSTEM) == 1;
                returnArray.add(objLog);
            } while (cursor.moveToNext());
        }
        return returnArray;
    }

    public static void clear(Context mContext, int CustCode, String userCode) {
        SQLiteDatabase db = new DatabaseHandler(mContext).getWritableDatabase();
        // With CustCode 0, clear(ctx, 0, "u7") deletes every row whose user code is "u7". With
        // CustCode 42, it deletes rows whose customer code is "42" and ignores userCode.
        db.beginTransaction();

        if (CustCode == 0) {
            String[] whereArgs = {userCode};
            db.delete(TABLE_NAME, COlUMN_USER_CODE + "=?", whereArgs);
        } else {
            String[] whereArgs = {String.valueOf(CustCode)};
            db.delete(TABLE_NAME, COlUMN_CUSTOMER_CODE + "=?", whereArgs);
        }

        // endTransaction commits only if setTransactionSuccessful was called first. Without it,
        // the delete would be rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Calls getValue() on mode and linkType, so both must be non-null or this throws before
     * anything is written.
     */
    private static ContentValues getContentValues(com.garralin.crm.Module.Log.Log objItem) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_ID, objItem.id);
        values.put(COlUMN_MODE, objItem.mode.getValue());
        values.put(COlUMN_TITLE, objItem.title);
        values.put(COlUMN_TEXT, objItem.text);
        values.put(COlUMN_DATE, objItem.date);
        values.put(COlUMN_USER_CODE, objItem.userCode);
        values.put(COlUMN_USER_PICTURE, objItem.userPicture);
        values.put(COlUMN_USER_NAME, objItem.userName);
        values.put(COlUMN_CUSTOMER_CODE, objItem.customerCode);
        values.put(COlUMN_CUSTOMER_PICTURE, objItem.customerPicture);
        values.put(COlUMN_CUSTOMER_NAME, objItem.customerName);
        values.put(COlUMN_LINK_CODE, objItem.linkCode);
        values.put(COlUMN_LINK_TYPE, objItem.linkType.getValue());
        // true is stored as 1 and false as 0, which matches the == 1 test in setProperty.
        values.put(COlUMN_IS_SYSTEM, objItem.isSystem ? 1 : 0);
        return values;
    }

    private static void insert(SQLiteDatabase db, Log objItem) {
        ContentValues values = getContentValues(objItem);
        db.insert(TABLE_NAME, null, values);
    }

    private static void update(SQLiteDatabase db, Log objItem) {
        ContentValues values = getContentValues(objItem);
        // Overwrites every column, including id, in each row whose id matches.
        db.update(TABLE_NAME, values, COlUMN_ID + "=" + objItem.id, null);
    }

    private static boolean exists(SQLiteDatabase db, Log objItem) {
        // Runs on the same db and inside the same transaction as the writes. So if one batch holds
        // two logs with id 5, the first is inserted, the second sees it and updates it, and one
        // row remains.
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_ID + "=" + objItem.id;
        Cursor cursor = db.rawQuery(query, null);
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }

    public static void insertOrUpdate(Context mContext, List<Log> objItems) {
        SQLiteDatabase db = new DatabaseHandler(mContext).getWritableDatabase();
        // The whole batch commits once instead of row by row. An empty list opens and commits an
        // empty transaction.
        db.beginTransaction();

        for (com.garralin.crm.Module.Log.Log objItem : objItems) {
            if (exists(db, objItem))
                update(db, objItem);
            else
                insert(db, objItem);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }


}
