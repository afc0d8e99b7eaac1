/*
 * Keeps one boolean under the lite_data key of the wara_settings preferences; enabled reads it and
 * setEnabled writes it.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Client-side data saver setting.
 *
 * <p>Enabled by default; any failure to read the setting also reports it as enabled.</p>
 */
public final class DataSaver {
    private static final String PREFS = "wara_settings";
    private static final String KEY_LITE = "lite_data";

    private DataSaver() {}

    public static boolean enabled(Context context) {
        if (context == null) return true;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            return prefs.getBoolean(KEY_LITE, true);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A null context or any thrown error leaves the setting unchanged; apply writes it to disk
     * asynchronously.
     */
    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_LITE, enabled).apply();
        } catch (Throwable ignored) {}
    }
}
