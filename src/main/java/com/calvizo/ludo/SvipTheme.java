/*
 * Keeps the SVIP level table from the server in a static cache and answers per-level colors and
 * labels from it. Each field has a fallback, used until the table arrives or when a level is
 * missing. preload starts a background thread that fetches /api/svip/levels through ApiClient.get
 * and stores the levels array only if it is non-empty. A failed or empty fetch leaves the cache
 * empty, so a later preload tries again. A separate reduced-motion switch is stored in private
 * shared preferences.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SvipTheme {

    private static final String PREFS = "svip_ui";
    private static final String KEY_REDUCE = "reduce_motion";

    private static volatile JSONArray levels;
    private static volatile boolean loading;

    private SvipTheme() {}

    /** Loads /api/svip/levels in the background and caches it process-wide. Safe to call often. */
    public static void preload(Context context) {
        // Returns at once when the table is already cached or a fetch is flagged as running, so
        // repeated calls start no new thread after a success.
        if (levels != null || loading) return;
        loading = true;
        final Context app = context == null ? null : context.getApplicationContext();
        // A null context ends preload without fetching.
        if (app == null) {
            loading = false;
            return;
        }
        new Thread(() -> {
            try {
                final String raw = ApiClient.get("/api/svip/levels");
                if (raw != null) {
                    final JSONObject body = new JSONObject(raw);
                    final JSONArray arr = body.optJSONArray("levels");
                    if (arr != null && arr.length() > 0) levels = arr;
                }
            } catch (Exception ignored) {
                // request or parse failed: callers fall back to defaults
            } finally {
                // Cleared in finally so that a failed attempt still lets the next call retry.
                loading = false;
            }
        }).start();
    }

    private static JSONObject levelObject(int level) {
        // The volatile field is read once, so the loop works on one array even if a fetch replaces
        // it meanwhile. Entries are matched on their level field, and the first match wins.
        final JSONArray arr = levels;
        if (arr == null || level <= 0) return null;
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optInt("level", 0) == level) return o;
        }
        return null;
    }

    public static int accent(int level) {
        final JSONObject o = levelObject(level);
        // A missing level, a missing field or an unreadable color all give 0xFFFFC83D, the same
        // value the views use as their default glow.
        return parse(o == null ? "" : o.optString("accent", ""), 0xFFFFC83D);
    }

    public static int accent2(int level) {
        final JSONObject o = levelObject(level);
        return parse(o == null ? "" : o.optString("accent2", ""), Color.WHITE);
    }

    public static String name(int level) {
        final JSONObject o = levelObject(level);
        return o == null ? "" : o.optString("name", "");
    }

    public static String title(int level) {
        final JSONObject o = levelObject(level);
        return o == null ? "" : o.optString("title", "");
    }

    public static String badge(int level) {
        final JSONObject o = levelObject(level);
        // Without table data, level 3 gives SVIP3 and level 0 gives plain SVIP. An entry without
        // badgeText gets the number appended.
        return o == null ? ("SVIP" + (level > 0 ? String.valueOf(level) : ""))
                : o.optString("badgeText", "SVIP" + level);
    }

    private static int parse(String hex, int fallback) {
        if (hex == null || hex.isEmpty()) return fallback;
        try {
            // Color.parseColor throws IllegalArgumentException on text it cannot read, such as hex
            // without a leading #, and that case falls back too.
            return Color.parseColor(hex);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /** Reduced-motion preference for SVIP animations (true = static art only). */
    public static boolean reducedMotion(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_REDUCE, false);
    }

    public static void setReducedMotion(Context context, boolean on) {
        if (context == null) return;
        // apply writes to disk in the background, but a read right afterward in the same process
        // already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_REDUCE, on).apply();
    }
}
