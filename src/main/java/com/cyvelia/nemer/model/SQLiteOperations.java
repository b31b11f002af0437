/*
 * Stores and reads a user record in a local SQLite table named user, with columns id, token, name,
 * email and password, through one helper created per instance. insertUser writes a row. Each
 * getter selects one column and returns the value from the first row, or null when the table is
 * empty. updateToken rewrites the token on rows whose name matches Util.getName(), and
 * deleteSQLite empties the table. The getters other than getId close the helper after reading, so
 * the next call has to obtain the database again through the helper.
 */
package com.cyvelia.nemer.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyvelia.nemer.helper.SQLite;
import com.cyvelia.nemer.helper.Util;

public class SQLiteOperations {

    private SQLite sqLite;
    public SQLiteOperations(Context mContext) {
        // The database name "sql" and version 1 go to the helper; every method in this class uses
        // this single instance.
        sqLite = new SQLite(mContext, "sql", 1);
    }

    public void insertUser(User user) {
        try {
            SQLiteDatabase database = sqLite.getWritableDatabase();
            ContentValues cValues = new ContentValues();

            cValues.put("id", user.getId());
            cValues.put("token", user.getToken());

            cValues.put("name", user.getName());
            cValues.put("email", user.getEmail());
            cValues.put("password", user.getPassword());

            database.insert("user", null, cValues);
            Log.d("Okay", "insertUser: " + user.getId());
        } catch (SQLiteConstraintException exception) {
            Log.e("Error", exception.getMessage());
        }
    }

    public String getId() {
        String id = null;
        SQLiteDatabase database = sqLite.getReadableDatabase();
        String selectQuery = "select id from user";
        Cursor cursor = database.rawQuery(selectQuery, null);
        // Only the first row is read; on an empty table moveToFirst finds nothing, isAfterLast is
        // true and id stays null.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            id = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return id;
    }

    public String getToken() {
        String token = null;
        SQLiteDatabase database = sqLite.getReadableDatabase();
        String selectQuery = "select token from user";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            token = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        // Closing the helper here means the next method call obtains the database afresh from the
        // helper.
        sqLite.close();
        return token;
    }

    public String getName() {
        String name = null;
        SQLiteDatabase database = sqLite.getReadableDatabase();
        String selectQuery = "select name from user";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            name = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        sqLite.close();
        return name;
    }

    public String getEmail() {
        String email = null;
        SQLiteDatabase database = sqLite.getReadableDatabase();
        String selectQuery = "select email from user";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            email = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        sqLite.close();
        return email;
    }

    /**
     * Uses the same first-row rule as the other getters, returning the column as text or null when
     * there is no row.
     */
    public String getPassword() {
        String password = null;
        SQLiteDatabase database = sqLite.getReadableDatabase();
        String selectQuery = "select password from user";
        Cursor cursor = database.rawQuery(selectQuery, null);
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            password = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        sqLite.close();
        return password;
    }

    public void updateToken(String token){
        ContentValues value = new ContentValues();
        value.put("token", token);

        SQLiteDatabase database = sqLite.getWritableDatabase();
        // Rows are matched by name against Util.getName(), not by id, so rows with any other name
        // keep their old token.
        database.update("user", value, "name=?", new String[]{String.valueOf(Util.getName())});
    }

    public void deleteSQLite() {
        try {
            SQLiteDatabase database = sqLite.getWritableDatabase();
            // A null where clause deletes every row, so each getter returns null until insertUser
            // runs again.
            database.delete("user", null, null);
        }catch (SQLiteConstraintException exception){
            Log.e("Error", exception.getMessage());
        }
    }
}
