package com.calvizo.ludo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Remembers the last screen the user was on (tab, chat, room or profile)
 * so the app can reopen there.
 *
 * Per-user: every key is prefixed with {@link Session#userId()} (with a
 * "guest" fallback), and {@link #clear} removes only the current user's keys.
 *
 * Pure SharedPreferences I/O; every call swallows its own errors.
 */
public final class LastScreen {
    private static final String PREFS = "wara_resume";

    private LastScreen() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Per-user namespace key — "guest" when no user is logged in. */
    private static String userId(Context c) {
        String uid = Session.userId();
        return uid == null ? "guest" : uid;
    }

    private static String prefKey(Context c, String suffix) {
        // Keys look like "42:screen". All logged-out use shares one "guest:" namespace.
        return userId(c) + ":" + suffix;
    }

    /**
     * Writes only the screen key. Chat, room and profile values saved earlier stay in place.
     */
    public static void saveTab(Context c, String tab) {
        try { prefs(c).edit().putString(prefKey(c, "screen"), tab).apply(); } catch (Exception ignored) {}
    }

    /**
     * Null arguments are stored as "", so reads never get a null from these keys.
     */
    public static void saveChat(Context c, String peerId, String name, String avatar) {
        try {
            prefs(c).edit()
                    .putString(prefKey(c, "screen"), "chat")
                    .putString(prefKey(c, "peer"), peerId == null ? "" : peerId)
                    .putString(prefKey(c, "name"), name == null ? "" : name)
                    .putString(prefKey(c, "avatar"), avatar == null ? "" : avatar)
                    .apply();
        } catch (Exception ignored) {}
    }

    public static void saveRoom(Context c, String roomJson, String roomId) {
        try {
            prefs(c).edit()
                    .putString(prefKey(c, "screen"), "room")
                    .putString(prefKey(c, "room"), roomJson == null ? "" : roomJson)
                    .putString(prefKey(c, "roomId"), roomId == null ? "" : roomId)
                    .apply();
        } catch (Exception ignored) {}
    }

    public static void saveProfile(Context c, String uid) {
        try {
            prefs(c).edit()
                    .putString(prefKey(c, "screen"), "profile")
                    .putString(prefKey(c, "profile"), uid == null ? "" : uid)
                    .apply();
        } catch (Exception ignored) {}
    }

    /** Drop only the current user's own last-screen keys. */
    public static void clear(Context c) {
        try {
            SharedPreferences p = prefs(c);
            // The trailing colon keeps user "4" from matching "42:screen". Other users' keys are
            // never touched.
            String prefix = userId(c) + ":";
            java.util.Set<String> keys = p.getAll().keySet();
            for (String k : keys) {
                if (k.startsWith(prefix)) p.edit().remove(k).apply();
            }
        } catch (Exception ignored) {}
    }

    /** Saved room JSON for the current user, or "" if none. */
    public static String roomJson(Context c) {
        try {
            return prefs(c).getString(prefKey(c, "room"), "");
        } catch (Exception e) { return ""; }
    }

    /** Saved room id for the current user, or "" if none. */
    public static String roomId(Context c) {
        try {
            return prefs(c).getString(prefKey(c, "roomId"), "");
        } catch (Exception e) { return ""; }
    }

    /** Forget the saved room and mark the last screen as "main". */
    public static void clearRoom(Context c) {
        // Removes both room keys and sets the screen to "main" in one edit.
        try {
            prefs(c).edit()
                    .remove(prefKey(c, "room"))
                    .remove(prefKey(c, "roomId"))
                    .putString(prefKey(c, "screen"), "main")
                    .apply();
        } catch (Exception ignored) {}
    }

    /** Opens a fresh MainActivity and finishes the caller. */
    public static void openOrMain(Activity a) {
        if (a == null) return;
        // Always opens MainActivity, whatever screen was saved. CLEAR_TOP drops any activities
        // above an existing MainActivity.
        Intent home = new Intent(a, MainActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        a.startActivity(home);
        a.finish();
    }
}
