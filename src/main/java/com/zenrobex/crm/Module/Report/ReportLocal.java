/*
 * Caches the report tree in SQLite, one row per report or folder, holding its code, parent code,
 * name, folder and filter flags, and child count. Reads go through the private select, which maps
 * rows with setProperty and closes the cursor, and the public methods then close the database.
 * select returns a parent's children with folders first, and selectWithCode looks up one entry by
 * code. insertAll rebuilds the whole table from a list in one transaction, and an upgrade drops
 * and recreates it.
 */
package com.zenrobex.crm.Module.Report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class ReportLocal implements IModel {
    public static final String TABLE_NAME = "TB_RVCRM_06_01";
    public static final String COlUMN_CODE = "F01";
    public static final String COlUMN_PARENT = "F02";
    public static final String COlUMN_NAME = "F03";
    public static final String COlUMN_IS_FOLDER = "F04";
    public static final String COlUMN_IS_FILTER = "F05";
    public static final String COlUMN_CHILD_COUNT = "F06";

    /**
     * The flags are INTEGER columns holding 0 or 1, since SQLite has no boolean type; no key is
     * set, so codes may repeat.
     */
    public void createDatabase(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COlUMN_CODE + " TEXT , " +
                        COlUMN_PARENT + " TEXT , " +
                        COlUMN_NAME + " TEXT , " +
                        COlUMN_IS_FOLDER + " INTEGER , " +
                        COlUMN_IS_FILTER + " INTEGER , " +
                        COlUMN_CHILD_COUNT + " INTEGER " +
                        ")"
        );
    }

    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    //----------------------------------------------------------------------------------------------
//    private
    //----------------------------------------------------------------------------------------------
    private static List<Report> setProperty(Cursor c) {
        List<Report> list = new LinkedList<>();
        if (c.moveToFirst()) {
            do {
                Report model = new Report();
                model.code = DatabaseHandler.getValueStr(c, COlUMN_CODE);
                model.parent = DatabaseHandler.getValueStr(c, COlUMN_PARENT);
                model.name = DatabaseHandler.getValueStr(c, COlUMN_NAME);
                // Only a stored 1 reads as true; any other value, such as 0 or 2, reads as false.
                model.isFolder = DatabaseHandler.getValueInt(c, COlUMN_IS_FOLDER) == 1 ? true : false;
                model.isFilter = DatabaseHandler.getValueInt(c, COlUMN_IS_FILTER) == 1 ? true : false;
                model.childCount = DatabaseHandler.getValueInt(c, COlUMN_CHILD_COUNT);
                list.add(model);
            } while (c.moveToNext());
        }
        return list;
    }

    private static List<Report> select(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return setProperty(c);
        } finally {
            c.close();
        }
    }

    private static void insert(SQLiteDatabase db, Report model) {
        ContentValues cv = new ContentValues();
        cv.put(COlUMN_CODE, model.code);
        cv.put(COlUMN_PARENT, model.parent);
        cv.put(COlUMN_NAME, model.name);
        // The flags are put as the strings "1" and "0", but the INTEGER affinity of these columns
        // makes SQLite store them as the integers 1 and 0, which the == 1 check in setProperty
        // compares against.
        cv.put(COlUMN_IS_FOLDER, model.isFolder ? "1" : "0");
        cv.put(COlUMN_IS_FILTER, model.isFilter ? "1" : "0");
        cv.put(COlUMN_CHILD_COUNT, model.childCount);
        db.insert(TABLE_NAME, null, cv);
    }

    //----------------------------------------------------------------------------------------------
//    public
    //----------------------------------------------------------------------------------------------
    public static List<Report> select(Context context, String parent) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        // IS_FOLDER DESC puts 1 before 0, so folders list ahead of reports; order within each
        // group is not specified.
        List<Report> list = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_PARENT + "=? ORDER BY " + COlUMN_IS_FOLDER + " DESC ",
                new String[]{String.valueOf(parent)});
        db.close();
        return list;
    }

    public static Report selectWithCode(Context context, String code) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        List<Report> list = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CODE + "=?",
                new String[]{String.valueOf(code)});
        db.close();
        // Codes are not unique in the schema, so with several matches the first returned row wins;
        // no match gives null.
        if (list.isEmpty()) return null;
        else return list.get(0);
    }

    public static void insertAll(Context context, List<Report> list) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        // A null where clause deletes every row, so the list replaces the entire cache, and an
        // empty list leaves the table empty.
        db.delete(TABLE_NAME, null, null);
        for (Report model : list)
            insert(db, model);
        // Only this mark makes endTransaction commit the delete and the inserts together; without
        // it all of them roll back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
