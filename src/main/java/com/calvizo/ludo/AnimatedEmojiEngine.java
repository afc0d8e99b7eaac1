package com.calvizo.ludo;

import android.content.Context;
import android.view.View;

/** Decides whether animated emoji play, how often and how fast, and hands out the limited playback slots. */
public final class AnimatedEmojiEngine {

    private static AnimatedEmojiEngine instance;

    private AnimatedEmojiEngine() {}

    public static synchronized AnimatedEmojiEngine get(Context context) {
        if (instance == null) instance = new AnimatedEmojiEngine();
        return instance;
    }

    public boolean isEnabled() {
        return false;
    }

    /** How many times an animation repeats (finite). */
    public int loopCount() {
        return 0;
    }

    /** Playback speed factor; 1 is normal speed. */
    public float speed() {
        return 1f;
    }

    /** True when the view holds, or was just given, a playback slot. */
    public boolean acquire(View view) {
        return false;
    }

    /** Frees the view's slot; safe to call when it holds none. */
    public void release(View view) {
    }
}
