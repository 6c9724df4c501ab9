/*
 * Caches one fetched ReportData per report in a local SQLite table. insert replaces any row with
 * the same report id inside one transaction, select reads it back, updateChartType changes only
 * the stored chart type and delete removes the row. The x and y value lists are stored as JSON
 * text written by Gson and parsed back with Gson on read. Each public method opens its own
 * database through DatabaseHandler and closes it before returning.
 */
package com.zenrobex.crm.Module.Report;

import static com.zenrobex.crm.Service.DatabaseHandler.getValueStr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ReportDataLocal implements IModel {

    /**
     * Every column is plain TEXT with no key or unique constraint. One row per report id holds
     * only because insert deletes before it adds.
     */
    public static final String TABLE_NAME = "TB_RVCRM_06_03";
    public static final String COlUMN_REPORT_ID = "F01";
    public static final String COlUMN_TITLE = "F02";
    public static final String COlUMN_X_VALUE_STR = "F03";
    public static final String COlUMN_Y_VALUE_STR = "F04";
    public static final String COlUMN_X_VALUES = "F05";
    public static final String COlUMN_Y_VALUES = "F06";
    public static final String COlUMN_CHART_TYPE = "F07";
    public static final String COlUMN_LAST_UPDATE_DATE = "F08";
    public static final String COlUMN_LAST_UPDATE_TIME = "F09";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COlUMN_REPORT_ID + " TEXT , " +
                        COlUMN_TITLE + " TEXT , " +
                        COlUMN_X_VALUE_STR + " TEXT , " +
                        COlUMN_Y_VALUE_STR + " TEXT , " +
                        COlUMN_X_VALUES + " TEXT , " +
                        COlUMN_Y_VALUES + " TEXT , " +
                        COlUMN_CHART_TYPE + " TEXT , " +
                        COlUMN_LAST_UPDATE_DATE + " TEXT , " +
                        COlUMN_LAST_UPDATE_TIME + " TEXT" +
                " )");
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of schema version drops the table, so all cached report data is lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    /**
     * Builds one ReportData per cursor row; an empty cursor gives an empty list. The stored JSON
     * arrays become lists again: for example, the text ["A","B"] gives xValues of two strings and
     * [3,5] gives yValues 3 and 5.
     */
    private static List<ReportData> setProperty(Cursor cursor) {
        Gson gson = new Gson();
        List<ReportData> result = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                ReportData model = new ReportData();
                model.reportId = getValueStr(cursor, COlUMN_REPORT_ID);
                model.title = getValueStr(cursor, COlUMN_TITLE);
                model.xValueStr = getValueStr(cursor, COlUMN_X_VALUE_STR);
                model.yValueStr = getValueStr(cursor, COlUMN_Y_VALUE_STR);

                Integer[] yValues = gson.fromJson(getValueStr(cursor, COlUMN_Y_VALUES), Integer[].class);
                model.yValues.addAll(Arrays.asList(yValues));

                String[] xValues = gson.fromJson(getValueStr(cursor, COlUMN_X_VALUES), String[].class);
                model.xValues.addAll(Arrays.asList(xValues));

                // The chart type is stored as the string from ReportType's getValue() and mapped
                // back through ReportType.getValue with that string.
                model.chartType = ReportType.getValue(getValueStr(cursor, COlUMN_CHART_TYPE));
                model.lastUpdateDate = getValueStr(cursor, COlUMN_LAST_UPDATE_DATE);
                model.lastUpdateTime = getValueStr(cursor, COlUMN_LAST_UPDATE_TIME);
                result.add(model);
            } while (cursor.moveToNext());
        }
        return result;
    }

    /**
     * The cursor is closed in finally, so it is released even when building the models throws.
     */
    private static List<ReportData> select(SQLiteDatabase db, String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Expects a non-null chartType because its string value is written. The lists are serialized
     * whole, so an empty list is stored as [].
     */
    private static void insert(SQLiteDatabase db, ReportData model) {
        //Serializer for the value lists
        Gson gson = new Gson();

        //Initial content values
        ContentValues values = new ContentValues();
        values.put(COlUMN_REPORT_ID, model.reportId);
        values.put(COlUMN_TITLE, model.title);
        values.put(COlUMN_X_VALUE_STR, model.xValueStr);
        values.put(COlUMN_Y_VALUE_STR, model.yValueStr);
        values.put(COlUMN_X_VALUES, gson.toJson(model.xValues));
        values.put(COlUMN_Y_VALUES, gson.toJson(model.yValues));
        values.put(COlUMN_CHART_TYPE, model.chartType.getValue());
        values.put(COlUMN_LAST_UPDATE_DATE, model.lastUpdateDate);
        values.put(COlUMN_LAST_UPDATE_TIME, model.lastUpdateTime);

        //Insert db
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Returns the first matching row, or null when nothing is stored for the report.
     */
    public static ReportData select(Context context, String reportId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();

        List<ReportData> models = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_REPORT_ID + "=?", new String[]{String.valueOf(reportId)});

        db.close();
        return models.isEmpty() ? null : models.get(0);
    }

    /**
     * Only the chart type column changes. When no row exists for the report nothing is written, so
     * a type chosen before the data is stored is not kept.
     */
    public static void updateChartType(Context context, String reportId, ReportType chartType) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COlUMN_CHART_TYPE, chartType.getValue());
        db.update(TABLE_NAME, values, COlUMN_REPORT_ID + "=?", new String[]{String.valueOf(reportId)});

        db.close();
    }

    public static void delete(Context context, String reportId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        db.delete(TABLE_NAME, COlUMN_REPORT_ID + "=?", new String[]{reportId});
        db.close();
    }

    public static void insert(Context context, ReportData model) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        // The delete and the insert share one transaction. If either step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls both back, leaving the old
        // row in place.
        db.beginTransaction();
        try {
            db.delete(TABLE_NAME, COlUMN_REPORT_ID + "=?", new String[]{model.reportId});
            insert(db, model);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
