/*
 * Writes the patient's rated flag under key "rate" in the private "rate" preferences file; apply
 * saves it in the background.
 */
package com.cyvelia.nemer.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records whether the patient has rated the service.
 */
public class RatePrefManager {
    private SharedPreferences pref;

    public RatePrefManager(Context context) {
        pref = context.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    public void setRate(boolean rate) {
        pref.edit().putBoolean("rate", rate).apply();
    }
}
