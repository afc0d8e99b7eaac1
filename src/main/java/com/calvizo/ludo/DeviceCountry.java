/*
 * Picks the device's country as an upper-case two-letter code: the SIM country, then the network
 * country, then the default locale's country. It returns the first value that passes clean, or an
 * empty string when none does. An exception from one source moves on to the next.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

final class DeviceCountry {
    private DeviceCountry() {}

    static String detect(Context context) {
        try {
            Context app = context.getApplicationContext();
            TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                String sim = clean(telephony.getSimCountryIso());
                if (!sim.isEmpty()) return sim;
                String network = clean(telephony.getNetworkCountryIso());
                if (!network.isEmpty()) return network;
            }
        } catch (Throwable ignored) {}
        try {
            String locale = clean(Locale.getDefault().getCountry());
            if (!locale.isEmpty()) return locale;
        } catch (Throwable ignored) {}
        return "";
    }

    private static String clean(String raw) {
        if (raw == null) return "";
        String country = raw.trim().toUpperCase(Locale.US);
        // For example " us " becomes "US", but "usa" or "1A" becomes "".
        return country.matches("[A-Z]{2}") ? country : "";
    }
}
