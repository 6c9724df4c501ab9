/*
 * Caches the form list in a local SQLite table and reads it back. insertAll replaces the whole
 * table with a given list, select returns all forms or those whose name contains a search text,
 * and selectById returns one form or a placeholder. Each public method opens its own connection
 * and closes it before returning.
 */
package com.garralin.crm.Module.Form;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.crm.Interface.IModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.DatabaseHandler;

import java.util.LinkedList;
import java.util.List;

public class FormLocal implements IModel {
	public static final String TABLE_NAME = "TB_RVCRM_05_01";
	public final static String COlUMN_ID = "F01";
	public final static String COlUMN_NAME = "F02";
	public final static String COlUMN_INDEPENDENT = "F03";

	@Override
	public void createDatabase(SQLiteDatabase db) {
		// The table has no key or unique constraint, so repeated ids are stored as separate rows.
		String sql = "CREATE TABLE " + TABLE_NAME + " ( "
				+ COlUMN_ID + " INTEGER , "
				+ COlUMN_NAME + " TEXT , "
				+ COlUMN_INDEPENDENT + " INTEGER )";
		db.execSQL(sql);
	}

	@Override
	public void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all cached forms, and the table stays empty until insertAll runs again.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		createDatabase(db);
	}

	private static List<Form> setProperty(Cursor c) {
		List<Form> result = new LinkedList<>();
		if (c.moveToFirst())
			do {
				Form obj = new Form();
				obj.setId(DatabaseHandler.getValueInt(c, COlUMN_ID));
				obj.setName(DatabaseHandler.getValueStr(c, COlUMN_NAME));
				// The flag is stored as 1 or 0, and only 1 reads back as true.
				obj.setIndependent(DatabaseHandler.getValueInt(c, COlUMN_INDEPENDENT) == 1);
				result.add(obj);
			} while (c.moveToNext());
		return result;
	}

	private static List<Form> select(SQLiteDatabase dbContext, String sql, String[] args) {
		Cursor cursor = dbContext.rawQuery(sql, args);
		try {
			List<Form> result = setProperty(cursor);
			return result;
		} finally {
			// The cursor is closed even if mapping a row throws.
			cursor.close();
		}
	}

	/**
	 * key must not be null, because key.equals is called on it. An empty key returns every row,
	 * and "ab" matches names containing ab through the pattern %ab%.
	 */
	public static List<Form> select(Context mContext, String key) {
		DatabaseHandler db = new DatabaseHandler(mContext);
		SQLiteDatabase dbContext = db.getReadableDatabase();
		String sql = "SELECT * FROM " + TABLE_NAME;
		String[] args = null;
		if (!key.equals("")) {
			// search text is bound as a parameter, not concatenated into the query
			sql += " WHERE " + COlUMN_NAME + " LIKE ?";
			args = new String[]{"%" + key + "%"};
		}
		List<Form> result = select(dbContext, sql, args);
		dbContext.close();
		return result;
	}

	public static Form selectById(Context mContext, int formId) {
		// The placeholder, with id 0 and a localized name, is returned for formId 0 or when no row
		// matches; with duplicate ids the first row returned wins.
		Form emptyForm = new Form().setId(0)
				.setName(mContext.getString(R.string.abc_select_form))
				.setIndependent(false);
		if (formId != 0) {
			DatabaseHandler db = new DatabaseHandler(mContext);
			SQLiteDatabase dbContext = db.getReadableDatabase();
			String sql = "SELECT * FROM " + FormLocal.TABLE_NAME
					+ " WHERE " + FormLocal.COlUMN_ID + "=" + formId;
			List<Form> result = select(dbContext, sql, null);
			dbContext.close();

			if (result.size() > 0) {
				emptyForm = result.get(0);
			}
		}
		return emptyForm;
	}

	public static void insertAll(Context mContext, List<Form> items) {
		DatabaseHandler db = new DatabaseHandler(mContext);
		SQLiteDatabase dbContext = db.getWritableDatabase();
		dbContext.beginTransaction();
		// Deleting inside the same transaction as the inserts makes the table mirror exactly the
		// given list, and an empty list leaves the table empty.
		dbContext.delete(TABLE_NAME, null, null);
		for (Form item : items) {
			insert(dbContext, item);
		}
		dbContext.setTransactionSuccessful();
		dbContext.endTransaction();
		dbContext.close();
	}

	private static void insert(SQLiteDatabase dbContext, Form item) {
		dbContext.insert(TABLE_NAME, null, getContentValues(item));
	}

	private static ContentValues getContentValues(Form item) {
		ContentValues values = new ContentValues();
		values.put(COlUMN_ID, item.getId());
		values.put(COlUMN_NAME, item.getName());
		values.put(COlUMN_INDEPENDENT, item.getIndependent() ? 1 : 0);
		return values;
	}


}
