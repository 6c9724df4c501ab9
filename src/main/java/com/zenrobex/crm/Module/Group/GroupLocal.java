/*
 * Caches customer groups in a local SQLite table with text columns for code, name and parent and
 * an integer column for hasChild. insertAll replaces the whole table in one transaction; select
 * reads the groups under a given parent, and selectWithCode reads one group by code. Each public
 * method opens its own DatabaseHandler connection and closes it before returning. A schema upgrade
 * drops the table and creates it empty again, so cached groups come back only through the next
 * insertAll.
 */
package com.zenrobex.crm.Module.Group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class GroupLocal implements IModel {
    public static final String TABLE_NAME = "TB_RVCRM_03_01";
    public static final String COlUMN_CODE = "F01";
    public static final String COlUMN_NAME = "F02";
    public static final String COlUMN_PARENT = "F03";
    public static final String COlUMN_HAS_CHILD = "F04";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_NAME + " ( ";
        sql += COlUMN_CODE + " TEXT , ";
        sql += COlUMN_NAME + " TEXT , ";
        sql += COlUMN_PARENT + " TEXT , ";
        sql += COlUMN_HAS_CHILD + " INTEGER ";
        sql += ")";
        db.execSQL(sql);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    private static List<Group> setProperty(Cursor cursor) {
        List<Group> result = new LinkedList<>();
        // An empty cursor gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                Group data = new Group();
                data.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                data.code = DatabaseHandler.getValueStr(cursor, COlUMN_CODE);
                data.parent = DatabaseHandler.getValueStr(cursor, COlUMN_PARENT);
                // hasChild is true only when the stored value is exactly 1; 0 or a missing value
                // gives false.
                data.hasChild = DatabaseHandler.getValueInt(cursor, COlUMN_HAS_CHILD) == 1;
                result.add(data);
            } while (cursor.moveToNext());
        }
        return result;
    }

    private static List<Group> select(SQLiteDatabase database, String sql, String[] args) {
        Cursor cursor = database.rawQuery(sql, args);
        // The cursor is closed in finally even if reading a row throws.
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    private static void insert(SQLiteDatabase db, Group data) {
        ContentValues cv = new ContentValues();
        cv.put(COlUMN_CODE, data.code);
        cv.put(COlUMN_NAME, data.name);
        cv.put(COlUMN_PARENT, data.parent);
        // Stored as "1" or "0" in an INTEGER column. SQLite's integer affinity keeps them as
        // numbers, which the == 1 check in setProperty reads back.
        cv.put(COlUMN_HAS_CHILD, (data.hasChild) ? "1" : "0");
        db.insert(TABLE_NAME, null, cv);
    }

    public static List<Group> select(Context context, String parent) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase database = databaseHandler.getReadableDatabase();
        // String.valueOf turns a null parent into the text "null", so the query then matches rows
        // whose parent is that string.
        List<Group> result = select(database, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_PARENT + "=?", new String[]{String.valueOf(parent)});
        database.close();
        return result;
    }

    public static Group selectWithCode(Context context, String code) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase database = databaseHandler.getReadableDatabase();
        List<Group> result = select(database, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CODE + "=?", new String[]{String.valueOf(code)});
        database.close();
        // With duplicate codes the first row returned wins; null when no row matches.
        if (result.isEmpty())
            return null;
        else
            return result.get(0);
    }

    public static void insertAll(Context context, List<Group> data) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase database = databaseHandler.getWritableDatabase();
        // The delete and the inserts share one transaction, which is marked successful only after
        // every row is inserted. An empty list leaves the table empty.
        database.beginTransaction();
        database.delete(TABLE_NAME, null, null);
        for (Group group : data)
            insert(database, group);
        database.setTransactionSuccessful();
        database.endTransaction();
        database.close();
    }
}
