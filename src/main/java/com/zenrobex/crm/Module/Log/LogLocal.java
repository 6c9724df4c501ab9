/*
 * Keeps a local SQLite copy of log entries in one table whose fourteen columns mirror the fields
 * of Log. Each read builds a query, runs it through the private select, and hands the cursor to
 * setProperty, which turns each row into a Log. Writes go through getContentValues, the reverse
 * mapping, so these two methods must list the same columns with the same encodings. insertOrUpdate
 * upserts a batch by id, and clear deletes rows using the same user-or-customer choice that select
 * makes.
 */
package com.zenrobex.crm.Module.Log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class LogLocal implements IModel {
    /**
     * All SQL in this class names the table and its columns only through these constants, so a
     * change here reaches create, read and write alike. An installed table keeps its old layout
     * until updateDatabase rebuilds it.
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
        // No column is declared as a key or NOT NULL, so F01 stays unique only because
        // insertOrUpdate calls exists before it inserts. Enum and boolean fields are stored as
        // INTEGER codes.
        String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( "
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
                        + COlUMN_IS_SYSTEM + " INTEGER "
                        + ")";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored: any upgrade drops the table and recreates it empty, so
        // every cached log is lost.
        String DELETE_TABLE = "DROP TABLE IF EXISTS " +
                TABLE_NAME;

        db.execSQL(DELETE_TABLE);
        createDatabase(db);
    }

    /**
     * Reads every row of the cursor, from the first, into a new Log, and an empty cursor gives an
     * empty list. The cursor is left open for the caller to close.
     */
    private static List<Log> setProperty(Cursor cursor) {
        List<Log> listData = new LinkedList<>();

        if (cursor.moveToFirst()) {
            while (true) {
                Log model = new Log();

                model.id = DatabaseHandler.getValueInt(cursor, COlUMN_ID);
                // Stored integer codes are turned back into enum values with getValue, the inverse
                // of what getContentValues writes.
                model.mode = Log.logMode.getValue(DatabaseHandler.getValueInt(cursor, COlUMN_MODE));
                model.title = DatabaseHandler.getValueStr(cursor, COlUMN_TITLE);
                model.text = DatabaseHandler.getValueStr(cursor, COlUMN_TEXT);
                model.date = DatabaseHandler.getValueStr(cursor, COlUMN_DATE);
                model.userCode = DatabaseHandler.getValueStr(cursor, COlUMN_USER_CODE);
                model.userPicture = DatabaseHandler.getValueStr(cursor, COlUMN_USER_PICTURE);
                model.userName = DatabaseHandler.getValueStr(cursor, COlUMN_USER_NAME);
                model.customerCode = DatabaseHandler.getValueStr(cursor, COlUMN_CUSTOMER_CODE);
                model.customerPicture = DatabaseHandler.getValueStr(cursor, COlUMN_CUSTOMER_PICTURE);
                model.customerName = DatabaseHandler.getValueStr(cursor, COlUMN_CUSTOMER_NAME);
                model.linkCode = DatabaseHandler.getValueStr(cursor, COlUMN_LINK_CODE);
                model.linkType = Log.logLink.getValue(DatabaseHandler.getValueInt(cursor, COlUMN_LINK_TYPE));
                // Only the exact value 1 reads as true; 0 or any other stored number gives false.
                model.isSystem = DatabaseHandler.getValueInt(cursor, COlUMN_IS_SYSTEM) == 1;

                listData.add(model);

                if (cursor.moveToNext())
                    continue;
                else
                    break;
            }
        }
        return listData;
    }

    /**
     * custCode 0 means no customer and lists the user's own logs. For example, custCode 0 with
     * userCode "u7" runs WHERE F06=? with args {"u7"}, while custCode 42 runs WHERE F09=42 with no
     * args.
     */
    public static List<Log> select(Context context, int custCode, String userCode) {
        String query;
        String[] args = null;

        if (custCode == 0) {
            query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_USER_CODE + "=?";
            // String.valueOf turns a null userCode into the text "null", which is then matched
            // literally.
            args = new String[]{String.valueOf(userCode)};
        } else
            query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CUSTOMER_CODE + "=" + custCode;

        return select(context, query, args);
    }

    /**
     * Each call opens a fresh readable connection. The whole result is mapped into Log objects
     * before closing, so the returned list stays usable afterwards.
     */
    private static List<Log> select(Context context, String query, String[] args) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, args);

        List<Log> listData = setProperty(cursor);

        db.close();
        cursor.close();

        return listData;
    }

    public static void clear(Context context, int custCode, String userCode) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        db.beginTransaction();

        // Without a customer the user's own logs are cleared, as in select
        if (custCode == 0)
            db.delete(TABLE_NAME, COlUMN_USER_CODE + "=?", new String[]{String.valueOf(userCode)});
        else
            db.delete(TABLE_NAME, COlUMN_CUSTOMER_CODE + "=?", new String[]{String.valueOf(custCode)});

        // Marks the delete for commit; endTransaction without this mark would roll it back.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * mode and linkType are written as their getValue codes and isSystem as 1 or 0, the form
     * setProperty reads back. Because getValue is called on them, mode and linkType must be
     * non-null.
     */
    private static ContentValues getContentValues(Log model) {
        ContentValues values = new ContentValues();

        values.put(COlUMN_ID, model.id);
        values.put(COlUMN_MODE, model.mode.getValue());
        values.put(COlUMN_TITLE, model.title);
        values.put(COlUMN_TEXT, model.text);
        values.put(COlUMN_DATE, model.date);
        values.put(COlUMN_USER_CODE, model.userCode);
        values.put(COlUMN_USER_PICTURE, model.userPicture);
        values.put(COlUMN_USER_NAME, model.userName);
        values.put(COlUMN_CUSTOMER_CODE, model.customerCode);
        values.put(COlUMN_CUSTOMER_PICTURE, model.customerPicture);
        values.put(COlUMN_CUSTOMER_NAME, model.customerName);
        values.put(COlUMN_LINK_CODE, model.linkCode);
        values.put(COlUMN_LINK_TYPE, model.linkType.getValue());
        values.put(COlUMN_IS_SYSTEM, (model.isSystem ? 1 : 0));

        return values;
    }

    private static void insert(SQLiteDatabase db, Log model) {
        ContentValues values = getContentValues(model);

        db.insert(TABLE_NAME, null, values);
    }

    private static void update(SQLiteDatabase db, Log model) {
        ContentValues values = getContentValues(model);

        // Rewrites every column, F01 included with the same id, of all rows whose F01 equals
        // model.id.
        db.update(TABLE_NAME, values, COlUMN_ID + "=" + model.id, null);
    }

    /**
     * True when at least one row already carries model.id. It runs on the caller's connection, so
     * inside insertOrUpdate it also sees rows inserted earlier in the same transaction.
     */
    private static boolean exists(SQLiteDatabase db, Log model) {
        String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_ID + "=" + model.id;
        Cursor cursor = db.rawQuery(query, null);

        boolean isExists = (cursor.getCount() > 0);

        cursor.close();
        return isExists;
    }

    /**
     * Upserts each entry by id inside one transaction, so the batch commits together at
     * setTransactionSuccessful. If listData holds two entries with id 5, the first is inserted and
     * the second, found by exists, overwrites it.
     */
    public static void insertOrUpdate(Context context, List<Log> listData) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        db.beginTransaction();

        for (Log model : listData) {
            if (exists(db, model))
                update(db, model);
            else
                insert(db, model);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

}
