package com.garmevik.smartlock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database. Table log caches the face image of a log entry by the log's id,
 * with the URL it was downloaded from.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "smartlock.db";
    private static final int DB_VERSION = 1;

    private static DBHelper instance = null;

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY, image_url TEXT, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    public Cursor get(String table, int id) {
        return getReadableDatabase().query(table, null, "id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
    }

    public long insert(ContentValues values, String table) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(ContentValues values, String table, int id) {
        return getWritableDatabase().update(table, values, "id = ?",
                new String[] {String.valueOf(id)});
    }
}
