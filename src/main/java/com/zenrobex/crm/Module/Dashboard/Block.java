/*
 * Persists dashboard blocks in an SQLite table and maps its rows to Block objects. Each block has
 * a code, a title or title resource, enabled and system flags, and a sort order. Creating or
 * upgrading the table seeds the default blocks from BlockList, along with their key/value settings
 * in BlockConfig's table. The public static methods each open their own database through
 * DatabaseHandler and close it when done. The private helpers insert and updateOrder take an
 * already open database, so order and duplicate can run several writes in one transaction. Rows
 * read back carry no configs; those are loaded separately through BlockConfig.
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

//REM CLASSES====================================================================================
public class Block implements IModel {
    /**
     * Block ids from this table are the values that BlockConfig rows store in their own F01
     * column.
     */
    public static final String TABLE_NAME   = "TB_RVCRM_00_02";

    public static final String PARAM_BLOCK_ID       = "blockId";
    public static final String PARAM_BLOCK_TITLE    = "blockTitle";
    public static final String PARAM_BLOCK_TITLE_RES = "blockTitleRes";
    //REM FIELD -----------------------------------------------------------------------------------
    public static final String COlUMN_ID            = "F01";
    public static final String COlUMN_CODE          = "F02";
    public static final String COlUMN_TITLE         = "F03";
    public static final String COlUMN_ENABLE        = "F04";
    public static final String COlUMN_IS_SYSTEM     = "F05";
    public static final String COlUMN_ORDER         = "F06";
    public static final String COlUMN_TITLE_RES     = "F07";
    //REM VAR -------------------------------------------------------------------------------------
    private int id;
    private String code;
    private String title;
    private boolean enable;
    private boolean isSystem;
    private int order;
    /**
     * Android string resource id for the title, as BlockList fills it from R.string; stored as an
     * integer in F07.
     */
    private int title_res;
    /**
     * Filled only through setConfig and read when seeding defaults; setProperty never loads it, so
     * blocks returned by select have an empty list.
     */
    private List<BlockConfig> configs = new LinkedList<>();
    //REM DATABASE --------------------------------------------------------------------------------
    @Override
    public void createDatabase(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + TABLE_NAME + " ( "
                +   COlUMN_ID             + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                +   COlUMN_CODE           + " TEXT , "
                +   COlUMN_TITLE          + " TEXT , "
                +   COlUMN_ENABLE         + " INTEGER , "
                +   COlUMN_IS_SYSTEM      + " INTEGER , "
                +   COlUMN_ORDER          + " INTEGER , "
                +   COlUMN_TITLE_RES      + " INTEGER "
                +   ")";

        db.execSQL(sql);

        // Seeding runs right after the CREATE, so a new or upgraded table always starts with the
        // default blocks; it writes into BlockConfig's table, which must already exist by then.
        initDefaultBlock(db);
    }

    @Override
    public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored block, including user titles, order and duplicates,
        // then recreates and reseeds the table through createDatabase.
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME ;
        db.execSQL(sql);
        createDatabase(db);
    }


    private void initDefaultBlock(SQLiteDatabase db){
        for (Block block : BlockList.getDefaultBlocks()){
            // insert returns the generated row id, and each config is stamped with it before being
            // written, so the config rows point at the new block.
            int blockId = insert(db , block );
            for(BlockConfig config : block.getConfigs()) {
                config.setBlockId(blockId);
                BlockConfig.insert(db, config );
            }
        }
    }

    //REM FUNCTION--------------------------------------------------------------------------------
    private static List<Block> setProperty(Cursor cursor){
        // Maps every row of the cursor to a Block, and an empty cursor yields an empty list; the
        // cursor is left open for the caller to close.
        List<Block> itemList = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                Block item = new Block();
                item.id             = DatabaseHandler.getValueInt(cursor    , COlUMN_ID          );
                item.code           = DatabaseHandler.getValueStr(cursor    , COlUMN_CODE        );
                item.title          = DatabaseHandler.getValueStr(cursor    , COlUMN_TITLE       );
                // Flags are true only when the stored integer is exactly 1, and insert writes 1 or
                // 0.
                item.enable         = DatabaseHandler.getValueInt(cursor    , COlUMN_ENABLE ) == 1  ;
                item.isSystem       = DatabaseHandler.getValueInt(cursor    , COlUMN_IS_SYSTEM ) == 1;
                item.order          = DatabaseHandler.getValueInt(cursor    , COlUMN_ORDER      )   ;
                item.title_res      = DatabaseHandler.getValueInt(cursor    , COlUMN_TITLE_RES   )  ;
                itemList.add(item);
            } while (cursor.moveToNext());
        }
        return  itemList;
    }

    /**
     * Returns blocks sorted by F06 ascending; with enabledOnly true, only rows with F04=1 are
     * kept. enabledOnly is unboxed in the ternary, so it must not be null.
     */
    public static  List<Block> select(Context context , Boolean enabledOnly){
        List<Block> itemList = null;
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME
                + (enabledOnly ? " WHERE " + COlUMN_ENABLE  + "=1" : "" )
                + " ORDER BY "+ COlUMN_ORDER +" ASC";

        @SuppressLint("Recycle")
        Cursor cursor = db.rawQuery(sql, null);
        itemList = setProperty(cursor);
        cursor.close();
        db.close();
        return itemList;
    }

    /**
     * Loads one block by primary key. The id must exist: with no matching row, itemList.get(0)
     * throws IndexOutOfBoundsException.
     */
    public static  Block select(Context context , int id){
        List<Block> itemList = null;
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        String sql = "SELECT * FROM " + TABLE_NAME
                + " WHERE " + COlUMN_ID  + "=" + id  ;
        @SuppressLint("Recycle")
        Cursor cursor = db.rawQuery(sql, null);
        itemList = setProperty(cursor);
        cursor.close();
        db.close();
        return itemList.get(0);
    }


    /**
     * Writes only the order column of each given block, all in one transaction, so a failure part
     * way rolls back the earlier updates; callers set the new order values on the items first.
     */
    public static void order(Context context , List<com.zenrobex.crm.Module.Dashboard.Block>  itemList) {
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        db.beginTransaction();
        for(Block item : itemList) { updateOrder(db, item ); }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Creates an enabled, non-system copy with the same code, title, title resource and order. It
     * then copies every config row of the original to the new id, all in one transaction; the
     * returned object carries the new id.
     */
    public static  Block duplicate(Context context , Block object){
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        db.beginTransaction();
        Block newCopy = new Block()
                .setSystem(false)
                .setEnable(true)
                .setOrder(object.order)
                .setCode(object.code)
                .setTitle(object.title)
                .setTitleRes(object.title_res )
                ;
        // insert stores the generated id into newCopy, and the config loop below depends on it.
        Block.insert( db , newCopy);

        // The original's configs are read through the same connection inside the transaction, then
        // rewritten under the new id.
        for(BlockConfig config : BlockConfig.select(db ,object.getId() )){
            config.setBlockId(newCopy.getId());
            BlockConfig.insert( db , config);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return  newCopy;
    }

    /**
     * Writes every column except F01 and stores the generated id back into the object.
     * SQLiteDatabase.insert returns -1 on failure, and that then becomes the id.
     */
    private static int insert(SQLiteDatabase db , Block object) {
        ContentValues values = new ContentValues();
        values.put(COlUMN_CODE       , object.code );
        values.put(COlUMN_TITLE      , object.title );
        values.put(COlUMN_ENABLE     , object.enable? 1 : 0 );
        // Uses the Boolean overload rather than 1 or 0; SQLite keeps it as an integer, which
        // setProperty reads back with its ==1 test.
        values.put(COlUMN_IS_SYSTEM  , object.isSystem);
        values.put(COlUMN_ORDER      , object.order);
        values.put(COlUMN_TITLE_RES  , object.title_res);

        // The long row id is narrowed to int here, so a row id above Integer.MAX_VALUE would wrap.
        object.id = (int) db.insert(TABLE_NAME , "" , values);
        return object.id;
    }

    /**
     * Removes the block row, then every config row with the same block id; one single-element
     * argument array serves both deletes.
     */
    public static  void delete(Context context , int id){
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        String[] whereArgs = new String[]{Integer.toString( id )};
        db.delete( TABLE_NAME , Block.COlUMN_ID + "=?",whereArgs);
        db.delete( BlockConfig.TABLE_NAME , BlockConfig.COlUMN_BLOCK_ID + "=?",whereArgs);
        db.close();
    }

    /**
     * Sets F04 to 1 or 0 for the row with this id; an id with no row updates nothing.
     */
    public static void enable(Context context  , int id , boolean enable){
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COlUMN_ENABLE , enable? 1 : 0);
        String where = COlUMN_ID + "="+ id ;

        db.update(TABLE_NAME, values, where, null);
        db.close();
    }
    /**
     * Replaces only the stored title text and leaves the title resource column as it is.
     */
    public static void updateTitle(Context context  , int id , String newTitle){
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COlUMN_TITLE , newTitle);
        String where = COlUMN_ID + "="+ id ;

        db.update(TABLE_NAME, values, where, null);
        db.close();
    }
    public static void updateTitleRes(Context context  , int id , int TitleRes){
        SQLiteDatabase db = new DatabaseHandler(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COlUMN_TITLE_RES , TitleRes);
        String where = COlUMN_ID + "="+ id ;
        db.update(TABLE_NAME, values, where, null);
        db.close();
    }

    /**
     * Called by order inside its transaction; the caller owns db and closes it.
     */
    private static void updateOrder(SQLiteDatabase db , Block object ){
        ContentValues values = new ContentValues();
        values.put(COlUMN_ORDER      , object.getOrder() );
        String where = COlUMN_ID + "="+ object.getId() ;
        db.update(TABLE_NAME, values, where, null);
    }


    //REM GETTER & SETTER -------------------------------------------------------------------------
    public int getId() {
        return id;
    }

    public Block setId(int id) {
        this.id = id;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Block setCode(String code) {
        this.code = code;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Block setTitle(String title) {
        this.title = title;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }

    public Block setEnable(boolean enable) {
        this.enable = enable;
        return  this;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public Block setSystem(boolean system) {
        isSystem = system;
        return  this;
    }

    public int getOrder() {
        return order;
    }

    public Block setOrder(int order) {
        this.order = order;
        return this;
    }

    public List<BlockConfig> getConfigs() {
        return configs;
    }

    /**
     * Appends rather than replaces, so chained calls build up several configs, as BlockList does
     * for the report block.
     */
    public Block setConfig(BlockConfig config) {
        this.configs.add(config);
        return this;
    }

    public int getTitleRes() {
        return title_res;
    }

    public Block setTitleRes(int title_res) {
        this.title_res = title_res;
        return this;
    }
}
