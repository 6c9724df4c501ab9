/*
 * Creates, upgrades and wipes the app's SQLite database, handing each table's schema to a fixed
 * list of model objects, and offers helpers that read typed column values from a cursor.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the version changes.
 * resetDatabase drops the app's tables and reruns onCreate inside one transaction.
 */
package com.garralin.crm.Service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Module.ActivityArea.ActivityAreaLocal;
import com.garralin.crm.Module.Cartable.CartableLetterLocal;
import com.garralin.crm.Module.Cartable.CartableLocal;
import com.garralin.crm.Module.Dashboard.Block;
import com.garralin.crm.Module.Dashboard.BlockConfig;
import com.garralin.crm.Module.Form.Local.FormListLocal;
import com.garralin.crm.Module.Group.GroupLocal;
import com.garralin.crm.Module.Log.LogLocal;
import com.garralin.crm.Module.Place.PlaceLocal;
import com.garralin.crm.Module.Report.ReportDataLocal;
import com.garralin.crm.Module.Report.ReportFilterConditionLocal;
import com.garralin.crm.Module.Report.ReportLocal;
import com.garralin.crm.Module.User.UserLocal;

import java.util.LinkedList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * on the next open.
     */
    private static final int DATABASE_VERSION = 86;
    private static final String DATABASE_NAME = "RVCRM_DB";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Utility.changeLanguage(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        List<IModel> models = getModels();
        for (IModel model : models) {
            model.createDatabase(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<IModel> models = getModels();
        for (IModel model : models) {
            model.updateDatabase(db, oldVersion, newVersion);
        }
    }

    /**
     * Builds a fresh list on each call, and the order here is the order in which tables are
     * created and upgraded.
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

    public static void resetDatabase(Context context) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getWritableDatabase();
        db.beginTransaction();
        dropAllTable(db);
        // Calling onCreate directly rebuilds every model's table on the same connection inside the
        // open transaction, so the drop and the rebuild commit together.
        databaseHandler.onCreate(db);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public static String getValueStr(Cursor res, String clmnName) {
        // Both a missing column (index -1) and an SQL NULL come back as the empty string.
        String value = res.getColumnIndex(clmnName) != (-1) ? res.getString(res.getColumnIndex(clmnName)) : null;
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static int getValueInt(Cursor res, String clmnName) {
        // Unlike the other getters, this makes no missing-column check, and Integer.parseInt
        // throws NumberFormatException for null or non-numeric text: "42" gives 42 but "4.2"
        // throws.
        return Integer.parseInt(res.getString(res.getColumnIndex(clmnName)));
    }

    public static boolean getValueBoolean(Cursor res, String clmnName) {
        String value = res.getColumnIndex(clmnName) != (-1) ? res.getString(res.getColumnIndex(clmnName)) : null;
        // Boolean.valueOf ignores case, so "TRUE" gives true, while "1", NULL or a missing column
        // give false.
        return value != null && Boolean.valueOf(value);
    }

    // Drops only the application's own tables (names containing "TB_RVCRM").
    private static void dropAllTable(SQLiteDatabase db) {
        // Reads every table name from the SQLite schema catalogue.
        final Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",
                null);
        while (c.moveToNext()) {
            String tableName = c.getString(0);
            if (tableName.contains("TB_RVCRM")) {
                db.execSQL("DROP TABLE IF EXISTS " + tableName);
            }
        }
        c.close();
    }
}
