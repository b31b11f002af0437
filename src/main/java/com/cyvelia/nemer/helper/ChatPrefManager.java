package com.cyvelia.nemer.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the open chat: its appointment id and whether a chat is going on.
 */
public class ChatPrefManager {
    private SharedPreferences pref;

    public ChatPrefManager(Context context) {
        pref = context.getSharedPreferences("chat", Context.MODE_PRIVATE);
    }

    public int getId() {
        return pref.getInt("id", 0);
    }

    public void setId(int id) {
        pref.edit().putInt("id", id).apply();
    }

    public void setChat(boolean chat) {
        pref.edit().putBoolean("chat", chat).apply();
    }
}
