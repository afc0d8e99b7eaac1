package com.calvizo.ludo;

import android.app.Activity;

/** Keeps features that are not open yet behind a "coming soon" notice. */
public final class ComingSoon {
    private ComingSoon() {}

    /**
     * True when the feature is still to come, after telling the user so. Only real-money
     * payments wait, and only while WaraConfig.ENABLE_PAYMENTS is off; the Store sells for coins
     * and stays open.
     */
    public static boolean gate(Activity a, String feature) {
        if ("Payments".equals(feature) && !WaraConfig.ENABLE_PAYMENTS) {
            ApiClient.toast(a, feature + " is coming soon");
            return true;
        }
        return false;
    }
}
