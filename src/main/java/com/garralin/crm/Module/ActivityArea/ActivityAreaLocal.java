/*
 * Caches activity areas in one SQLite table keyed by code, parent and a child flag. insertAll
 * replaces the whole table inside a transaction, and the select methods query by parent or code,
 * turning rows into ActivityArea objects through setProperty. Each public method opens its own
 * DatabaseHandler connection and closes it before returning.
 */
package com.garralin.crm.Module.ActivityArea;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class ActivityAreaLocal implements IModel
{
    /**
     * Table and column names used by every query and by createDatabase.
     */
    public static final String TABLE_NAME   = "TB_RVCRM_03_02";
    public static final String COlUMN_CODE  = "F01";
    public static final String COlUMN_NAME  = "F02";
    public static final String COlUMN_PARENT    = "F03";
    public static final String COlUMN_HAS_CHILD = "F04";

    @Override
    public void createDatabase(SQLiteDatabase db)
    {
        // Four columns with no key or constraints, so duplicate codes are possible if the server
        // sends them.
        StringBuffer stringBuffer = new StringBuffer()
                .append("CREATE TABLE " + TABLE_NAME)
                .append(" ( " + COlUMN_CODE + " TEXT")
                .append(", " + COlUMN_NAME + " TEXT")
                .append(", " + COlUMN_PARENT + " TEXT")
                .append(", " + COlUMN_HAS_CHILD + " INTEGER")
                .append(" )");
        db.execSQL(stringBuffer.toString());
    }
    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade throws away the cached rows; the list fragment refills them from the server
        // when it finds none for its parent.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);

    }

    private static List<ActivityArea> setProperty(Cursor cursor)
    {
        ActivityArea item;
        List<ActivityArea> list = new LinkedList<>();
        // An empty cursor yields an empty list, never null.
        if (cursor.moveToFirst())
        {

            do
            {
                item = new ActivityArea();
                item.name                    = DatabaseHandler.getValueStr(cursor,ActivityAreaLocal.COlUMN_NAME);
                item.code                       = DatabaseHandler.getValueStr(cursor,ActivityAreaLocal.COlUMN_CODE);
                item.parent                     = DatabaseHandler.getValueStr(cursor,ActivityAreaLocal.COlUMN_PARENT);
                // Only a stored 1 gives true; 0, any other number or null gives false.
                item.hasChild                    = DatabaseHandler.getValueInt(cursor,ActivityAreaLocal.COlUMN_HAS_CHILD) == 1 ? true : false;

                list.add(item);
            } while (cursor.moveToNext());
        }

        return list;
    }
    private static List<ActivityArea> select(SQLiteDatabase db, String sql, String[] args)
    {
        // The cursor is closed in finally, so it is released even if mapping a row throws.
        Cursor q = db.rawQuery(sql,args);
        try
        {
            return  setProperty(q);
        }
        finally
        {
            q.close();
        }
    }
    private static void insert(SQLiteDatabase db, ActivityArea item)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ActivityAreaLocal.COlUMN_CODE,                       item.code);
        contentValues.put(ActivityAreaLocal.COlUMN_NAME,                     item.name);
        contentValues.put(ActivityAreaLocal.COlUMN_PARENT,                     item.parent);
        // The flag is written as the text "1" or "0"; the column is declared INTEGER, so SQLite
        // stores it as a number, which setProperty reads back.
        contentValues.put(ActivityAreaLocal.COlUMN_HAS_CHILD,                   item.hasChild == true ? "1" : "0");

        db.insert(ActivityAreaLocal.TABLE_NAME, null,  contentValues);
    }
    public static List<ActivityArea> select(Context context,String parentId)
    {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        // The parent is bound as a parameter; String.valueOf turns a null parentId into the text
        // "null", which matches only rows whose parent is that text.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_PARENT + "=?";
        List<ActivityArea> list = select(db, sql, new String[]{String.valueOf(parentId)});
        db.close();

        return list;
    }

    public static ActivityArea selectWithCode(Context context,String code)
    {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getReadableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_CODE + "=?";
        List<ActivityArea> list = select(db, sql, new String[]{String.valueOf(code)});
        db.close();
        // Codes are not unique in the table, so only the first matching row is returned; no match
        // gives null.
        if(list.isEmpty())
            return null;
        else
            return list.get(0);
    }

    public static void insertAll(Context context, List<ActivityArea> items)
    {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        SQLiteDatabase db = dbHandler.getWritableDatabase();
        // The delete and the inserts run in one transaction, so readers never see a half-written
        // table.
        db.beginTransaction();
        // Every row is removed, whatever its parent; an empty items list leaves the table empty.
        db.delete(TABLE_NAME,null,null);
        for(ActivityArea item : items)
        {
            insert(db,item);
        }
        // Without this mark, endTransaction rolls back both the delete and the inserts.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
