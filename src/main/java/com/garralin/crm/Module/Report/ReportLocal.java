/*
 * Caches the report tree in a local SQLite table, where each row is a report or a folder that
 * points to its parent's code. select returns a parent's children with folders first;
 * selectWithCode looks up one row by its code. insertAll replaces the whole table with a new list
 * inside one transaction, and every public method opens its own database and closes it before
 * returning.
 */
package com.garralin.crm.Module.Report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class ReportLocal implements IModel {
    public final static String TABLE_NAME = "TB_RVCRM_06_01";
    public final static String COlUMN_CODE = "F01";
    public final static String COlUMN_PARENT = "F02";
    public final static String COlUMN_NAME = "F03";
    public final static String COlUMN_IS_FOLDER = "F04";
    public final static String COlUMN_IS_FILTER = "F05";
    public final static String COlUMN_CHILD_COUNT = "F06";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // The flags are INTEGER columns holding 0 or 1. Codes have no unique constraint, so
        // duplicates are possible.
        String CREATE_TABLE = "CREATE TABLE "
                + TABLE_NAME + " ( " + COlUMN_CODE + " TEXT , " + COlUMN_PARENT + " TEXT , " + COlUMN_NAME + " TEXT , " + COlUMN_IS_FOLDER + " INTEGER , " + COlUMN_IS_FILTER +
                " INTEGER , " + COlUMN_CHILD_COUNT + " INTEGER )";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading empties the cache; ReportListFragment then finds no rows and fetches from the
        // server.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    /**
     * An empty cursor returns an empty list. A flag counts as true only if it equals 1, so any
     * other stored value reads as false.
     */
    private static List<Report> setProperty(Cursor cursor) {
        List<Report> list = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                Report item = new Report();
                item.code = DatabaseHandler.getValueStr(cursor, COlUMN_CODE);
                item.parent = DatabaseHandler.getValueStr(cursor, COlUMN_PARENT);
                item.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                item.isFolder = DatabaseHandler.getValueInt(cursor, COlUMN_IS_FOLDER) == 1;
                item.isFilter = DatabaseHandler.getValueInt(cursor, COlUMN_IS_FILTER) == 1;
                item.childCount = DatabaseHandler.getValueInt(cursor, COlUMN_CHILD_COUNT);
                list.add(item);
            } while (cursor.moveToNext());
        }
        return list;
    }

    private static List<Report> select(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    private static void insert(SQLiteDatabase db, Report item) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_CODE, item.code);
        values.put(COlUMN_PARENT, item.parent);
        values.put(COlUMN_NAME, item.name);
        // The strings "1" and "0" are converted to integers by the INTEGER column affinity, so
        // setProperty reads them back as 1 and 0.
        values.put(COlUMN_IS_FOLDER, item.isFolder ? "1" : "0");
        values.put(COlUMN_IS_FILTER, item.isFilter ? "1" : "0");
        values.put(COlUMN_CHILD_COUNT, item.childCount);
        db.insert(TABLE_NAME, null, values);
    }

    public static List<Report> select(Context context, String parentId) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        // Sorting by the folder flag in descending order puts folders (1) ahead of reports (0);
        // the query fixes no order within each group.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_PARENT + "=? ORDER BY " + COlUMN_IS_FOLDER + " DESC " ;
        // A null parentId becomes the text "null" and matches only rows whose parent is that text.
        List<Report> list = select(db, sql, new String[]{String.valueOf(parentId)});
        db.close();
        return list;
    }

    public static Report selectWithCode(Context context, String code) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CODE + "=?";
        List<Report> list = select(db, sql, new String[]{String.valueOf(code)});
        db.close();

        // Returns null when no row matches; if the code appears more than once, the first row
        // returned wins.
        if (list.isEmpty()) return null;
        else return list.get(0);
    }

    public static void insertAll(Context context, List<Report> list) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        // A null where clause deletes every row, so afterwards the table holds exactly the given
        // list; an empty list leaves it empty.
        db.delete(TABLE_NAME, null, null);
        for (Report item : list) {
            insert(db, item);
        }
        // Marking the transaction successful before endTransaction commits it; without this call
        // the delete and the inserts would be rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
