package com.calvizo.ludo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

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

    /**
     * Keyed by EmojiParser.canonical. The downloaded manifest is merged on a worker thread while
     * renders read on the main thread, hence the concurrent map.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final EmojiAssetManager assets;

    private EmojiAnimationRegistry(Context context) {
        assets = EmojiAssetManager.get(context);
        // The bundled catalog serves at once and offline; the server's manifest adds to it later.
        try (InputStream in = context.getApplicationContext().getAssets().open("emoji_anim/manifest.json")) {
            JSONArray items = new JSONObject(new String(in.readAllBytes(), "UTF-8")).optJSONArray("items");
            add(items, true);
        } catch (Exception ignored) {}
    }

    public static synchronized EmojiAnimationRegistry get(Context context) {
        if (instance == null) {
            instance = new EmojiAnimationRegistry(context);
            EmojiAssetManager.get(context).refreshRemoteManifest(instance);
        }
        return instance;
    }

    private void add(JSONArray items, boolean local) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            String key = o.optString("codepoints", "").trim().toUpperCase(java.util.Locale.US);
            String file = o.optString("file", "");
            if (key.isEmpty() || file.isEmpty()) continue;
            // A bundled animation is never replaced by a download of the same emoji.
            Entry old = entries.get(key);
            if (old != null && old.local && !local) continue;
            Entry e = new Entry();
            e.file = file;
            e.local = local;
            e.codepoints = key;
            entries.put(key, e);
        }
    }

    /** The entry for the grapheme, or null when it has no animation. */
    public Entry lookup(String grapheme) {
        String key = EmojiParser.canonical(grapheme);
        if (key.isEmpty()) return null;
        Entry e = entries.get(key);
        // A skin-toned emoji plays its plain animation when it has none of its own.
        return e != null ? e : entries.get(EmojiParser.withoutSkinTone(key));
    }

    public void loadComposition(Context context, Entry entry, CompositionCallback cb) {
        if (entry == null) { main.post(() -> cb.onComposition(null)); return; }
        assets.ensureAvailable(entry, ready -> {
            if (!ready) { cb.onComposition(null); return; }
            InputStream in;
            try {
                in = assets.open(entry);
            } catch (Exception e) {
                cb.onComposition(null);
                return;
            }
            // Lottie caches by key, so every message showing this emoji shares one parse; its task
            // listeners run on the main thread.
            LottieCompositionFactory.fromJsonInputStream(in, "emoji_anim:" + entry.codepoints)
                    .addListener(cb::onComposition)
                    .addFailureListener(err -> cb.onComposition(null));
        });
    }

    /** Adds the entries of a downloaded manifest of the given version. */
    public void mergeRemote(JSONArray items, int version) {
        add(items, false);
    }
}
