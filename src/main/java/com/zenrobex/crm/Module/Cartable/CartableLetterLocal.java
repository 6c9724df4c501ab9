/*
 * Keeps the letters of each cartable in a local SQLite table and reads them back. createDatabase
 * builds the table, and updateDatabase drops and rebuilds it, so a version change discards every
 * cached letter. insert replaces the rows of one cartable inside a single transaction, turning
 * each letter into ContentValues with its attachment list written as JSON by Gson. select reads
 * the rows of one cartable id through setProperty, which parses that JSON back into string pairs.
 * Each public method opens its own DatabaseHandler and closes the database before it returns.
 */
package com.zenrobex.crm.Module.Cartable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class CartableLetterLocal implements IModel {
    public static final String TABLE_NAME = "TB_RVCRM_02_02";
    public static final String COlUMN_ID = "F01";
    public static final String COlUMN_ID_STEP = "F02";
    public static final String COlUMN_ID_CARTABLE = "F03";
    public static final String COlUMN_DATE = "F04";
    public static final String COlUMN_FROM = "F05";
    public static final String COlUMN_FROM_PICTURE = "F06";
    public static final String COlUMN_FROM_NAME = "F07";
    public static final String COlUMN_TO = "F08";
    public static final String COlUMN_TEXT = "F09";
    public static final String COlUMN_MODE = "F10";
    public static final String COlUMN_MODE_CODE = "F11";
    public static final String COLUMN_ATTACH = "F12";

    public CartableLetterLocal() {
    }

    @Override
    public void createDatabase(SQLiteDatabase db) {
        String script = "CREATE TABLE " + TABLE_NAME + " ( " +
                COlUMN_ID + " INTEGER , " +
                COlUMN_ID_STEP + " INTEGER , " +
                COlUMN_ID_CARTABLE + " INTEGER , " +
                COlUMN_DATE + " TEXT , " +
                COlUMN_FROM + " TEXT , " +
                COlUMN_FROM_PICTURE + " TEXT , " +
                COlUMN_FROM_NAME + " TEXT , " +
                COlUMN_TO + " TEXT , " +
                COlUMN_TEXT + " TEXT , " +
                COlUMN_MODE + " TEXT , " +
                COlUMN_MODE_CODE + " TEXT , " +
                COLUMN_ATTACH + " TEXT )";
        db.execSQL(script);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored rows are not migrated; the table comes back empty and is refilled only by later
        // calls to insert.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    /**
     * Maps every cursor row to a CartableLetter, reading each column by name through the
     * DatabaseHandler helpers; an empty cursor yields an empty list.
     */
    private static List<CartableLetter> setProperty(Cursor cursor) {
        List<CartableLetter> items = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                CartableLetter item = new CartableLetter();
                item.id = DatabaseHandler.getValueInt(cursor, COlUMN_ID);
                item.id_step = DatabaseHandler.getValueInt(cursor, COlUMN_ID_STEP);
                item.id_cartable = DatabaseHandler.getValueInt(cursor, COlUMN_ID_CARTABLE);
                item.date = DatabaseHandler.getValueStr(cursor, COlUMN_DATE);

                item.from = DatabaseHandler.getValueStr(cursor, COlUMN_FROM);
                item.fromPicture = DatabaseHandler.getValueStr(cursor, COlUMN_FROM_PICTURE);
                item.fromName = DatabaseHandler.getValueStr(cursor, COlUMN_FROM_NAME);

                item.to = DatabaseHandler.getValueStr(cursor, COlUMN_TO);
                item.text = DatabaseHandler.getValueStr(cursor, COlUMN_TEXT);
                item.mode = DatabaseHandler.getValueStr(cursor, COlUMN_MODE);
                item.modeCode = DatabaseHandler.getValueStr(cursor, COlUMN_MODE_CODE);

                // The attachment column holds a JSON array of two-element arrays, so
                // [["a","b"],["c","d"]] becomes two String[] pairs, {"a","b"} and {"c","d"}.
                String attach = DatabaseHandler.getValueStr(cursor, COLUMN_ATTACH);
                try {
                    JSONArray jsonArray = new JSONArray(attach);
                    for (int i = 0; i <= jsonArray.length() - 1; i++) {
                        item.attach.add(new String[]{jsonArray.getJSONArray(i).getString(0), jsonArray.getJSONArray(i).getString(1)});
                    }
                } catch (Exception ex) {
                }

                items.add(item);
            } while (cursor.moveToNext());
        }

        return items;
    }

    /**
     * The finally block closes the cursor even when mapping a row throws.
     */
    private static List<CartableLetter> select(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    public static List<CartableLetter> select(Context context, int id_cartable) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        // The id is an int, so it is concatenated straight into the WHERE clause of the raw query.
        List<CartableLetter> list = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_ID_CARTABLE + "=" + id_cartable);
        db.close();
        return list;
    }

    public static void deleteByCartableId(Context context, int id_cartable) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        db.delete(TABLE_NAME, COlUMN_ID_CARTABLE + "=?", new String[]{String.valueOf(id_cartable)});
        db.close();
    }

    public static void insert(Context context, List<CartableLetter> list) {
        // An empty list returns at once, and the rows already stored for that cartable stay.
        if (list.isEmpty()) {
            return;
        }

        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        db.beginTransaction();

        // Only rows of the first item's cartable id are cleared, so the list is taken to hold one
        // cartable; a list for cartable 7 replaces every stored row of 7.
        db.delete(TABLE_NAME, COlUMN_ID_CARTABLE + "=?", new String[]{String.valueOf(list.get(0).id_cartable)});
        for (CartableLetter item : list) {
            insert(db, item);
        }

        // The transaction must be marked successful before endTransaction, or the delete and all
        // the inserts are rolled back together.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    private static void insert(SQLiteDatabase db, CartableLetter item) {
        db.insert(TABLE_NAME, null, getContentValues(item));
    }

    private static ContentValues getContentValues(CartableLetter item) {
        Gson gson = new Gson();

        ContentValues values = new ContentValues();
        values.put(COlUMN_ID, item.id);
        values.put(COlUMN_ID_STEP, item.id_step);
        values.put(COlUMN_ID_CARTABLE, item.id_cartable);
        values.put(COlUMN_DATE, item.date);
        values.put(COlUMN_FROM, item.from);
        values.put(COlUMN_FROM_PICTURE, item.fromPicture);
        values.put(COlUMN_FROM_NAME, item.fromName);
        values.put(COlUMN_TO, item.to);
        values.put(COlUMN_TEXT, item.text);
        values.put(COlUMN_MODE, item.mode);
        values.put(COlUMN_MODE_CODE, item.modeCode);
        // Gson writes the pair list as a JSON array of arrays, the same shape setProperty parses
        // back.
        values.put(COLUMN_ATTACH, gson.toJson(item.attach));

        return values;
    }
}
