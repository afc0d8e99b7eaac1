package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * VoiceSession: small app-wide state for the live mic session and the
 * do-not-disturb toggle.
 */
public final class VoiceSession {
    public static final String PREF = "wara_room_prefs";
    public static final String KEY_DND = "dnd_in_voice";

    /**
     * These fields are volatile so that a write on one thread is seen by reads on others.
     */
    private static volatile boolean active = false;
    private static volatile boolean dnd = false;

    private VoiceSession() {}

    // ---- Live mic session flag ----
    public static void setActive(boolean value) { active = value; }
    public static boolean active() { return active; }

    // ---- Do-not-disturb toggle ----
    public static void load(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        dnd = sp.getBoolean(KEY_DND, false);
    }

    public static void setDnd(Context ctx, boolean on) {
        dnd = on;
        // The in-memory value changes at once, while apply() persists it asynchronously.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_DND, on).apply();
    }

    public static boolean dnd() { return dnd; }

    /** Suppress join/leave toasts while in-call AND when DND is on. */
    public static boolean suppressToasts() { return active && dnd; }

    /** True while a mic session or a live room is active. */
    public static boolean callOwnsAudio() {
        return active || NavHelper.isLiveRoomActive();
    }
}
