/*
 * A data model creates its own SQLite tables on a fresh database and migrates them between schema
 * versions.
 */
package com.zenrobex.crm.Interface;

import android.database.sqlite.SQLiteDatabase;

public interface IModel {
    void createDatabase(SQLiteDatabase db);

    /**
     * Gets the old and new schema numbers so each model can apply only the steps it needs.
     */
    void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

}
