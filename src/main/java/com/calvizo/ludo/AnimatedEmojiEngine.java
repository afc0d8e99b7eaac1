package com.calvizo.ludo;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Decides whether animated emoji play, how often and how fast, and hands out the limited playback slots. */
public final class AnimatedEmojiEngine {

    /** A busy chat shows many emoji at once; only this many animate together, the rest wait on a still frame. */
    private static final int SLOTS = 6;

    private static AnimatedEmojiEngine instance;

    private final Context app;
    /** Weak, so a view that is dropped without releasing cannot hold its slot for ever. */
    private final Set<View> holders = Collections.newSetFromMap(new WeakHashMap<>());

    private AnimatedEmojiEngine(Context context) {
        app = context.getApplicationContext();
    }

    public static synchronized AnimatedEmojiEngine get(Context context) {
        if (instance == null) instance = new AnimatedEmojiEngine(context);
        return instance;
    }

    /** Off when the system's animations are turned off, as PkBattleActivity reads reduced motion. */
    public boolean isEnabled() {
        try {
            return Settings.Global.getFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        } catch (Exception e) {
            return true;
        }
    }

    /** How many times an animation repeats (finite). */
    public int loopCount() {
        return 2;
    }

    /** Playback speed factor; 1 is normal speed. */
    public float speed() {
        return 1f;
    }

    /** True when the view holds, or was just given, a playback slot. */
    public synchronized boolean acquire(View view) {
        if (view == null) return false;
        if (holders.contains(view)) return true;
        if (holders.size() >= SLOTS) return false;
        holders.add(view);
        return true;
    }

    /** Frees the view's slot; safe to call when it holds none. */
    public synchronized void release(View view) {
        if (view != null) holders.remove(view);
    }
}
