/*
 * Static helpers shared by the screens: window styling, reading the stored user through
 * SQLiteOperations, renewing the access token over Volley, and turning picked images into file
 * paths. Each user accessor opens a new SQLiteOperations on the application, so values are read
 * fresh from the database on every call. updateToken is asynchronous: it queues a form POST and
 * stores the new token only when the response is delivered on the main thread.
 */
package com.cyvelia.nemer.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvelia.nemer.app.AppController;
import com.cyvelia.nemer.model.SQLiteOperations;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class Util {

    /**
     * Lets the screen draw under a transparent status bar; layouts keep their content below it.
     */
    public static void makeStatusBarTransparent(Activity activity) {
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps
            // the insets the same while system bars show or hide.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static String getName() {
        // Needs AppController.onCreate to have run, because getInstance returns null before then.
        return new SQLiteOperations(AppController.getInstance()).getName();
    }

    public static String getToken() {
        return new SQLiteOperations(AppController.getInstance()).getToken();
    }

    /**
     * Asks the server for a new token with the stored email and password, and stores it.
     */
    public static void updateToken() {
        final SQLiteOperations operations = new SQLiteOperations(AppController.getInstance());
        // Read once, when the request is built, so the form posts the credentials stored at that
        // moment.
        final String email = operations.getEmail(), password = operations.getPassword();
        // Posts a password-grant form to the clinic server's /token path; getParams below supplies
        // the fields.
        StringRequest request = new StringRequest(Request.Method.POST, AppController.apiUrl + "/token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Expects a JSON body with access_token; a body that is not JSON or
                            // lacks that field is only printed, and the old token stays stored.
                            operations.updateToken(new JSONObject(response).getString("access_token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network or HTTP error the message is logged and the old token stays stored.
                Log.e("updateToken", String.valueOf(volleyError));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("grant_type", "password");
                params.put("username", email);
                params.put("password", password);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Guesses from the name's extension alone; for example, photo.png gives image/png, and an
     * unknown extension gives null.
     */
    public static String getMimeType(String path) {
        return URLConnection.guessContentTypeFromName(path);
    }

    /**
     * The Uri of the image that the gallery pick returned.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data.getData();
    }

    /**
     * The file's path for a file Uri, or the MediaStore's path for a content Uri.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri carries its own path; any other scheme is looked up through the content
        // resolver.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Only the DATA column is requested, so getString(0) is that path.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // Returns null when the query gives no cursor or no rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }
        return path;
    }
}
