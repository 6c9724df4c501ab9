/*
 * Keeps a local SQLite copy of the user list in one table whose four columns mirror the User
 * fields. Writers call insertAll, which wipes the table and writes the whole list inside one
 * transaction, so the table holds the last full list given. Readers call selectAll, which maps
 * every row back to a User through setProperty. Each public method opens its own DatabaseHandler
 * connection and closes it before returning.
 */
package com.zenrobex.crm.Module.User;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class UserLocal implements IModel {

    public static final String TABLE_NAME = "TB_RVCRM_01_01";
    public static final String COlUMN_CUST_CODE = "F01";
    public static final String COlUMN_USER_CODE = "F02";
    public static final String COlUMN_NAME = "F03";
    public static final String COlUMN_PICTURE = "F04";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
                COlUMN_CUST_CODE + " INTEGER , " +
                COlUMN_USER_CODE + " TEXT , " +
                COlUMN_NAME + " TEXT , " +
                COlUMN_PICTURE + " TEXT " +
                ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the cached rows; they come back only with the next insertAll.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    private static List<User> setProperty(Cursor cursor) {
        List<User> users = new LinkedList<>();

        // moveToFirst returns false on an empty result, so an empty table yields an empty list
        // rather than one blank User.
        if (cursor.moveToFirst()) {
            do {
                User _Item = new User();
                _Item.cust_code = DatabaseHandler.getValueInt(cursor, COlUMN_CUST_CODE);
                _Item.user_code = DatabaseHandler.getValueStr(cursor, COlUMN_USER_CODE);
                _Item.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                _Item.picture = DatabaseHandler.getValueStr(cursor, COlUMN_PICTURE);
                users.add(_Item);
            } while (cursor.moveToNext());
        }

        return users;
    }

    private static List<User> select(SQLiteDatabase db, String query) {
        Cursor cursor = db.rawQuery(query, null);
        // The finally block closes the cursor even when a column read throws.
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    private static void insert(SQLiteDatabase db, User data) {
        ContentValues _ContentValues = new ContentValues();
        _ContentValues.put(COlUMN_CUST_CODE, data.cust_code);
        _ContentValues.put(COlUMN_USER_CODE, data.user_code);
        _ContentValues.put(COlUMN_NAME, data.name);
        _ContentValues.put(COlUMN_PICTURE, data.picture);
        db.insert(TABLE_NAME, null, _ContentValues);
    }

    public static List<User> selectAll(Context context) {
        SQLiteDatabase db = new DatabaseHandler(context).getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        List<User> users = select(db, query);

        db.close();
        return users;
    }

    public static void insertAll(Context context, List<User> datas) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        db.beginTransaction();

        // Deleting every row first makes the call a full replace: passing an empty list leaves the
        // table empty.
        db.delete(TABLE_NAME, null, null);
        for (User data : datas) {
            insert(db, data);
        }

        // Marking the transaction successful before endTransaction is what commits the delete and
        // all inserts together; without it endTransaction rolls them all back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
