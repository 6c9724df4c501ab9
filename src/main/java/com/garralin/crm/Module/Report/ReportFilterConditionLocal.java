/*
 * Keeps report filter conditions in a local SQLite table, one row per condition, tagged with the
 * report they belong to. createDatabase builds the table and updateDatabase drops and rebuilds it.
 * select(Context, reportId) opens a readable database, runs a parameterized query, turns the rows
 * into objects through setProperty, then closes the database. insertAll replaces a report's
 * conditions inside one transaction: it deletes that report's rows first, then inserts each item.
 */
package com.garralin.crm.Module.Report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterConditionLocal implements IModel {
    public final static String TABLE_NAME = "TB_RVCRM_06_02";
    public final static String COlUMN_UID = "F01";
    public final static String COlUMN_REPORT_ID = "F02";
    public final static String COlUMN_TABLE_NAME = "F03";
    public final static String COlUMN_FIELD_NAME = "F04";
    public final static String COlUMN_VALUE1 = "F05";
    public final static String COlUMN_VALUE2 = "F06";
    public final static String COlUMN_LANGUAGE = "F07";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // UID is INTEGER and every other column is TEXT. There is no key or unique constraint, so
        // duplicate rows can sit side by side; replacing a report's rows depends on insertAll
        // deleting before it inserts.
        String CREATE_TABLE = "CREATE TABLE "
                + TABLE_NAME + " ( "
                + COlUMN_UID + " INTEGER , "
                + COlUMN_REPORT_ID + " TEXT , "
                + COlUMN_TABLE_NAME + " TEXT , "
                + COlUMN_FIELD_NAME + " TEXT , "
                + COlUMN_VALUE1 + " TEXT , "
                + COlUMN_VALUE2 + " TEXT , "
                + COlUMN_LANGUAGE + " TEXT ) ";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, whatever the versions, discards every stored condition. They come back only
        // when insertAll runs again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    /**
     * Maps rows in cursor order and reads columns by name, so the query must return all seven
     * columns. An empty cursor makes moveToFirst false and returns an empty list, never null.
     */
    private static ArrayList<ReportFilterCondition> setProperty(Cursor cursor) {
        ArrayList<ReportFilterCondition> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ReportFilterCondition item = new ReportFilterCondition();
                item.UID = DatabaseHandler.getValueInt(cursor,COlUMN_UID);
                item.ReportId = DatabaseHandler.getValueStr(cursor,COlUMN_REPORT_ID);
                item.TableName = DatabaseHandler.getValueStr(cursor,COlUMN_TABLE_NAME);
                item.FieldName = DatabaseHandler.getValueStr(cursor,COlUMN_FIELD_NAME);
                item.Value1= DatabaseHandler.getValueStr(cursor,COlUMN_VALUE1);
                item.Value2 = DatabaseHandler.getValueStr(cursor,COlUMN_VALUE2);
                item.Language = DatabaseHandler.getValueStr(cursor,COlUMN_LANGUAGE);

                list.add(item);

            } while (cursor.moveToNext());
        }
        return list;
    }

    private static ArrayList<ReportFilterCondition> select(SQLiteDatabase db, String sql, String[] args) {
        // The cursor is closed in finally, so it is released even if mapping throws; closing the
        // database is left to the caller.
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    private static void insert(SQLiteDatabase db, ReportFilterCondition item) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_UID, item.UID);
        values.put(COlUMN_REPORT_ID, item.ReportId);
        values.put(COlUMN_TABLE_NAME, item.TableName);
        values.put(COlUMN_FIELD_NAME, item.FieldName);
        values.put(COlUMN_VALUE1, item.Value1);
        values.put(COlUMN_VALUE2,item.Value2);
        values.put(COlUMN_LANGUAGE,item.Language);
        db.insert(TABLE_NAME, null, values);
    }

    public static ArrayList<ReportFilterCondition> select(Context context, String reportId) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        // reportId is bound as an argument rather than joined into the SQL. A null reportId
        // becomes the text "null" through String.valueOf and matches only rows holding that text.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE "+ COlUMN_REPORT_ID +"=?";
        // The database is closed only after the list is built, so the returned objects do not
        // depend on an open cursor.
        ArrayList<ReportFilterCondition> list = select(db, sql, new String[]{String.valueOf(reportId)});
        db.close();
        return list;
    }

    public static void insertAll(Context context, String reportId, List<ReportFilterCondition> list) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getWritableDatabase();
        // The delete and all inserts commit together, so readers never see a report with half its
        // conditions. With an empty list the report's conditions are simply cleared.
        db.beginTransaction();
        // Only rows with this reportId are removed; each inserted row takes its report id from the
        // item's own ReportId.
        db.delete(TABLE_NAME,COlUMN_REPORT_ID+"=?",new String[]{reportId});
        for (ReportFilterCondition item : list) {
            insert(db, item);
        }
        // Without setTransactionSuccessful, endTransaction would roll back the delete and the
        // inserts.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
