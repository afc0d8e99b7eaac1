package com.calvizo.ludo;

import android.content.Context;

import com.airbnb.lottie.LottieComposition;

import org.json.JSONArray;

/** Catalog of the animated (Lottie) emoji: finds the entry for a grapheme and loads its composition. */
public final class EmojiAnimationRegistry {

    /** One animated emoji; {@code local} means the file is bundled under assets/emoji_anim/. */
    public static class Entry {
        String file;
        boolean local;
        String codepoints;
    }

    /** Receives the loaded composition on the main thread, or null when it could not be loaded. */
    public interface CompositionCallback {
        void onComposition(LottieComposition composition);
    }

    private static EmojiAnimationRegistry instance;

    private EmojiAnimationRegistry() {}

    public static synchronized EmojiAnimationRegistry get(Context context) {
        if (instance == null) instance = new EmojiAnimationRegistry();
        return instance;
    }

    /** The entry for the grapheme, or null when it has no animation. */
    public Entry lookup(String grapheme) {
        return null;
    }

    public void loadComposition(Context context, Entry entry, CompositionCallback cb) {
    }

    /** Adds the entries of a downloaded manifest of the given version. */
    public void mergeRemote(JSONArray items, int version) {
    }
}
