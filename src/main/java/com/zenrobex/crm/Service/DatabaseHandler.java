/*
 * Opens the RVCRM_DB SQLite database and hands all schema work to a fixed list of IModel objects.
 * onCreate asks each model to create its tables, and onUpgrade passes the old and new versions to
 * each model. resetDatabase drops every table whose name contains TB_RVCRM and rebuilds through
 * onCreate. The static helpers read cursor columns by name.
 */
package com.zenrobex.crm.Service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaLocal;
import com.zenrobex.crm.Module.Cartable.CartableLetterLocal;
import com.zenrobex.crm.Module.Cartable.CartableLocal;
import com.zenrobex.crm.Module.Dashboard.Block;
import com.zenrobex.crm.Module.Dashboard.BlockConfig;
import com.zenrobex.crm.Module.Form.Local.FormListLocal;
import com.zenrobex.crm.Module.Group.GroupLocal;
import com.zenrobex.crm.Module.Log.LogLocal;
import com.zenrobex.crm.Module.Place.PlaceLocal;
import com.zenrobex.crm.Module.Report.ReportDataLocal;
import com.zenrobex.crm.Module.Report.ReportFilterConditionLocal;
import com.zenrobex.crm.Module.Report.ReportLocal;
import com.zenrobex.crm.Module.User.UserLocal;

import java.util.LinkedList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Raising this number makes existing installs run onUpgrade with their stored version as
     * oldVersion.
     */
    private static final int DATABASE_VERSION = 86;
    private static final String DATABASE_NAME = "RVCRM_DB";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The language step runs on every construction, including the one made inside
        // resetDatabase.
        Utility.changeLanguage(context);
    }

    public void onCreate(SQLiteDatabase db) {
        for (IModel model : getModels())
            model.createDatabase(db);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (IModel model : getModels()) {
            model.updateDatabase(db, oldVersion, newVersion);
        }
    }

    /**
     * New instances are built on each call, and create and update run in list order, so
     * BlockConfig is handled before Block.
     */
    private List<IModel> getModels() {
        List<IModel> models = new LinkedList<>();

        models.add(new BlockConfig());
        models.add(new Block());

        models.add(new UserLocal());
        models.add(new CartableLocal());
        models.add(new CartableLetterLocal());

        models.add(new GroupLocal());
        models.add(new ActivityAreaLocal());
        models.add(new PlaceLocal());

        models.add(new LogLocal());

        models.add(new FormListLocal());

        models.add(new ReportLocal());
        models.add(new ReportFilterConditionLocal());
        models.add(new ReportDataLocal());

        return models;
    }

    //حذف بانک
    public static void resetDatabase(Context context) {
        DatabaseHandler dbHelper = new DatabaseHandler(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Dropping and recreating happen in one transaction, so both are committed only when
        // setTransactionSuccessful is reached.
        db.beginTransaction();
        dropAllTable(db);
        dbHelper.onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public static String getValueStr(Cursor cursor, String name) {
        // A missing column (index -1) and a SQL NULL both come back as "".
        String str = cursor.getColumnIndex(name) != -1 ? cursor.getString(cursor.getColumnIndex(name)) : null;
        if (str == null)
            str = "";
        return str;
    }
    public static int getValueInt(Cursor cursor, String name) {
        // The column is not checked, so a missing column, a NULL or text such as "abc" makes this
        // throw; "42" yields 42.
        return Integer.parseInt(cursor.getString(cursor.getColumnIndex(name)));
    }
    public static boolean getValueBoolean(Cursor cursor, String name) {
        String str = cursor.getColumnIndex(name) != -1 ? cursor.getString(cursor.getColumnIndex(name)) : null;
        // Only the text "true", in any letter case, gives true; "1", a NULL or a missing column
        // gives false.
        return str != null && Boolean.parseBoolean(str);
    }
    private static void dropAllTable(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            // Only tables whose names contain TB_RVCRM are dropped, so other tables, such as
            // android_metadata, stay in place.
            if (tableName.contains("TB_RVCRM")) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
        }
        cursor.close();
    }
}
