/*
 * Stores microphone, speaker, volume, sound, haptics and board display settings in one private
 * SharedPreferences file. Each getter returns a fixed default until its setter is first called,
 * and each setter writes asynchronously with apply. Volumes are clamped to 0–100 only when
 * written, while board quality is clamped to 0–2 both when written and when read.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;

/** Persisted local audio, haptics and display preferences. */
public final class LudoAudioPrefs {
    /**
     * Renaming this file leaves the existing saved settings behind under the old name.
     */
    private static final String FILE = "wara_ludo_audio";

    private LudoAudioPrefs() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean micOn(Context c) {
        return prefs(c).getBoolean("mic", true);
    }

    public static void setMicOn(Context c, boolean on) {
        // apply writes to disk in the background, but a read in the same process sees the new
        // value at once through the in-memory cache.
        prefs(c).edit().putBoolean("mic", on).apply();
    }

    public static boolean speakerOn(Context c) {
        return prefs(c).getBoolean("speaker", true);
    }

    public static void setSpeakerOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("speaker", on).apply();
    }

    public static int gameVolume(Context c) {
        // Each channel has its own default: game 70, voice 80, master 85 and music 28.
        return prefs(c).getInt("game_volume", 70);
    }

    public static void setGameVolume(Context c, int value) {
        // Out-of-range input is clamped before storing; for example, 150 is stored as 100.
        prefs(c).edit().putInt("game_volume", clamp(value)).apply();
    }

    public static int voiceVolume(Context c) {
        return prefs(c).getInt("voice_volume", 80);
    }

    public static void setVoiceVolume(Context c, int value) {
        prefs(c).edit().putInt("voice_volume", clamp(value)).apply();
    }

    public static int masterVolume(Context c) {
        return prefs(c).getInt("master_volume", 85);
    }

    public static void setMasterVolume(Context c, int value) {
        prefs(c).edit().putInt("master_volume", clamp(value)).apply();
    }

    public static int musicVolume(Context c) {
        return prefs(c).getInt("music_volume", 28);
    }

    public static void setMusicVolume(Context c, int value) {
        prefs(c).edit().putInt("music_volume", clamp(value)).apply();
    }

    public static boolean sfxEnabled(Context c) {
        return prefs(c).getBoolean("sfx_enabled", true);
    }

    public static void setSfxEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("sfx_enabled", on).apply();
    }

    public static boolean musicEnabled(Context c) {
        return prefs(c).getBoolean("music_enabled", true);
    }

    public static void setMusicEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("music_enabled", on).apply();
    }

    public static boolean hapticsEnabled(Context c) {
        return prefs(c).getBoolean("haptics_enabled", true);
    }

    public static void setHapticsEnabled(Context c, boolean on) {
        prefs(c).edit().putBoolean("haptics_enabled", on).apply();
    }

    public static int boardQuality(Context c) {
        // Clamping on read as well means a stored 5 reads as 2 and a stored -1 reads as 0, with a
        // default of 1.
        return Math.max(0, Math.min(2, prefs(c).getInt("board_quality", 1)));
    }

    public static void setBoardQuality(Context c, int value) {
        prefs(c).edit().putInt("board_quality", Math.max(0, Math.min(2, value))).apply();
    }

    public static boolean reducedMotion(Context c) {
        // This is the only boolean that defaults to false; the other flags default to true.
        return prefs(c).getBoolean("reduced_motion", false);
    }

    public static void setReducedMotion(Context c, boolean on) {
        prefs(c).edit().putBoolean("reduced_motion", on).apply();
    }

    /**
     * Pins a volume to 0–100; for example, -5 becomes 0 and 42 stays 42.
     */
    private static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }
}
