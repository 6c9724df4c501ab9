/*
 * Caches places in one SQLite table, with code, name, parent and number in columns F01 to F04.
 * `insertAll` replaces the whole table inside one transaction. The public select methods each open
 * their own database, map rows through the cursor-based `setProperty`, and close the database
 * before returning. Parent names are not stored; the list queries join the table to itself and
 * return them under the alias F05.
 */
package com.garralin.crm.Module.Place;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class PlaceLocal implements IModel {

    public final static String TABLE_NAME = "TB_RVCRM_03_03";

    public final static String COlUMN_CODE = "F01";
    public final static String COlUMN_NAME = "F02";
    public final static String COlUMN_PARENT = "F03";
    public final static String COlUMN_NUMBER = "F04";
    /**
     * Not a table column: the list queries produce it as an alias of the parent row's name.
     */
    public final static String COlUMN_PARENT_NAME = "F05";


    @Override
    public void createDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " +
                COlUMN_CODE + " TEXT , " +
                COlUMN_NAME + " TEXT , " +
                COlUMN_PARENT + " TEXT , " +
                COlUMN_NUMBER + " TEXT )" );
    }

    /**
     * An upgrade discards every cached place; the table stays empty until the next `insertAll`.
     */
    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase( db );
    }

    /**
     * Reads every row of the cursor into a new `Place` and closes the cursor, so callers must not
     * reuse it. A cursor with no rows gives an empty list.
     */
    private static List<Place> setProperty(Cursor cursor) {
        List<Place> all = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                Place item = new Place();
                item.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                item.code = DatabaseHandler.getValueStr(cursor, COlUMN_CODE);
                item.parent = DatabaseHandler.getValueStr(cursor, COlUMN_PARENT);
                item.number = DatabaseHandler.getValueStr(cursor, COlUMN_NUMBER);
                item.parentName = DatabaseHandler.getValueStr(cursor, COlUMN_PARENT_NAME);
                all.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return all;
    }

    /**
     * Runs a query without bound arguments, so the SQL must already be complete.
     */
    private static List<Place> select(SQLiteDatabase db, String sqlQuery) {
        Cursor cursor = db.rawQuery(sqlQuery, null);
        return setProperty(cursor);
    }

    private static void insert(SQLiteDatabase db, final Place item) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_CODE, item.code);
        values.put(COlUMN_NAME, item.name);
        values.put(COlUMN_PARENT, item.parent);
        values.put(COlUMN_NUMBER, item.number);

        db.insert(TABLE_NAME, null, values);

    }

    /**
     * Returns places whose name or number contains `param` anywhere, ordered by name. For example,
     * "12" becomes the pattern "%12%" and matches the number "A120". An empty `param` gives "%%",
     * which matches every row whose name or number is not null.
     */
    public static List<Place> select(Context context, String param) {
        final DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();

        // The left join on T2.F01 = T1.F03 keeps places whose parent is missing from the table;
        // for them, `ifnull` returns '' as the parent name instead of null.
        String query = "select T1.*,ifnull(T2." + COlUMN_NAME + ",'') as " + COlUMN_PARENT_NAME+ " from " + TABLE_NAME + " as T1"+ " LEFT OUTER JOIN "+ TABLE_NAME + " as T2 on T2."+ COlUMN_CODE + "=T1." + COlUMN_PARENT + " where T1." +  COlUMN_NAME + " like ? or T1." + COlUMN_NUMBER + " like ? " + " order by T1."+ COlUMN_NAME;
        // The search text is bound as an argument so quotes in it cannot break the query
        String pattern = "%" + param + "%";
        List<Place> items = setProperty(db.rawQuery(query, new String[]{pattern, pattern}));

        db.close();

        return items;
    }

    public static List<Place> selectAll(Context context) {
        final DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();

        String query = "select T1.*,ifnull(T2." + COlUMN_NAME + ",'') as " + COlUMN_PARENT_NAME+ " from " + TABLE_NAME + " as T1"+ " LEFT OUTER JOIN "+ TABLE_NAME + " as T2 on T2."+ COlUMN_CODE + "=T1." + COlUMN_PARENT + " order by "+ COlUMN_NAME;
        // Same join as the search query but with no filter, so every cached place is returned.
        List<Place> items = select(db, query);

        db.close();

        return items;
    }

    /**
     * Returns the first row whose code equals `code`, or null when there is none. This query has
     * no join, so `parentName` is not filled from a parent row.
     */
    public static Place selectWithCode(Context context, final String code) {
        final DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        List<Place> items = setProperty(db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CODE + "=?", new String[]{String.valueOf(code)}));
        db.close();
        if (items.isEmpty()) {
            return null;
        } else {
            return items.get(0);
        }
    }

    /**
     * Replaces the cache with `items`: the delete and all inserts happen in one transaction. An
     * empty list leaves the table empty. `parentName` is not written, since only F01 to F04 exist.
     */
    public static void insertAll(Context context, final List<Place> items) {
        final DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        db.beginTransaction();
        db.delete(TABLE_NAME, null, null);

        for (final Place item : items) {
            insert(db, item);
        }
        // Without this call, `endTransaction` would roll back both the delete and the inserts.
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

}
