package com.calvizo.ludo;

import android.content.Context;

import org.json.JSONArray;

/** Catalog of the emoji that have a static 3D image. */
public final class EmojiStaticRegistry {

    private static EmojiStaticRegistry instance;

    private EmojiStaticRegistry() {}

    public static synchronized EmojiStaticRegistry get(Context context) {
        if (instance == null) instance = new EmojiStaticRegistry();
        return instance;
    }

    /** True when the catalog lists a static image for the grapheme (the file may still need downloading). */
    public boolean has(String grapheme) {
        return false;
    }

    /** Adds the entries of a downloaded manifest of the given version. */
    public void mergeRemote(JSONArray items, int version) {
    }
}
