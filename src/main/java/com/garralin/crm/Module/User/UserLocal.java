/*
 * Keeps a local cache of users in one SQLite table with four columns and reads it back as User
 * objects. selectAll and insertAll each open their own database through DatabaseHandler and close
 * it when they finish. select runs a raw query and hands the cursor to setProperty, which turns
 * each row into a User. insertAll replaces the whole table inside one transaction, calling insert
 * once per item. A schema upgrade drops the table and creates it again, so cached rows are lost on
 * any version change.
 */
package com.garralin.crm.Module.User;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class UserLocal implements IModel {

    /**
     * Each column constant is used in the CREATE statement, in the ContentValues keys and in the
     * cursor lookups, so renaming one changes all three places together.
     */
    public final static String TABLE_NAME = "TB_RVCRM_01_01";
    public final static String COlUMN_CUST_CODE = "F01";
    public final static String COlUMN_USER_CODE = "F02";
    public final static String COlUMN_NAME = "F03";
    public final static String COlUMN_PICTURE = "F04";

    @Override
    public void createDatabase(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " +
                COlUMN_CUST_CODE + " INTEGER , " +
                COlUMN_USER_CODE + " TEXT , " +
                COlUMN_NAME + " TEXT , " +
                COlUMN_PICTURE + " TEXT " +
                " )");
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cached data is thrown away instead of migrated; the table stays empty until the next
        // insertAll writes it again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }


    private static List<User> setProperty(Cursor cursor) {

        List<User> items = new LinkedList<>();

        // moveToFirst returns false for an empty result, so an empty table gives an empty list
        // rather than null.
        if (cursor.moveToFirst()) {
            do {
                User user = new User();
                user.cust_code = DatabaseHandler.getValueInt(cursor, COlUMN_CUST_CODE);
                user.user_code = DatabaseHandler.getValueStr(cursor, COlUMN_USER_CODE);
                user.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                user.picture = DatabaseHandler.getValueStr(cursor, COlUMN_PICTURE);

                items.add(user);
            } while (cursor.moveToNext());
        }
        return items;
    }



    private static List<User> select(SQLiteDatabase db, String queryString) {
        Cursor cursor = db.rawQuery(queryString, null);
        // The finally block closes the cursor even if mapping a row throws.
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    private static void insert(SQLiteDatabase db, User item) {

        ContentValues values = new ContentValues();

        values.put(COlUMN_CUST_CODE, item.cust_code);
        values.put(COlUMN_USER_CODE, item.user_code);
        values.put(COlUMN_NAME, item.name);
        values.put(COlUMN_PICTURE, item.picture);

        db.insert(TABLE_NAME, null, values);
    }

    //region ==================================================================================== public static
    public static List<User> selectAll(Context context) {

        DatabaseHandler dbh = new DatabaseHandler(context);
        SQLiteDatabase db = dbh.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        List<User> items = select(db, query);

        db.close();

        return items;
    }

    public static void insertAll(Context context, List<User> items) {

        DatabaseHandler dbh = new DatabaseHandler(context);
        SQLiteDatabase db = dbh.getWritableDatabase();

        // The delete and every insert share one transaction; setTransactionSuccessful must run
        // before endTransaction, or the changes are rolled back and the table keeps its old rows.
        // Passing an empty list leaves the table empty.
        db.beginTransaction();

        db.delete(TABLE_NAME, null, null);
        for (User item : items) {
            insert(db, item);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }
    //endregion
}
