/*
 * Stores per-block settings as key/value text rows linked to a block id, and reads them back as
 * BlockConfig objects. A row has no key of its own; the pair of block id and key identifies it for
 * update and for the existence check. The list form of set uses that check to update or insert
 * each entry in one transaction. Methods taking a Context open and close their own database. Those
 * taking an SQLiteDatabase work inside a caller's connection, as Block does when seeding and
 * duplicating.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrobex.crm.Interface.IModel;
import com.zenrobex.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class BlockConfig implements IModel {
    public static final String TABLE_NAME           = "TB_RVCRM_00_01";
    //REM FIELD -----------------------------------------------------------------------------------
    public static final String COlUMN_BLOCK_ID      = "F01";
    public static final String COlUMN_KEY           = "F02";
    public static final String COlUMN_VALUE         = "F03";
    //REM VAR -------------------------------------------------------------------------------------
    private int blockId;
    private String key;
    private String value;
    //REM DATABASE --------------------------------------------------------------------------------
    @Override
    public void createDatabase(SQLiteDatabase db) {
        // There is no primary key or unique constraint, so keeping one row per block id and key
        // relies on writers going through the list form of set, which checks before inserting.
        String sql = "CREATE TABLE " + TABLE_NAME + " ( "
                +   COlUMN_BLOCK_ID       + " INTEGER , "
                +   COlUMN_KEY             + " TEXT , "
                +   COlUMN_VALUE           + " TEXT "
                +   ")";

        db.execSQL(sql);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is recreated empty, with no reseeding. Block.createDatabase writes default
        // config rows here, so this table must exist before that runs, and a drop afterwards
        // removes those rows.
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME ;
        db.execSQL(sql);
        createDatabase(db);

    }


    //REM FUNCTION --------------------------------------------------------------------------------
    public static List<BlockConfig> select(Context context){
        // Loads the config rows of every block at once; getBlockConfigs can then pick one block's
        // rows from this list in memory.
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME ;
        List<BlockConfig> configs = select(db, sql);
        db.close();
        return configs;
    }

    /**
     * Works on the caller's open database, so Block.duplicate can read the original's configs
     * inside its own transaction.
     */
    public static List<BlockConfig> select(SQLiteDatabase db, int blockId){
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + COlUMN_BLOCK_ID + "=" + blockId   ;
        return select(db, sql);
    }

    public static List<BlockConfig> select(Context context , int blockId){
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        List<BlockConfig> configs = select(db, blockId);
        db.close();
        return configs;
    }

    /**
     * Filters in memory and keeps input order; for example, configs with block ids 3, 5, 3 and
     * blockId 3 give the first and third.
     */
    public static List<BlockConfig> getBlockConfigs(List<BlockConfig> configs, int blockId) {
        List<BlockConfig> result = new LinkedList<>();
        for(BlockConfig config : configs) {
            if(config.getBlockId() == blockId) {
                result.add(config);
            }
        }
        return  result;
    }

    /**
     * Shared by the select overloads. An empty result gives an empty list, and unlike
     * Block.setProperty, this closes the cursor itself.
     */
    private static List<BlockConfig> select(SQLiteDatabase db, String sql) {
        @SuppressLint("Recycle")
        Cursor cursor = db.rawQuery(sql, null);
        List<BlockConfig> itemList = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                BlockConfig item = new BlockConfig()
                        .setBlockId(DatabaseHandler.getValueInt(cursor , COlUMN_BLOCK_ID) )
                        .setKey(DatabaseHandler.getValueStr(cursor , COlUMN_KEY) )
                        .setValue(DatabaseHandler.getValueStr(cursor , COlUMN_VALUE) )
                        ;
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return itemList;
    }

    /**
     * Only updates: if no row has this block id and key, nothing is written.
     */
    public static void set(Context context ,BlockConfig object) {
        SQLiteDatabase db =new DatabaseHandler(context).getWritableDatabase();
        update(db, object);
        db.close();
    }

    public static void set(Context context , List<BlockConfig> configs ) {
        SQLiteDatabase db =new DatabaseHandler(context).getWritableDatabase();
        db.beginTransaction();
        for(BlockConfig object : configs) {
            // Each entry becomes an update when a row with its block id and key exists, otherwise
            // an insert, all inside one transaction.
            if(exists(db , object))
                update( db , object);
            else
                insert( db , object);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
    /**
     * Rewrites only the value column; the block id is built into the WHERE text, while the key is
     * passed as a bound argument.
     */
    private static void update(SQLiteDatabase db , BlockConfig object) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_VALUE , object.getValue() );
        String where = COlUMN_BLOCK_ID + "=" + object.getBlockId()
                + " AND "
                + COlUMN_KEY + "=?";
        db.update(TABLE_NAME, values, where, new String[]{String.valueOf(object.getKey())});
    }

    /**
     * Public so that Block can write configs through its own connection and transaction; the
     * caller closes db.
     */
    public static void insert(SQLiteDatabase db , BlockConfig object) {
        ContentValues values = new ContentValues();

        values.put(COlUMN_BLOCK_ID       , object.blockId );
        values.put(COlUMN_KEY            , object.getKey() );
        values.put(COlUMN_VALUE          , object.getValue() );
        db.insert(TABLE_NAME , "" , values);
    }

    /**
     * Counts rows that match both block id and key. String.valueOf turns a null key into the text
     * null, so the check then looks for that literal.
     */
    private static boolean exists(SQLiteDatabase db , BlockConfig object) {
        String sql = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + COlUMN_BLOCK_ID + "=" + object.getBlockId()
                + " AND " + COlUMN_KEY + "=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(object.getKey())});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return  result;
    }
    //REM GETTER & SETTER -------------------------------------------------------------------------
    public int getBlockId() {
        return blockId;
    }

    public BlockConfig setBlockId(int blockId) {
        this.blockId = blockId;
        return this;
    }

    public String getKey() {
        return key;
    }

    public BlockConfig setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public BlockConfig setValue(String value) {
        this.value = value;
        return this;
    }
}
