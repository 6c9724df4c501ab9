/*
 * Keeps a local SQLite copy of report filter conditions, one row per condition, each tagged with a
 * report id. The public select opens a database through DatabaseHandler and runs a parameterised
 * query. setProperty turns each cursor row into a ReportFilterCondition, and then the cursor and
 * the database are closed. insertAll replaces the conditions of one report inside a single
 * transaction: it deletes that report's rows and then writes each given condition through insert.
 * An upgrade drops and recreates the table, so cached conditions do not survive it.
 */
package com.zenrobex.crm.Module.Report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class ReportFilterConditionLocal implements IModel {
    /**
     * The same column constants feed the CREATE statement, the cursor reads and the ContentValues
     * writes, so renaming one changes all three together.
     */
    public static final String TABLE_NAME = "TB_RVCRM_06_02";
    public static final String COlUMN_UID = "F01";
    public static final String COlUMN_REPORT_ID = "F02";
    public static final String COlUMN_TABLE_NAME = "F03";
    public static final String COlUMN_FIELD_NAME = "F04";
    public static final String COlUMN_VALUE1 = "F05";
    public static final String COlUMN_VALUE2 = "F06";
    public static final String COlUMN_LANGUAGE = "F07";

    public void createDatabase(SQLiteDatabase db) {
        // No column is declared a primary key or unique, so the table itself accepts duplicate
        // UIDs; replacement per report comes from insertAll deleting before it inserts.
        db.execSQL(
                "CREATE TABLE " + TABLE_NAME + " ( " +
                        COlUMN_UID + " INTEGER , " +
                        COlUMN_REPORT_ID + " TEXT , " +
                        COlUMN_TABLE_NAME + " TEXT , " +
                        COlUMN_FIELD_NAME + " TEXT , " +
                        COlUMN_VALUE1 + " TEXT , " +
                        COlUMN_VALUE2 + " TEXT , " +
                        COlUMN_LANGUAGE + " TEXT " +
                        ") "
        );
    }

    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version numbers are ignored: every stored condition is discarded before the empty
        // table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    //----------------------------------------------------------------------------------------------
//    private
    //----------------------------------------------------------------------------------------------
    private static ArrayList<ReportFilterCondition> setProperty(Cursor c) {
        ArrayList<ReportFilterCondition> list = new ArrayList<>();
        // moveToFirst returns false for an empty result, so no rows gives an empty list and no
        // read from an invalid position.
        if (c.moveToFirst()) {
            do {
                ReportFilterCondition model = new ReportFilterCondition();
                model.UID = DatabaseHandler.getValueInt(c, COlUMN_UID);
                model.ReportId = DatabaseHandler.getValueStr(c, COlUMN_REPORT_ID);
                model.TableName = DatabaseHandler.getValueStr(c, COlUMN_TABLE_NAME);
                model.FieldName = DatabaseHandler.getValueStr(c, COlUMN_FIELD_NAME);
                model.Value1 = DatabaseHandler.getValueStr(c, COlUMN_VALUE1);
                model.Value2 = DatabaseHandler.getValueStr(c, COlUMN_VALUE2);
                model.Language = DatabaseHandler.getValueStr(c, COlUMN_LANGUAGE);
                list.add(model);
            } while (c.moveToNext());
        }
        return list;
    }

    private static ArrayList<ReportFilterCondition> select(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return setProperty(c);
        } finally {
            c.close();
        }
    }

    private static void insert(SQLiteDatabase db, ReportFilterCondition model) {
        ContentValues cv = new ContentValues();
        cv.put(COlUMN_UID, model.UID);
        cv.put(COlUMN_REPORT_ID, model.ReportId);
        cv.put(COlUMN_TABLE_NAME, model.TableName);
        cv.put(COlUMN_FIELD_NAME, model.FieldName);
        cv.put(COlUMN_VALUE1, model.Value1);
        cv.put(COlUMN_VALUE2, model.Value2);
        cv.put(COlUMN_LANGUAGE, model.Language);
        db.insert(TABLE_NAME, null, cv);
    }

    //----------------------------------------------------------------------------------------------
//    public
    //----------------------------------------------------------------------------------------------
    public static ArrayList<ReportFilterCondition> select(Context context, String reportId) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        ArrayList<ReportFilterCondition> list = select(db, "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_REPORT_ID + "=?",
                new String[]{String.valueOf(reportId)});
        db.close();
        return list;
    }

    public static void insertAll(Context context, String reportId, List<ReportFilterCondition> list) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getWritableDatabase();
        db.beginTransaction();
        // The delete uses the reportId argument, but each inserted row takes its report id from
        // the model's own ReportId field. A model whose ReportId differs is stored under that
        // other id and is not cleared by a later call for reportId.
        db.delete(TABLE_NAME, COlUMN_REPORT_ID + "=?", new String[]{reportId});
        for (ReportFilterCondition model : list)
            insert(db, model);
        // Marking success before endTransaction commits the delete and all inserts together;
        // without the mark, endTransaction rolls them all back and the old rows remain.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
