/*
 * Wraps one looping MediaPlayer for the Ludo track, created lazily on the first start while music
 * is enabled. Volume is the master preference times the music preference, reduced further while
 * ducked. release is final: afterwards start, refresh and volume changes do nothing.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.media.MediaPlayer;

/** Background music loop for Ludo. */
public final class LudoMusic {
    private final Context context;
    private MediaPlayer player;
    private boolean ducked;
    private boolean released;

    public LudoMusic(Context context) {
        // Keeps the application context so the player never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    public void start() {
        if (released) return;
        if (!LudoAudioPrefs.musicEnabled(context)) {
            pause();
            return;
        }
        try {
            if (player == null) {
                // create returns null when the resource cannot be prepared, and start then does
                // nothing.
                player = MediaPlayer.create(context, R.raw.ludo_music);
                if (player == null) return;
                player.setLooping(true);
            }
            applyVolume();
            if (!player.isPlaying()) player.start();
        } catch (Throwable ignored) {
        }
    }

    /** Applies the current music preference without duplicating the player. */
    public void refresh() {
        if (released) return;
        if (!LudoAudioPrefs.musicEnabled(context)) pause();
        else {
            start();
            applyVolume();
        }
    }

    /**
     * Only rescales the volume; it does not start or pause playback.
     */
    public void setDucked(boolean value) {
        ducked = value;
        applyVolume();
    }

    public void pause() {
        try {
            if (player != null && player.isPlaying()) player.pause();
        } catch (Throwable ignored) {
        }
    }

    public void release() {
        // Set first so that no later start can recreate the player.
        released = true;
        try {
            if (player != null) {
                try {
                    player.stop();
                } catch (Throwable ignored) {
                }
                player.release();
            }
        } catch (Throwable ignored) {
        }
        player = null;
    }

    private void applyVolume() {
        if (player == null || released) return;
        float master = LudoAudioPrefs.masterVolume(context) / 100f;
        float music = LudoAudioPrefs.musicVolume(context) / 100f;
        // Example: master 80 and music 50 give 0.4, or 0.088 while ducked.
        float v = master * music * (ducked ? 0.22f : 1f);
        try {
            player.setVolume(v, v);
        } catch (Throwable ignored) {
        }
    }
}
