/*
 * Keeps the most recently constructed helper in a static field and hands out its writable database
 * to code that holds no helper reference.
 */
package com.bitsuites.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper of the app's database. The last helper created is the one every model object reads
 * and writes through.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        instance = this;
    }

    public static SQLiteDatabase getDatabase() {
        // A helper must have been constructed before the first call.
        return instance.getWritableDatabase();
    }
}
