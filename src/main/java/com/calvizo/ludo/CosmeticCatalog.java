/*
 * Keeps an in-memory map from store item code to that item's JSON record, filled by one background
 * fetch of /api/store, and answers icon, color and product-id lookups from it. Every accessor goes
 * through item() and meta(), so before the fetch lands, or for an unknown code, each returns the
 * caller's fallback (or the code itself for productId). Colors come from Color.parseColor, and a
 * missing or unparsable value falls through to the next source.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-authored cosmetic catalogue: icon and themed colors for any store item by code.
 */
public final class CosmeticCatalog {

    private CosmeticCatalog() {}

    /**
     * Guarded by its own monitor: the loader thread writes under it and item() reads under it; a
     * later entry with a repeated code replaces the earlier one.
     */
    private static final HashMap<String, JSONObject> ITEMS = new HashMap<>();
    private static volatile boolean loaded;

    /** Fetch the public store catalogue in the background (idempotent). */
    public static void preload(Context ctx) {
        if (loaded) return;
        // Set before the thread starts so repeat calls return at once; it is cleared only when the
        // request returns null, so a parse failure or a missing items array leaves it set and
        // nothing is refetched.
        loaded = true;
        new Thread(() -> {
            String res = ApiClient.get("/api/store");
            if (res == null) { loaded = false; return; }
            try {
                JSONArray arr = new JSONObject(res).optJSONArray("items");
                if (arr == null) return;
                synchronized (ITEMS) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        if (it == null) continue;
                        String code = it.optString("code", "");
                        if (!code.isEmpty()) ITEMS.put(code, it);
                    }
                }
            } catch (Exception ignored) { }
        }).start();
    }

    public static JSONObject item(String code) {
        if (code == null || code.isEmpty()) return null;
        synchronized (ITEMS) { return ITEMS.get(code); }
    }

    public static JSONObject meta(String code) {
        JSONObject it = item(code);
        return it == null ? null : it.optJSONObject("meta");
    }

    /** Meta icon, else the item icon, else fallback. */
    public static String icon(String code, String fallback) {
        JSONObject it = item(code);
        JSONObject m = meta(code);
        // The meta icon wins over the item's own icon; an empty string counts as absent at both
        // levels.
        if (m != null && !m.optString("icon", "").isEmpty()) return m.optString("icon");
        if (it != null && !it.optString("icon", "").isEmpty()) return it.optString("icon");
        return fallback;
    }

    /** Server meta accent color. */
    public static int color(String code, int fallback) {
        JSONObject m = meta(code);
        if (m != null) {
            String c = m.optString("color", "");
            // A value Color.parseColor rejects throws, is ignored, and the fallback is returned.
            if (!c.isEmpty()) try { return Color.parseColor(c); } catch (Exception ignored) { }
        }
        return fallback;
    }

    /** Product id from the server meta, else the code itself. */
    public static String productId(String code) {
        JSONObject m = meta(code);
        if (m != null) {
            String id = m.optString("productId", "");
            if (!id.isEmpty()) return id;
        }
        // A null code yields an empty string, never null.
        return code == null ? "" : code;
    }

    /** Bubble gradient top/bottom colors from meta, else the accent color. */
    public static int bubbleTop(String code, int fallback) {
        JSONObject m = meta(code);
        if (m != null) {
            String c = m.optString("top", "");
            if (!c.isEmpty()) try { return Color.parseColor(c); } catch (Exception ignored) { }
        }
        // Example: meta with color "#00FF00" but no top yields green; with no meta at all the
        // caller's fallback comes back.
        return color(code, fallback);
    }

    public static int bubbleBottom(String code, int fallback) {
        JSONObject m = meta(code);
        if (m != null) {
            String c = m.optString("bottom", "");
            if (!c.isEmpty()) try { return Color.parseColor(c); } catch (Exception ignored) { }
        }
        return color(code, fallback);
    }
}
