/*
 * SQLite helper that creates one user table keyed by a text id, with token, name, email and
 * password columns.
 */
package com.cyvelia.nemer.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the signed-in user's table, which SQLiteOperations writes and reads.
 */
public class SQLite extends SQLiteOpenHelper {

    public SQLite(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table user (id text primary key, token text, name text, email text, password text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and its rows, so an upgrade loses the stored user
        // instead of migrating it.
        db.execSQL("drop table if exists user");
        onCreate(db);
    }
}
