/*
 * Stores groups in a local SQLite table whose columns hold the code, name, parent code and a 0/1
 * child flag. insertAll replaces the whole table in one transaction. select returns the rows for
 * one parent, and selectWithCode returns the first row for a code. Both reads share a helper that
 * runs the query, maps each row to a Group and closes the cursor. An upgrade drops the table, so
 * cached rows are lost until the next fetch.
 */
package com.garralin.crm.Module.Group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class GroupLocal implements IModel {

    /**
     * Column names are positional codes; the constant names tell which Group field each column
     * holds.
     */
    public static final String TABLE_NAME = "TB_RVCRM_03_01";
    public static final String COlUMN_CODE ="F01";
    public static final String COlUMN_NAME = "F02";
    public static final String COlUMN_PARENT = "F03";
    public static final String COlUMN_HAS_CHILD="F04";


    @Override
    public void createDatabase(SQLiteDatabase db) {
        // The table has no key or unique constraint, so rows with duplicate codes are stored side
        // by side.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
                COlUMN_CODE +" TEXT , " +
                COlUMN_NAME + " TEXT , " +
                COlUMN_PARENT + " TEXT , " +
                COlUMN_HAS_CHILD + " INTEGER" +
                " )";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Ignores the version numbers. Every upgrade discards the rows and recreates an empty
        // table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createDatabase(db);
    }

    /**
     * Walks every row from the first. An empty cursor yields an empty list.
     */
    private static List<Group> setProperty(Cursor cursor) {
        List<Group> customerGroups=new LinkedList<Group>();
        if (cursor.moveToFirst()) {
            do {
                Group customerGroup =new Group();
                customerGroup.name=DatabaseHandler.getValueStr(cursor,COlUMN_NAME);
                customerGroup.code=DatabaseHandler.getValueStr(cursor,COlUMN_CODE);
                customerGroup.parent=DatabaseHandler.getValueStr(cursor,COlUMN_PARENT);
                // Only the value 1 reads as true; 0, null or any other value gives false.
                customerGroup.hasChild=DatabaseHandler.getValueInt(cursor,COlUMN_HAS_CHILD)==1?true:false;
                customerGroups.add(customerGroup);
            } while (cursor.moveToNext());
        }
        return customerGroups ;
    }
    /**
     * columnList holds a complete SQL statement and args fills its placeholders. The finally block
     * closes the cursor even if mapping throws.
     */
    private static List<Group> select(SQLiteDatabase db,String columnList,String[] args){
        Cursor cursor=db.rawQuery(columnList,args);
        try {
            return setProperty(cursor);
        } finally {
            cursor.close();
        }
    }
    private static void insert(SQLiteDatabase db, Group customerGroup) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COlUMN_CODE, customerGroup.code);
        contentValues.put(COlUMN_NAME, customerGroup.name);
        contentValues.put(COlUMN_PARENT, customerGroup.parent);
        // Stored as the text "1" or "0". The column's INTEGER affinity makes SQLite keep it as an
        // integer, which getValueInt reads back.
        contentValues.put(COlUMN_HAS_CHILD, customerGroup.hasChild?"1":"0");
        db.insert(TABLE_NAME, null, contentValues);
    }

    public static List<Group> select(Context context, String parentId) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        String columnList = "SELECT * FROM " + TABLE_NAME +" WHERE "+COlUMN_PARENT+"=?";
        // String.valueOf turns a null parentId into the text "null", so only rows whose parent is
        // that text match.
        List<Group> customerGroups = select(db,columnList,new String[]{String.valueOf(parentId)});
        db.close();
        return customerGroups;
    }
    public static Group selectWithCode(Context context, String customerGroupCode) {
        DatabaseHandler databaseHandler = new DatabaseHandler(context);
        SQLiteDatabase db = databaseHandler.getReadableDatabase();
        String columnList = "SELECT * FROM " + TABLE_NAME + " WHERE "+COlUMN_CODE+"=?";
        // The query has no ORDER BY. With duplicate codes, the row returned is simply the first
        // one SQLite yields.
        List<Group> customers = select(db,columnList,new String[]{String.valueOf(customerGroupCode)});
        db.close();
        if(customers.isEmpty())
            return null;
        else
            return customers.get(0);
    }

    public static void insertAll(Context context, List<Group> customerGroups) {
        DatabaseHandler databaseHandler=new DatabaseHandler(context);
        SQLiteDatabase db=databaseHandler.getWritableDatabase();
        db.beginTransaction();
        // Every existing row is deleted before inserting, so an empty list leaves the table empty.
        // The delete and the inserts are committed together.
        db.delete(TABLE_NAME, null, null);
        for(Group customerGroup:customerGroups){
            insert(db,customerGroup);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

}
