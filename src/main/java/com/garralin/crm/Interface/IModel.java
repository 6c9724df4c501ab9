/*
 * Hooks a model into SQLite database creation and version upgrades.
 */
package com.garralin.crm.Interface;

import android.database.sqlite.SQLiteDatabase;

public interface IModel {

    void createDatabase(SQLiteDatabase db);

    void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
}
