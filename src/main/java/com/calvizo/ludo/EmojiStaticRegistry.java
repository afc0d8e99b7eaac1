package com.calvizo.ludo;

import android.content.Context;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catalog of the emoji that have a static 3D image. */
public final class EmojiStaticRegistry {

    private static EmojiStaticRegistry instance;

    /**
     * Canonical keys (EmojiParser.canonical) of the emoji that have an image. The app bundles none,
     * so the catalog is what the server's manifest lists; it is filled on a worker thread.
     */
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    private EmojiStaticRegistry() {}

    public static synchronized EmojiStaticRegistry get(Context context) {
        if (instance == null) {
            instance = new EmojiStaticRegistry();
            EmojiAssetManager.get(context).refreshRemoteStaticManifest(instance);
        }
        return instance;
    }

    /** True when the catalog lists a static image for the grapheme (the file may still need downloading). */
    public boolean has(String grapheme) {
        // The image's file is named after the full key (EmojiAssetManager.staticFile), so only an
        // exact match counts.
        return keys.contains(EmojiParser.canonical(grapheme));
    }

    /** Adds the entries of a downloaded manifest of the given version. */
    public void mergeRemote(JSONArray items, int version) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            String key = o == null ? "" : o.optString("codepoints", "").trim().toUpperCase(Locale.US);
            if (!key.isEmpty()) keys.add(key);
        }
    }
}
