/*
 * Keeps the active room's JSON snapshot, its id and the save time in one private preferences file;
 * has() looks only at the id, and clear() wipes all three together.
 */
package com.calvizo.ludo;

import android.content.Context;

/**
 * Persists the active room (JSON snapshot and id) in shared preferences.
 */
public final class RoomSession {

    private static final String PREFS = "wara_active_room";
    private static final String KEY_JSON = "room";
    private static final String KEY_ID = "roomId";
    private static final String KEY_AT = "savedAt";

    private RoomSession() {}

    public static void save(Context c, String roomJson, String roomId) {
        // Nothing is written without a non-empty id, so has() stays false until a real room is
        // saved; a null JSON is stored as an empty string.
        if (c == null || roomId == null || roomId.isEmpty()) return;
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, roomJson != null ? roomJson : "")
                .putString(KEY_ID, roomId)
                .putLong(KEY_AT, System.currentTimeMillis())
                .apply();
    }

    public static String json(Context c) {
        if (c == null) return null;
        String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_JSON, null);
        // An empty stored snapshot is reported as null, matching a missing key.
        return (s == null || s.isEmpty()) ? null : s;
    }

    public static String id(Context c) {
        if (c == null) return null;
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, null);
    }

    public static boolean has(Context c) {
        return id(c) != null;
    }

    public static void clear(Context c) {
        if (c == null) return;
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
