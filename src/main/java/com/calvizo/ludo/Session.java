package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in user, kept in the "wara_session" preferences. The fields are volatile because
 * socket, service and worker threads read them as well as the UI thread.
 */
public final class Session {
    private static final String PREFS = "wara_session";

    private static volatile String token;
    private static volatile String userId;
    private static volatile String userIdNum;
    private static volatile String name;
    private static volatile String avatar = "";
    private static volatile boolean coinSeller;
    private static volatile boolean admin;

    private Session() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Rereads everything from the preferences, so calling it again only picks up newer values. */
    public static void load(Context c) {
        SharedPreferences p = prefs(c);
        token = p.getString("token", null);
        userId = p.getString("userId", null);
        userIdNum = p.getString("userIdNum", null);
        name = p.getString("name", null);
        avatar = p.getString("avatar", "");
        coinSeller = p.getBoolean("coinSeller", false);
        admin = p.getBoolean("admin", false);
    }

    /**
     * Stores a fresh sign-in. The user object is the server's account record (id, userIdNum, name,
     * avatarUrl, isCoinSeller, isAdmin); missing fields are stored as absent.
     */
    public static void save(Context c, String newToken, JSONObject user) {
        JSONObject u = user == null ? new JSONObject() : user;
        prefs(c).edit()
                .putString("token", newToken)
                .putString("userId", u.optString("id", null))
                .putString("userIdNum", u.optString("userIdNum", null))
                .putString("name", u.optString("name", null))
                .putString("avatar", u.optString("avatarUrl", ""))
                .putBoolean("coinSeller", u.optBoolean("isCoinSeller", false))
                .putBoolean("admin", u.optBoolean("isAdmin", false))
                .apply();
        load(c);
    }

    /** Signs out: forgets the stored login and the values held in memory. */
    public static void clear(Context c) {
        prefs(c).edit().clear().apply();
        load(c);
    }

    public static String token() { return token; }
    public static String userId() { return userId; }
    public static String userIdNum() { return userIdNum; }
    public static String name() { return name; }

    /** Never null: "" stands for no avatar. */
    public static String avatar() { return avatar == null ? "" : avatar; }

    public static boolean isCoinSeller() { return coinSeller; }
    public static boolean isAdmin() { return admin; }

    public static boolean isLoggedIn() { return token != null && userId != null; }

    /** The display ID changes when a special ID is bought, so it is saved at once. */
    public static void setUserIdNum(Context c, String value) {
        userIdNum = value;
        prefs(c).edit().putString("userIdNum", value).apply();
    }

    public static void setAvatar(Context c, String url) {
        avatar = url == null ? "" : url;
        prefs(c).edit().putString("avatar", avatar).apply();
    }
}
