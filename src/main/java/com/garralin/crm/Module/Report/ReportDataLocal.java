/*
 * Caches ReportData in a SQLite table so a report's chart can be read back by report id. Single
 * values are stored as TEXT columns, and the xValues and yValues lists are stored as Gson JSON
 * arrays that are parsed back on read. Each public method opens its own DatabaseHandler, does one
 * operation and closes the database. insert keeps one row per id by deleting the old row and
 * inserting the new one in a single transaction.
 */
package com.garralin.crm.Module.Report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class ReportDataLocal implements IModel {

    /**
     * Columns F01 to F09 are the opaque names the constants below give meaning to. The raw SQL in
     * select and updateChartType writes F01 directly instead of COlUMN_REPORT_ID.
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

    // ***************************************************************************** DatabaseHandler

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // The table has no primary key or unique constraint. Only insert's delete-then-insert
        // keeps one row per report.
        String sql = String.format("CREATE TABLE %s ( %s TEXT , %s TEXT , %s TEXT , %s TEXT , %s TEXT , %s TEXT , %s TEXT , %s TEXT , %s TEXT )"
                , TABLE_NAME
                , COlUMN_REPORT_ID
                , COlUMN_TITLE
                , COlUMN_X_VALUE_STR
                , COlUMN_Y_VALUE_STR
                , COlUMN_X_VALUES
                , COlUMN_Y_VALUES
                , COlUMN_CHART_TYPE
                , COlUMN_LAST_UPDATE_DATE
                , COlUMN_LAST_UPDATE_TIME
        );
        db.execSQL(sql);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so all cached report data is lost and has to be
        // fetched again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    // ***************************************************************************** SetProperty

    private static List<ReportData> setProperty(@NonNull Cursor cursor) {
        Gson gson = new Gson();
        final List<ReportData> items = new LinkedList<>();
        // An empty cursor gives an empty list.
        if (cursor.moveToFirst()) {
            do {
                ReportData item = new ReportData();
                item.reportId = DatabaseHandler.getValueStr(cursor, COlUMN_REPORT_ID);
                item.title = DatabaseHandler.getValueStr(cursor, COlUMN_TITLE);
                item.xValueStr = DatabaseHandler.getValueStr(cursor, COlUMN_X_VALUE_STR);
                item.yValueStr = DatabaseHandler.getValueStr(cursor, COlUMN_Y_VALUE_STR);

                // The column holds a JSON array. For example, "[3,5,8]" becomes yValues 3, 5, 8 in
                // that order, and xValues is read the same way as strings.
                Integer[] values = gson.fromJson(DatabaseHandler.getValueStr(cursor, COlUMN_Y_VALUES), Integer[].class);
                item.yValues.addAll(Arrays.asList(values));
                String[] xLabels = gson.fromJson(DatabaseHandler.getValueStr(cursor, COlUMN_X_VALUES), String[].class);
                item.xValues.addAll(Arrays.asList(xLabels));

                // The stored string is turned back into a ReportType with the same mapping the
                // server parser uses.
                item.chartType = ReportType.getValue(DatabaseHandler.getValueStr(cursor, COlUMN_CHART_TYPE));
                item.lastUpdateDate = DatabaseHandler.getValueStr(cursor, COlUMN_LAST_UPDATE_DATE);
                item.lastUpdateTime = DatabaseHandler.getValueStr(cursor, COlUMN_LAST_UPDATE_TIME);

                items.add(item);
            } while (cursor.moveToNext());
        }
        return items;
    }

    // ***************************************************************************** Select

    @NonNull
    private static List<ReportData> select(@NonNull SQLiteDatabase db, @NonNull String sql, String[] args) {
        // The cursor is closed in finally even if mapping a row throws.
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }

    // ***************************************************************************** Insert

    private static void insert(@NonNull SQLiteDatabase db, ReportData item) {
        Gson gson = new Gson();
        ContentValues values = new ContentValues();
        values.put(COlUMN_REPORT_ID, item.reportId);
        values.put(COlUMN_TITLE, item.title);
        values.put(COlUMN_X_VALUE_STR, item.xValueStr);
        values.put(COlUMN_Y_VALUE_STR, item.yValueStr);
        values.put(COlUMN_X_VALUES, gson.toJson(item.xValues));
        values.put(COlUMN_Y_VALUES, gson.toJson(item.yValues));
        // The chart type is stored as the string from chartType.getValue(), which
        // ReportType.getValue reads back on select.
        values.put(COlUMN_CHART_TYPE, item.chartType.getValue());
        values.put(COlUMN_LAST_UPDATE_DATE, item.lastUpdateDate);
        values.put(COlUMN_LAST_UPDATE_TIME, item.lastUpdateTime);
        db.insert(TABLE_NAME, null, values);
    }

    // ***************************************************************************** Controller

    @Nullable
    public static ReportData select(@NonNull Context context, String ReportId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        // String.valueOf turns a null id into the text "null", which matches only rows stored
        // under that text.
        List<ReportData> items = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE F01=?", new String[]{String.valueOf(ReportId)});
        db.close();
        // Only the first row is returned, and rows come back in no set order.
        if (items.size() > 0) {
            return items.get(0);
        } else {
            return null;
        }
    }

    /**
     * Changes only the chart type column. If no row has this id, nothing changes.
     */
    public static void updateChartType(@NonNull Context context, String ReportId, ReportType chartType) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COlUMN_CHART_TYPE, chartType.getValue());
        db.update(TABLE_NAME, values, "F01=?", new String[]{String.valueOf(ReportId)});
        db.close();
    }

    public static void delete(@NonNull Context context, String ReportId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        db.delete(TABLE_NAME, COlUMN_REPORT_ID + "=?", new String[]{ReportId});
        db.close();
    }

    public static void insert(@NonNull Context context, ReportData item) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();

        // Delete and insert run as one transaction, so a failure between them leaves the old row
        // in place.
        db.beginTransaction();
        try {
            // delete prev data
            db.delete(TABLE_NAME, COlUMN_REPORT_ID + "=?", new String[]{item.reportId});
            // insert new data
            insert(db, item);
            // done
            db.setTransactionSuccessful();
        } finally {
            // endTransaction rolls back unless setTransactionSuccessful was reached, and the
            // database is closed on both paths.
            db.endTransaction();
            db.close();
        }
    }

}
