/*
 * Keeps a local SQLite copy of the letters that belong to a cartable, so they can be read back
 * without a network call. insert replaces every row for one cartable id inside a single
 * transaction, and select reads rows back by that id. Each row becomes a CartableLetter through
 * setProperty. The attach list is stored as a Gson JSON array of string pairs and parsed back with
 * org.json. createDatabase and updateDatabase are the IModel hooks that build the table and, on
 * any version change, rebuild it.
 */
package com.garralin.crm.Module.Cartable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class CartableLetterLocal implements IModel {

    /**
     * Table and column names shared by the CREATE statement, the cursor reads in setProperty and
     * the ContentValues keys, so a rename must stay consistent across all three.
     */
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

    @Override
    public void createDatabase(SQLiteDatabase sqLiteDatabase) {
        // The table has no primary key or unique constraint, so duplicate letter ids are possible;
        // insert avoids them by deleting a cartable's rows before writing its list.
        String str = "CREATE TABLE " + TABLE_NAME + " ( " +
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
                COLUMN_ATTACH + " TEXT " +
                ")";
        sqLiteDatabase.execSQL(str);
    }

    @Override
    public void updateDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change drops the table and its cached rows, then recreates it empty, so
        // letters come back only after the next insert.
        String str = "DROP TABLE IF EXISTS " + TABLE_NAME;
        sqLiteDatabase.execSQL(str);
        createDatabase(sqLiteDatabase);
    }

    /**
     * Builds one CartableLetter per cursor row, in cursor order. An empty cursor gives an empty
     * list. The cursor is not closed here; the caller closes it.
     */
    private static List<CartableLetter> setProperty(Cursor cursor) {
        List<CartableLetter> l = new LinkedList<>();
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
                String sAttach = DatabaseHandler.getValueStr(cursor, COLUMN_ATTACH);
                // The attach column holds JSON such as [["a.pdf","url1"],["b.jpg","url2"]], which
                // gives two pairs appended to item.attach. Null or malformed JSON throws and is
                // ignored, so any pairs parsed before the failure are kept and the letter is still
                // added.
                try {
                    JSONArray groo = new JSONArray(sAttach);
                    for (int i = 0; i <= groo.length() - 1; i++) {
                        item.attach.add(new String[]{groo.getJSONArray(i).getString(0),groo.getJSONArray(i).getString(1)});
                    }
                } catch (Exception ex) {
                }
                l.add(item);
            } while (cursor.moveToNext());
        }
        return l;
    }

    /**
     * Runs a raw query and closes the cursor in finally, even if mapping throws.
     */
    private static List<CartableLetter> select(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            List<CartableLetter> list = CartableLetterLocal.setProperty(cursor);
            return list;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the letters stored for one cartable id, or an empty list if none are stored. The id
     * is an int, so joining it into the SQL text cannot change the query's shape.
     */
    public static List<CartableLetter> select(Context context, int id_cartable) {
        DatabaseHandler dbh = new DatabaseHandler(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        List<CartableLetter> list = CartableLetterLocal.select(db, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_ID_CARTABLE + "=" + id_cartable);
        db.close();
        return list;
    }

    public static void deleteByCartableId(Context context, int id_cartable) {
        DatabaseHandler dbh = new DatabaseHandler(context);
        SQLiteDatabase db = dbh.getReadableDatabase();
        // Removes every cached letter of the given cartable; the other cartables' rows stay.
        db.delete(TABLE_NAME, COlUMN_ID_CARTABLE + "=?", new String[]{String.valueOf(id_cartable)});
        db.close();
    }

    /**
     * An empty list returns before the database is opened, so the rows of that cartable are left
     * untouched.
     */
    public static void insert(Context context, List<CartableLetter> list) {
        if (list.size() == 0)
            return;

        DatabaseHandler dbh = new DatabaseHandler(context);
        SQLiteDatabase db = dbh.getWritableDatabase();
        // The delete and all the inserts commit together, so a reader never sees half-replaced
        // rows for the cartable.
        db.beginTransaction();
        // The rows to delete are chosen by the first item's id_cartable, so the list is expected
        // to hold letters of one cartable only.
        db.delete(TABLE_NAME, COlUMN_ID_CARTABLE + "=?", new String[]{String.valueOf(list.get(0).id_cartable)});
        for (CartableLetter item :list) {
            CartableLetterLocal.insert(db, item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    private static void insert(SQLiteDatabase db, CartableLetter item) {
        db.insert(TABLE_NAME, null, getContentValues(item));
    }

    /**
     * Maps every field of the letter to its column. For example, a letter with one attachment
     * stores [["a.pdf","url1"]] in the attach column.
     */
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
        // Gson writes each String[] as an inner JSON array, which is the shape setProperty reads
        // back with getString(0) and getString(1).
        values.put(COLUMN_ATTACH, gson.toJson(item.attach));
        return values;
    }
}
