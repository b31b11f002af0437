package com.cyvelia.nemer.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyvelia.nemer.app.AppController;

import java.io.File;

/**
 * Pictures kept in the app's cache folder, one file a key.
 */
public class CacheStore {
    private static CacheStore instance;

    public static synchronized CacheStore getInstance() {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    /**
     * The picture stored under key, or null when there is none.
     */
    public Bitmap getCachePath(String key) {
        File file = new File(AppController.getInstance().getCacheDir(), key);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
