/*
 * Caches the form list in a local SQLite table and reads it back as FormListModel objects.
 * insertAll empties the table and writes each model through getContentValues inside one
 * transaction, storing the access rights as Gson JSON text. select builds a SELECT, optionally
 * filtered by a LIKE on the title column, and setProperty maps each cursor row back to a model,
 * parsing the access text with FormAccessModel.setProperty. createDatabase and updateDatabase are
 * the IModel hooks that create the table, or drop and recreate it.
 */
package com.zenrobex.crm.Module.Form.Local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Module.Form.Models.FormAccessModel;
import com.zenrobex.crm.Module.Form.Models.FormListModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class FormListLocal implements IModel {

    /**
     * These column constants are shared by the CREATE statement, the ContentValues keys and the
     * cursor reads, so changing one here changes all three together.
     */
    public static final String TABLE_NAME = "TB_RVCRM_05_01";
    public static final String COlUMN_ID = "F01";
    public static final String COlUMN_TITLE = "F02";
    public static final String COlUMN_IS_PUBLIC = "F03";
    public static final String COlUMN_COLOR = "F04";
    public static final String COlUMN_FORM_VALUE_COUNT = "F05";
    public static final String COlUMN_ACCESS = "F06";

    @Override
    public void createDatabase(SQLiteDatabase db) {
        // No primary key or unique constraint is declared, so two items with the same id become
        // two rows; insertAll deletes every row first, so rows do not accumulate across calls.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( " +
                COlUMN_ID + " INTEGER , " +
                COlUMN_TITLE + " TEXT , " +
                COlUMN_IS_PUBLIC + " INTEGER , " +
                COlUMN_COLOR + " INTEGER , " +
                COlUMN_FORM_VALUE_COUNT + " INTEGER , " +
                COlUMN_ACCESS + " TEXT" +
                " )");
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards the cached rows; the table stays empty until the next
        // insertAll.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    private static List<FormListModel> setProperty(Cursor res) {
        List<FormListModel> list = new LinkedList<>();
        // moveToFirst returns false on an empty result, so an empty table yields an empty list,
        // not null.
        if (res.moveToFirst()) {
            do {
                FormListModel item = new FormListModel();
                item.id = DatabaseHandler.getValueInt(res, COlUMN_ID);
                item.title = DatabaseHandler.getValueStr(res, COlUMN_TITLE);
                // Booleans are stored as 1 or 0; any stored value other than 1 reads back as
                // false.
                item.isPublic = DatabaseHandler.getValueInt(res, COlUMN_IS_PUBLIC) == 1;
                item.color = DatabaseHandler.getValueInt(res, COlUMN_COLOR);
                item.formValueCount = DatabaseHandler.getValueInt(res, COlUMN_FORM_VALUE_COUNT);
                // If the stored access text is not a JSON object, FormAccessModel.setProperty
                // returns a model with every flag false.
                item.access = FormAccessModel.setProperty(DatabaseHandler.getValueStr(res, COlUMN_ACCESS));
                list.add(item);
            } while (res.moveToNext());
        }
        return list;
    }

    private static List<FormListModel> select(SQLiteDatabase db, String sql) {
        // The cursor is closed in finally, so it is released even if mapping a row throws.
        Cursor res = db.rawQuery(sql, null);
        try {
            return setProperty(res);
        } finally {
            res.close();
        }
    }

    public static List<FormListModel> select(Context context, String search) {
        DatabaseHandler handler = new DatabaseHandler(context);
        SQLiteDatabase db = handler.getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME;
        // The search term, wrapped in % wildcards, is quoted by sqlEscapeString, so ab'c becomes
        // LIKE '%ab''c%'; an empty term adds no WHERE clause and returns every row.
        if (!search.isEmpty()) sql += " WHERE " + COlUMN_TITLE + " LIKE " + DatabaseUtils.sqlEscapeString("%" + search + "%");
        List<FormListModel> list = select(db, sql);
        db.close();
        return list;
    }

    public static void insertAll(Context context, List<FormListModel> list) {
        DatabaseHandler dbOpenHelper = new DatabaseHandler(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // The delete and all inserts share one transaction, so the table is replaced as a whole
        // once setTransactionSuccessful and endTransaction have run.
        db.beginTransaction();
        db.delete(TABLE_NAME, null, null);
        for (FormListModel item : list) insert(db, item);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    private static void insert(SQLiteDatabase db, FormListModel item) {
        db.insert(TABLE_NAME, null, getContentValues(item));
    }

    private static ContentValues getContentValues(FormListModel item) {
        Gson gson = new Gson();
        ContentValues cv = new ContentValues();
        cv.put(COlUMN_ID, item.id);
        cv.put(COlUMN_TITLE, item.title);
        cv.put(COlUMN_IS_PUBLIC, item.isPublic ? 1 : 0);
        cv.put(COlUMN_COLOR, item.color);
        cv.put(COlUMN_FORM_VALUE_COUNT, item.formValueCount);
        // Gson writes the nine access flags under their @SerializedName keys such as searchPerson,
        // the same keys FormAccessModel.setProperty(JSONObject) reads back; a null access is
        // written as the text null, which reads back as all flags false.
        cv.put(COlUMN_ACCESS, gson.toJson(item.access));
        return cv;
    }

}
