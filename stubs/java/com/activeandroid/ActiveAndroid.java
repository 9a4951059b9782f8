// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the models' database. Tables are made from the model classes' annotations the first time
 * a class is saved or queried (see TableInfo), so a new schema version needs no script here.
 */
public final class ActiveAndroid {

    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (sHelper != null) return;
        sHelper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The open database; initialize must have run first. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        return sHelper.getWritableDatabase();
    }
}
