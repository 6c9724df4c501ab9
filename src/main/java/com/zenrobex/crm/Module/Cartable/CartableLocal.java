/*
 * Keeps a local SQLite copy of cartable items in one table whose columns have coded names, which
 * the constants below map to readable ones. Lists are read by building a WHERE clause from a mode
 * and the current user, then turning each cursor row into a Cartable in setProperty. Writes go
 * through getContentValues, so both directions store booleans as 1 and 0. A row is identified by
 * its id together with its receive flag, so one message can be held once as received and once as
 * sent. Every public method opens its own database from DatabaseHandler and closes it before
 * returning.
 */
package com.zenrobex.crm.Module.Cartable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class CartableLocal implements IModel {
    /**
     * Column names are opaque codes and queries reach them through these constants, except in
     * setStar and setViewed, whose literal F01 is the same column as COlUMN_ID.
     */
    public static final String TABLE_NAME = "TB_RVCRM_02_01";
    public static final String COlUMN_ID = "F01";
    public static final String COlUMN_ID_STEP = "F02";
    public static final String COlUMN_TITLE = "F03";
    public static final String COlUMN_STARED = "F04";
    public static final String COlUMN_VIEWED = "F05";
    public static final String COlUMN_DATE = "F06";
    public static final String COlUMN_FROM = "F07";
    public static final String COlUMN_FROM_PICTURE = "F08";
    public static final String COlUMN_FROM_NAME = "F09";
    public static final String COlUMN_TO = "F10";
    public static final String COlUMN_TO_PICTURE = "F11";
    public static final String COlUMN_TO_NAME = "F12";
    public static final String COlUMN_IS_RECEIVE = "F13";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // The table has no primary key or unique constraint, so the rule of one row per id and
        // direction is kept only by the exists check in insertOrUpdate.
        String str_query = "";

        str_query += "CREATE TABLE " + CartableLocal.TABLE_NAME;
        str_query += " ( ";
        str_query += " " + CartableLocal.COlUMN_ID + " INTEGER ";
        str_query += " ," + CartableLocal.COlUMN_ID_STEP + " INTEGER ";
        str_query += " ," + CartableLocal.COlUMN_TITLE + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_STARED + " INTEGER ";
        str_query += " ," + CartableLocal.COlUMN_VIEWED + " INTEGER ";
        str_query += " ," + CartableLocal.COlUMN_DATE + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_FROM + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_FROM_PICTURE + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_FROM_NAME + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_TO + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_TO_PICTURE + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_TO_NAME + " TEXT ";
        str_query += " ," + CartableLocal.COlUMN_IS_RECEIVE + " INTEGER ";
        str_query += " )";
        db.execSQL(str_query);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Any version change, whatever oldVersion and newVersion are, drops the table with all its
        // stored rows and rebuilds it empty through createDatabase.
        db.execSQL("DROP TABLE IF EXISTS " + CartableLocal.TABLE_NAME);
        createDatabase(db);
    }

    /**
     * Returns an empty list when the cursor has no rows, because moveToFirst is then false and the
     * loop never runs; the cursor stays owned and closed by the caller.
     */
    private static List<Cartable> setProperty(Cursor res) {
        List<Cartable> array = new LinkedList<>();

        if (res.moveToFirst()) {
            do {
                Cartable item = new Cartable();
                item.id = DatabaseHandler.getValueInt(res, CartableLocal.COlUMN_ID);
                item.id_step = DatabaseHandler.getValueInt(res, CartableLocal.COlUMN_ID_STEP);
                item.title = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_TITLE);
                // Any stored value other than 1, including 0, reads back as false, which matches
                // the 1 and 0 written by getContentValues.
                item.stared = DatabaseHandler.getValueInt(res, CartableLocal.COlUMN_STARED) == 1;
                item.viewed = DatabaseHandler.getValueInt(res, CartableLocal.COlUMN_VIEWED) == 1;
                item.date = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_DATE);
                item.from = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_FROM);
                item.fromPicture = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_FROM_PICTURE);
                item.fromName = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_FROM_NAME);
                item.to = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_TO);
                item.toPicture = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_TO_PICTURE);
                item.toName = DatabaseHandler.getValueStr(res, CartableLocal.COlUMN_TO_NAME);
                item.isReceive = DatabaseHandler.getValueInt(res, CartableLocal.COlUMN_IS_RECEIVE) == 1;

                array.add(item);
            } while (res.moveToNext());
        }
        return array;
    }

    private static List<Cartable> select(SQLiteDatabase db, String query) {
        Cursor res = db.rawQuery(query, null);
        // The finally block closes the cursor even if mapping a row throws.
        try {
            return setProperty(res);
        } finally {
            res.close();
        }
    }

    // Escapes single quotes so a value can be placed inside a SQL string literal
    private static String escape(String value) {
        // Each single quote is doubled, so O'Neil becomes O''Neil and stays inside the quoted
        // literal; a null value gives the bare text null, which the surrounding quotes turn into
        // the string 'null'.
        return value == null ? "null" : value.replace("'", "''");
    }

    /**
     * filter must not be null, since isEmpty is called on it, and an empty filter adds no title
     * condition; for_user is read only by the two _USER modes.
     */
    public static List<Cartable> select(Context context, int mode, String filter, String for_user) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        // The current user's code is escaped once here and reused by every branch of the switch.
        String user = escape(UserCurrent.getInstance().usercode);

        String query = "";

        query += "SELECT * FROM " + CartableLocal.TABLE_NAME;

        // The mode's receive flag chooses received rows (1) or sent rows (0), and the mode's own
        // conditions are then appended after the trailing AND.
        query += " WHERE " + CartableLocal.COlUMN_IS_RECEIVE + "=" + (Cartable.isModeReceive(mode) ? "1" : "0") + " AND ";
        // Receive modes match the user in the to column and send modes match the user in the from
        // column; for example, MODE_RECEIVE_UNREAD builds WHERE F13=1 AND F10='user' AND F05=0.
        switch (mode) {
            case Cartable.MODE_RECEIVE_ALL:
                query += CartableLocal.COlUMN_TO + "='" + user + "'";
                break;
            case Cartable.MODE_RECEIVE_UNREAD:
                query += CartableLocal.COlUMN_TO + "='" + user + "'";
                query += " AND " + CartableLocal.COlUMN_VIEWED + "=0";
                break;
            case Cartable.MODE_RECEIVE_READ:
                query += CartableLocal.COlUMN_TO + "='" + user + "'";
                query += " AND " + CartableLocal.COlUMN_VIEWED + "=1";
                break;
            case Cartable.MODE_RECEIVE_STARED:
                query += CartableLocal.COlUMN_TO + "='" + user + "'";
                query += " AND " + CartableLocal.COlUMN_STARED + "=1";
                break;
            case Cartable.MODE_RECEIVE_USER:
                query += CartableLocal.COlUMN_TO + "='" + user + "'";
                query += " AND " + CartableLocal.COlUMN_FROM + "='" + escape(for_user) + "'";
                break;
            case Cartable.MODE_SEND_ALL:
                query += CartableLocal.COlUMN_FROM + "='" + user + "'";
                break;
            case Cartable.MODE_SEND_STARED:
                query += CartableLocal.COlUMN_FROM + "='" + user + "'";
                query += " AND " + CartableLocal.COlUMN_STARED + "=1";
                break;
            case Cartable.MODE_SEND_USER:
                query += CartableLocal.COlUMN_FROM + "='" + user + "'";
                query += " AND " + CartableLocal.COlUMN_TO + "='" + escape(for_user) + "'";
                break;
        }
        if (!filter.isEmpty()) {
            // The escaped filter is wrapped in % on both sides, so tax becomes F03 LIKE '%tax%'
            // and matches any title that contains it.
            query += " AND " + CartableLocal.COlUMN_TITLE + " LIKE '%" + escape(filter) + "%'";
        }
        // Rows come back with the highest step id first.
        query += " ORDER BY " + CartableLocal.COlUMN_ID_STEP + " DESC";

        List<Cartable> arrayList = select(db, query);

        // The cursor was already closed inside select, so only the database is left to close here.
        db.close();
        return arrayList;
    }

    public static void insertOrUpdate(Context context, List<Cartable> list) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        // All upserts run in one transaction; endTransaction commits only because
        // setTransactionSuccessful is called first, and without it the whole batch would roll
        // back.
        db.beginTransaction();

        for (Cartable item : list) {
            // An item already stored with the same id and receive flag is overwritten in full, and
            // any other item is inserted.
            if (exists(db, item))
                update(db, item);
            else
                insert(db, item);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public static void deleteAll(Context context) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        // A null where clause deletes every row in the table.
        db.delete(CartableLocal.TABLE_NAME, null, null);
        db.close();
    }

    public static void setStar(Context context, int id, boolean value) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        ContentValues values = new ContentValues();
        // The text 1 or 0 goes into an INTEGER column, where SQLite type affinity stores it as a
        // number, so the == 1 test in setProperty still holds.
        values.put(CartableLocal.COlUMN_STARED, value ? "1" : "0");
        // The match is on id alone, so both the received row and the sent row with that id change.
        db.update(CartableLocal.TABLE_NAME, values, "F01=" + id, null);
        db.close();
    }

    public static void setViewed(Context context, int id, boolean value) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CartableLocal.COlUMN_VIEWED, value ? "1" : "0");
        // Matches on id alone, as in setStar, so every row with this id is marked.
        db.update(CartableLocal.TABLE_NAME, values, "F01=" + id, null);
        db.close();
    }

    private static void insert(SQLiteDatabase db, Cartable item) {
        ContentValues values = getContentValues(item);
        db.insert(CartableLocal.TABLE_NAME, null, values);
    }

    private static void update(SQLiteDatabase db, Cartable item) {
        ContentValues values = getContentValues(item);

        // This where clause repeats the one in exists, so the row that exists counted is the one
        // replaced.
        String where = CartableLocal.COlUMN_ID + "=" + item.id;
        where += " AND " + CartableLocal.COlUMN_IS_RECEIVE + "=" + (item.isReceive ? "1" : "0");

        db.update(CartableLocal.TABLE_NAME, values, where, null);
    }

    private static boolean exists(SQLiteDatabase db, Cartable item) {
        String query = "SELECT * FROM " + CartableLocal.TABLE_NAME + " WHERE " + CartableLocal.COlUMN_ID + "=" + item.id;
        query += " AND " + CartableLocal.COlUMN_IS_RECEIVE + "=" + (item.isReceive ? "1" : "0");
        Cursor cursor = db.rawQuery(query, null);

        // Only the row count is used, and the selected columns are never read.
        boolean exist = (cursor.getCount() > 0);
        cursor.close();
        return exist;
    }

    private static ContentValues getContentValues(Cartable item) {
        // Every column is written, so an update also replaces the star and viewed flags with the
        // item's values.
        ContentValues values = new ContentValues();
        values.put(CartableLocal.COlUMN_ID, item.id);
        values.put(CartableLocal.COlUMN_ID_STEP, item.id_step);
        values.put(CartableLocal.COlUMN_TITLE, item.title);
        values.put(CartableLocal.COlUMN_STARED, item.stared ? 1 : 0);
        values.put(CartableLocal.COlUMN_VIEWED, item.viewed ? 1 : 0);
        values.put(CartableLocal.COlUMN_DATE, item.date);
        values.put(CartableLocal.COlUMN_FROM, item.from);
        values.put(CartableLocal.COlUMN_FROM_PICTURE, item.fromPicture);
        values.put(CartableLocal.COlUMN_FROM_NAME, item.fromName);
        values.put(CartableLocal.COlUMN_TO, item.to);
        values.put(CartableLocal.COlUMN_TO_PICTURE, item.toPicture);
        values.put(CartableLocal.COlUMN_TO_NAME, item.toName);
        values.put(CartableLocal.COlUMN_IS_RECEIVE, item.isReceive ? 1 : 0);
        return values;
    }
}
