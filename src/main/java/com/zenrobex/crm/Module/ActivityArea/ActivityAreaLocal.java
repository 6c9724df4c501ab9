/*
 * Keeps the activity areas in a local SQLite table, stored as flat rows that link each area to its
 * parent by code. The list screen reads the children of one parent, or a single area by its code.
 * insertAll replaces the whole table in one transaction with a list from the server. Each public
 * method opens its own DatabaseHandler and closes the database before it returns, so callers hold
 * no connection between calls.
 */
package com.zenrobex.crm.Module.ActivityArea;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class ActivityAreaLocal implements IModel {
    public static final String TABLE_NAME = "TB_RVCRM_03_02";

    public static final String COlUMN_CODE = "F01";
    public static final String COlUMN_NAME = "F02";
    public static final String COlUMN_PARENT = "F03";
    public static final String COlUMN_HAS_CHILD = "F04";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // The table has no key or unique constraint, so duplicate codes can be stored, and
        // selectWithCode then returns whichever match comes first.
        String sql = ("CREATE TABLE " + TABLE_NAME
                + " ( "
                + COlUMN_CODE + " TEXT , "
                + COlUMN_NAME + " TEXT , "
                + COlUMN_PARENT + " TEXT , "
                + COlUMN_HAS_CHILD + " INTEGER "
                + ")"
        );
        db.execSQL(sql);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and creates it again, which discards the cached rows
        // until the next fetch fills them.
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
        createDatabase(db);
    }

    /**
     * Reads the cursor from its first row to its last. No rows gives an empty list, not null.
     */
    private static List<ActivityArea> setProperty(Cursor cursor) {
        List<ActivityArea> activityAreas = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                ActivityArea activityArea = new ActivityArea();
                activityArea.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                activityArea.code = DatabaseHandler.getValueStr(cursor, COlUMN_CODE);
                activityArea.parent = DatabaseHandler.getValueStr(cursor, COlUMN_PARENT);
                int hasChild = DatabaseHandler.getValueInt(cursor, COlUMN_HAS_CHILD);
                // Only a stored value of 1 counts as true; 0 and any other value read as false.
                activityArea.hasChild = hasChild == 1;

                activityAreas.add(activityArea);
            } while (cursor.moveToNext());
        }
        return activityAreas;
    }

    private static List<ActivityArea> select(SQLiteDatabase db, String sql, String[] selectionArgs) {
        // The cursor is closed in the finally block even if mapping a row throws.
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    private static void insert(SQLiteDatabase db, final ActivityArea activityArea) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_CODE, activityArea.code);
        values.put(COlUMN_NAME, activityArea.name);
        values.put(COlUMN_PARENT, activityArea.parent);
        // The flag is stored as the string "1" or "0"; the column's INTEGER type makes SQLite save
        // it as 1 or 0, which is what setProperty compares.
        values.put(COlUMN_HAS_CHILD, activityArea.hasChild ? "1" : "0");

        db.insert(TABLE_NAME, null, values);
    }


    public static List<ActivityArea> select(final Context context, final String parent) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();

        String sql;
        // The parent code is passed as a bound argument rather than joined into the SQL text.
        sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_PARENT + "=?";
        List<ActivityArea> items;
        items = select(db, sql, new String[]{String.valueOf(parent)});
        db.close();

        return items;
    }

    public static ActivityArea selectWithCode(final Context context, final String code) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();

        String sql;
        sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CODE + "=?";
        List<ActivityArea> items;
        items = select(db, sql, new String[]{String.valueOf(code)});
        db.close();

        // Returns null when no row has this code.
        if (items.isEmpty())
            return null;

        return items.get(0);
    }


    public static void insertAll(final Context context, List<ActivityArea> activityAreas) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        db.beginTransaction();

        // Every row is deleted inside the transaction before the new ones are inserted. An empty
        // list therefore leaves the table empty.
        db.delete(TABLE_NAME, null, null);
        for (ActivityArea item : activityAreas) {
            insert(db, item);
        }

        // The deletion and inserts are committed together when endTransaction runs after the
        // transaction has been marked successful.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
