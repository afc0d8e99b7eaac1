/*
 * Builds a JSON object describing this device and installation: the persisted install id, the
 * Android ID when present, manufacturer, model, OS release, a combined label and the app version
 * name. A null context gives an empty object.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Local device identity payload.
 *
 * <p>The install identity is a random UUID persisted in local preferences, so it
 * stays the same for this installation.</p>
 */
public final class DeviceIdentity {
    private static final String PREFS = "wara_device";
    private static final String KEY_INSTALL_ID = "install_id";

    private DeviceIdentity() {}

    public static JSONObject payload(Context context) {
        JSONObject out = new JSONObject();
        if (context == null) return out;
        Context app = context.getApplicationContext();
        // A single try covers every step, so an exception, for example from the package lookup,
        // keeps the keys already added and returns that partial object.
        try {
            out.put("installId", installId(app));
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {}
            if (androidId != null && !androidId.trim().isEmpty()) out.put("androidId", androidId.trim());
            String manufacturer = clean(Build.MANUFACTURER);
            String model = clean(Build.MODEL);
            out.put("manufacturer", manufacturer);
            out.put("model", model);
            out.put("androidVersion", clean(Build.VERSION.RELEASE));
            // The label joins manufacturer and model; with an empty manufacturer and model "X" it
            // is "X", and with both empty the key is left out.
            String label = (manufacturer + " " + model).trim();
            if (!label.isEmpty()) out.put("label", label);
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            if (info.versionName != null && !info.versionName.trim().isEmpty()) out.put("appVersion", info.versionName.trim());
        } catch (Exception ignored) {}
        return out;
    }

    private static String installId(Context app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        // A missing or blank stored id is replaced by a new random UUID; apply saves it
        // asynchronously, and the new value is returned straight away.
        if (id == null || id.trim().isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
