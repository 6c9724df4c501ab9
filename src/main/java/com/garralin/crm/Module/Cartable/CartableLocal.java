/*
 * Keeps a local SQLite copy of cartable items in one table and maps rows to and from Cartable
 * objects. The schema methods create the table and, on any version change, drop and recreate it,
 * so stored rows do not survive an upgrade. Each public static method opens its own database
 * through DatabaseHandler and closes it before returning. Reads pass a built SQL string to the
 * private select, which turns cursor rows into Cartable objects through setProperty. Writes build
 * their values with getContentValues, and insertOrUpdate treats id plus the receive flag as a
 * row's identity.
 */
package com.garralin.crm.Module.Cartable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class CartableLocal implements IModel {

    public static final String TABLE_NAME = "TB_RVCRM_02_01";
    /**
     * The boolean fields stared, viewed and isReceive are stored in INTEGER columns as 1 or 0, and
     * setProperty treats only 1 as true.
     */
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
        // The table has no primary key or unique constraint, so one row per id and receive flag is
        // kept only because insertOrUpdate checks exists before inserting.
        String CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COlUMN_ID + " INTEGER , " +
                        COlUMN_ID_STEP + " INTEGER , " +
                        COlUMN_TITLE + " TEXT , " +
                        COlUMN_STARED + " INTEGER , " +
                        COlUMN_VIEWED + " INTEGER , " +
                        COlUMN_DATE + " TEXT , " +
                        COlUMN_FROM + " TEXT , " +
                        COlUMN_FROM_PICTURE + " TEXT , " +
                        COlUMN_FROM_NAME + " TEXT , " +
                        COlUMN_TO + " TEXT , " +
                        COlUMN_TO_PICTURE + " TEXT , " +
                        COlUMN_TO_NAME + " TEXT , " +
                        COlUMN_IS_RECEIVE + " INTEGER )";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped whatever oldVersion and newVersion are, so every local row is
        // discarded and must be loaded again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Create tables again
        createDatabase(db);
    }

    /**
     * Walks the cursor from its first row to its last and builds one Cartable per row. An empty
     * cursor gives an empty list, never null. The cursor is left open for the caller to close.
     */
    private static List<Cartable> setProperty(Cursor cursor) {
        List<Cartable> cartables = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                Cartable item = new Cartable();
                item.id = DatabaseHandler.getValueInt(cursor, COlUMN_ID);
                item.id_step = DatabaseHandler.getValueInt(cursor, COlUMN_ID_STEP);
                item.title = DatabaseHandler.getValueStr(cursor, COlUMN_TITLE);
                item.stared = (DatabaseHandler.getValueInt(cursor, COlUMN_STARED) == 1);
                item.viewed = (DatabaseHandler.getValueInt(cursor, COlUMN_VIEWED) == 1);
                item.date = DatabaseHandler.getValueStr(cursor, COlUMN_DATE);
                item.from = DatabaseHandler.getValueStr(cursor, COlUMN_FROM);
                item.fromPicture = DatabaseHandler.getValueStr(cursor, COlUMN_FROM_PICTURE);
                item.fromName = DatabaseHandler.getValueStr(cursor, COlUMN_FROM_NAME);
                item.to = DatabaseHandler.getValueStr(cursor, COlUMN_TO);
                item.toPicture = DatabaseHandler.getValueStr(cursor, COlUMN_TO_PICTURE);
                item.toName = DatabaseHandler.getValueStr(cursor, COlUMN_TO_NAME);
                item.isReceive = (DatabaseHandler.getValueInt(cursor, COlUMN_IS_RECEIVE) == 1);
                cartables.add(item);
            } while (cursor.moveToNext());
        }
        return cartables;
    }

    private static List<Cartable> select(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        // The finally block closes the cursor even when mapping a row throws.
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the query from the mode. Modes 1 to 5 filter on the recipient column matching the
     * current user, and modes 6 to 8 filter on the sender column. Cartable.isModeReceive picks
     * whether the receive flag must be 1 or 0. For example, mode 2 with search "abc" gives "...
     * WHERE F13=<flag> AND F10='<user>' AND F05=0 AND F03 LIKE ? ORDER BY F02 DESC" with args
     * ["%abc%"].
     */
    public static List<Cartable> select(Context context, int mode, String search, String entity) {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getReadableDatabase();

        String userCode = UserCurrent.getInstance().usercode;
        // user-entered values are bound as query arguments
        List<String> args = new LinkedList<>();
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_IS_RECEIVE + "=" + (Cartable.isModeReceive(mode) ? "1" : "0") + " AND ";
        switch (mode) {
            case 1:
                sql += COlUMN_TO + "='" + userCode + "'";
                break;
            case 2:
                sql += COlUMN_TO + "='" + userCode + "'" + " AND " + COlUMN_VIEWED + "=0";
                break;
            case 3:
                sql += COlUMN_TO + "='" + userCode + "'" + " AND " + COlUMN_VIEWED + "=1";
                break;
            case 4:
                sql += COlUMN_TO + "='" + userCode + "'" + " AND " + COlUMN_STARED + "=1";
                break;
            case 5:
                sql += COlUMN_TO + "='" + userCode + "'" + " AND " + COlUMN_FROM + "=?";
                // String.valueOf turns a null entity into the text "null", so a null entity
                // matches no real sender rather than throwing.
                args.add(String.valueOf(entity));
                break;

            case 6:
                sql += COlUMN_FROM + "='" + userCode + "'";
                break;
            case 7:
                sql += COlUMN_FROM + "='" + userCode + "'" + " AND " + COlUMN_STARED + "=1";
                break;
            case 8:
                sql += COlUMN_FROM + "='" + userCode + "' AND " + COlUMN_TO + "=?";
                args.add(String.valueOf(entity));
                break;
        }

        // The search must not be null. Pass an empty string to skip the title filter.
        if (!search.isEmpty()) {
            sql += " AND " + COlUMN_TITLE + " LIKE ?";
            args.add("%" + search + "%");
        }

        // Rows come back with the highest step id first.
        sql += " ORDER BY " + COlUMN_ID_STEP + " DESC";
        // Arguments are added in the order their placeholders appear: entity first, then the
        // search pattern.
        List<Cartable> cartables = select(db, sql, args.toArray(new String[0]));
        db.close();
        return cartables;
    }

    /**
     * Upserts the whole list inside one transaction. It is marked successful only after the loop,
     * so the batch commits together at endTransaction. If the list holds two items with the same
     * id and receive flag, the second one finds the first through exists and updates it.
     */
    public static void insertOrUpdate(Context context, List<Cartable> cartables) {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        db.beginTransaction();
        for (Cartable item : cartables) {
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
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        // Removes every row, both received and sent.
        db.delete(TABLE_NAME, null, null);
        db.close();
    }

    /**
     * Matches on id alone, so a received and a sent row sharing that id both change. The "1" or
     * "0" text is stored as an integer through the column's INTEGER affinity, so setProperty reads
     * it back as a boolean.
     */
    public static void setStar(Context context, int id, boolean value) {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(COlUMN_STARED, value ? "1" : "0");
        db.update(TABLE_NAME, newValues, COlUMN_ID + "=" + id, null);
        db.close();
    }

    /**
     * Updates the viewed column with the same id-only match as setStar.
     */
    public static void setViewed(Context context, int id, boolean value) {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        newValues.put(COlUMN_VIEWED, value ? "1" : "0");
        db.update(TABLE_NAME, newValues, COlUMN_ID + "=" + id, null);
        db.close();
    }

    private static void insert(SQLiteDatabase db, Cartable item) {
        ContentValues values = getContentValues(item);
        db.insert(TABLE_NAME, null, values);
    }

    private static void update(SQLiteDatabase db, Cartable item) {
        ContentValues values = getContentValues(item);
        // The WHERE clause uses the same id and receive-flag key as exists, so it rewrites exactly
        // the row exists found.
        db.update(TABLE_NAME, values, COlUMN_ID + "=" + item.id + " AND " + COlUMN_IS_RECEIVE + "=" + (item.isReceive ? "1" : "0"), null);
    }

    private static boolean exists(SQLiteDatabase db, Cartable item) {
        // A row counts as present only when both the id and the receive direction match.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_ID + "=" + item.id + " AND " + COlUMN_IS_RECEIVE + "=" + (item.isReceive ? "1" : "0");
        Cursor cursor = db.rawQuery(sql, null);
        boolean res = (cursor.getCount() > 0);
        cursor.close();
        return res;
    }

    /**
     * Fills all thirteen columns, including the key columns id and receive flag, so an update
     * rewrites the key with the same values it matched on.
     */
    private static ContentValues getContentValues(Cartable item) {
        ContentValues cv = new ContentValues();
        cv.put(COlUMN_ID, item.id);
        cv.put(COlUMN_ID_STEP, item.id_step);
        cv.put(COlUMN_TITLE, item.title);
        cv.put(COlUMN_STARED, item.stared ? 1 : 0);
        cv.put(COlUMN_VIEWED, item.viewed ? 1 : 0);
        cv.put(COlUMN_DATE, item.date);
        cv.put(COlUMN_FROM, item.from);
        cv.put(COlUMN_FROM_PICTURE, item.fromPicture);
        cv.put(COlUMN_FROM_NAME, item.fromName);
        cv.put(COlUMN_TO, item.to);
        cv.put(COlUMN_TO_PICTURE, item.toPicture);
        cv.put(COlUMN_TO_NAME, item.toName);
        cv.put(COlUMN_IS_RECEIVE, item.isReceive ? 1 : 0);
        return cv;
    }
}
