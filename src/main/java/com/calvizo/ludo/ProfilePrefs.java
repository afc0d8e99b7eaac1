/*
 * Keeps one profile-completed flag plus the id of the user who set it in a private preferences
 * file, so the flag counts only for that same user.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;

/** Account-scoped profile completion flag so a different login on the same
 *  device gets its own profile setup. */
public final class ProfilePrefs {
    private static final String PREFS = "wara_prefs";
    private static final String KEY_COMPLETE = "is_profile_completed";
    private static final String KEY_OWNER = "profile_completed_user";

    private ProfilePrefs() {}

    public static boolean isComplete(Context context, String userId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_COMPLETE, false)) return false;
        String owner = prefs.getString(KEY_OWNER, null);
        // Returns false when the flag is unset, no owner is stored, or the owner differs. A null
        // userId never matches, because equals(null) is false.
        return owner != null && owner.equals(userId);
    }

    /**
     * The owner is overwritten even when complete is false, and apply writes asynchronously.
     */
    public static void setComplete(Context context, String userId, boolean complete) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_COMPLETE, complete).putString(KEY_OWNER, userId).apply();
    }
}
