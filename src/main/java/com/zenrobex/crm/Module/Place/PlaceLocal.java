/*
 * Caches places in a local SQLite table and reads them back for lookup and search. insertAll
 * replaces the whole table with a server list. Each public select method opens a database, runs
 * its query through the private select and setProperty(Cursor) helpers, then closes the database.
 * The two list queries join the table to itself so that each place also carries the name of its
 * parent.
 */
package com.zenrobex.crm.Module.Place;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class PlaceLocal implements IModel {
    public static final String TABLE_NAME = "TB_RVCRM_03_03";
    public static final String COlUMN_CODE = "F01";
    public static final String COlUMN_NAME = "F02";
    public static final String COlUMN_PARENT = "F03";
    public static final String COlUMN_NUMBER = "F04";
    /**
     * Has no column in the created table; it exists only as the alias produced by the self-join in
     * the list queries.
     */
    public static final String COlUMN_PARENT_NAME= "F05";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        String CREATE_TABLE_TB_LIST_ITEM = "CREATE TABLE " + TABLE_NAME + " ( "
                + COlUMN_CODE + " TEXT" + " , "
                + COlUMN_NAME + " TEXT" + " , "
                + COlUMN_PARENT + " TEXT" + " , "
                + COlUMN_NUMBER + " TEXT"
                + " )";
        db.execSQL(CREATE_TABLE_TB_LIST_ITEM);

    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: the table is dropped and recreated empty, to be refilled by
        // the next insertAll.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    // -------------------------------------- Database ------------------------------------------

    private static List<Place> setProperty(Cursor cursor) {
        List<Place> dataout = new LinkedList<>();
        // moveToFirst is false for an empty result, which gives an empty list without reading any
        // row.
        if (cursor.moveToFirst()) {
            do {
                Place item = new Place();
                item.name = DatabaseHandler.getValueStr(cursor, COlUMN_NAME);
                item.code = DatabaseHandler.getValueStr(cursor, COlUMN_CODE);
                item.parent = DatabaseHandler.getValueStr(cursor, COlUMN_PARENT);
                item.number = DatabaseHandler.getValueStr(cursor, COlUMN_NUMBER);
                item.parentName=DatabaseHandler.getValueStr(cursor,COlUMN_PARENT_NAME);
                dataout.add(item);
            } while (cursor.moveToNext());
        }
        return dataout;
    }

    // ---------------------------------------------- Select --------------------------------------------

    private static List<Place> select(SQLiteDatabase db, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        // The cursor is closed as soon as its rows are copied into Place objects, so the returned
        // list stays usable after the database is closed.
        List<Place> dataOut = setProperty(cursor);
        cursor.close();
        return dataOut;
    }
    // ---------------------------------------------- Insert --------------------------------------------

    private static void insert(SQLiteDatabase db, Place value) {
        ContentValues cv = new ContentValues();
        cv.put(COlUMN_CODE, value.code);
        cv.put(COlUMN_NAME, value.name);
        cv.put(COlUMN_PARENT, value.parent);
        cv.put(COlUMN_NUMBER, value.number);
        db.insert(TABLE_NAME, null, cv);
    }
    //------------------------------------- Select All -----------------------------------------------------------------------

    public static List<Place> select(Context context, String query) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        // Wraps the text in % wildcards so it matches anywhere in the name or the number. An empty
        // query becomes %% and matches every row whose name or number is not null.
        String pattern = "%" + query + "%";
        // When a row's parent equals another row's code, T2 is that other row and F05 is its name.
        // For example, parent B with row B named North gives parentName North. With no match,
        // ifnull turns the missing name into an empty string.
        List<Place> dataout = select(db, "select T1.*,ifnull(T2.F02,'') as F05 from TB_RVCRM_03_03 as T1 LEFT OUTER JOIN TB_RVCRM_03_03 as T2 on T2.F01=T1.F03 where T1.F02 like ? or T1.F04 like ?  order by T1.F02", pattern, pattern);
        db.close();

        return dataout;
    }

    public static List<Place> selectAll(Context context) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        List<Place> dataout = select(db, "select T1.*,ifnull(T2.F02,'') as F05 from TB_RVCRM_03_03 as T1 LEFT OUTER JOIN TB_RVCRM_03_03 as T2 on T2.F01=T1.F03 order by F02");
        db.close();

        return dataout;
    }

    public static Place selectWithCode(Context context, String code) {
        DatabaseHandler database = new DatabaseHandler(context);
        SQLiteDatabase db = database.getReadableDatabase();
        // Returns the first row whose code matches, or null when none does; unlike the list
        // queries, this one has no self-join.
        List<Place> dataout = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE F01=?", String.valueOf(code));
        db.close();

        if (dataout.isEmpty()) {
            return null;
        } else {
            return dataout.get(0);
        }
    }
    //------------------------------------- Insert All -----------------------------------------------------------------------

    public static void insertAll(Context context, List<Place> listItem) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        // The delete and all inserts run in one transaction, so the table goes from the old list
        // to the new one in a single commit. An empty list leaves the table empty.
        db.beginTransaction();
        db.delete(TABLE_NAME, null, null);
        for (Place value : listItem) {
            insert(db, value);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }
}
