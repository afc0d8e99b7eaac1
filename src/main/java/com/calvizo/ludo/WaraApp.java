/*
 * Initialises shared services at process start, then follows activity lifecycles to track the
 * resumed activity and whether any activity is started. The started count drives the foreground
 * and background hooks. The resumed activity receives the offline overlay on network changes, and
 * each resume attaches the mini players and retries a one-time upload of locally stored blocked
 * users. With a saved session token, start-up also launches the notification service and reports
 * the device country.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import live.videosdk.rtc.android.VideoSDK;

import org.json.JSONArray;
import org.json.JSONObject;

public class WaraApp extends Application implements Application.ActivityLifecycleCallbacks, NetworkMonitor.Listener {
    private Activity current;
    private static boolean blockSyncBusy;
    private static int startedCount = 0;

    /** True while at least one activity is started. */
    public static boolean isAppForeground() { return startedCount > 0; }

    @Override public void onCreate() {
        super.onCreate();
        // Only debuggable builds install the handler, which logs the crash and then passes it to
        // the previous handler, or kills the process with exit code 2 if there was none.
        boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, err) -> {
                Log.e("WaraApp", "Uncaught exception", err);
                if (previous != null) previous.uncaughtException(t, err);
                else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(2);
                }
            });
        }
        ServerConfig.init(this);
        ClerkBridge.init(this);
        NetworkMonitor.init(this);
        NetworkMonitor.get().addListener(this);
        registerActivityLifecycleCallbacks(this);
        // Catalog preload failures are swallowed so start-up continues without them.
        try {
            com.calvizo.ludo.FrameCatalog.preload(this);
            com.calvizo.ludo.CosmeticCatalog.preload(this);
        } catch (Exception ignored) {}
        try { VideoSDK.initialize(getApplicationContext()); } catch (Throwable ignored) {}
        // The session must load before the token check below, which decides whether the
        // notification service and country sync run.
        Session.load(this);
        if (Session.token() != null) {
            NotifService.start(this);
            syncAutoCountry();
        }
    }

    /**
     * Sends the device's detected country code to the server on a background
     * thread. Fire-and-forget; never touches UI.
     */
    private void syncAutoCountry() {
        final String cc = DeviceCountry.detect(this);
        // An empty detection result sends nothing; the post runs on its own thread and any failure
        // is dropped.
        if (cc.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("countryCode", cc);
                ApiClient.post("/api/users/me/auto-country", b);
            } catch (Throwable ignored) {}
        }, "auto-country").start();
    }

    @Override public void onNetworkChanged(boolean online) {
        // Read once into a local, so the posted task uses the same activity even if current
        // changes before it runs.
        Activity a = current;
        if (a != null) a.runOnUiThread(() -> OfflineOverlay.sync(a));
        if (online) ConnectionManager.get().onNetworkRestored();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels at or above RUNNING_LOW, including UI_HIDDEN and the background levels, drop both
        // image caches.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            RoomToolkit.clearImageCaches();
            ImageLoader.clearMemory(this);
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        current = activity;
        OfflineOverlay.sync(activity);
        MiniPlayer.get().attach(activity);
        LudoMiniPlayer.get().attach(activity);
        PkInviteCenter.onActivityResumed(activity);
        NavHelper.refreshMessages();
        syncLocalBlocks();
    }

    private void syncLocalBlocks() {
        // The busy flag stops overlapping uploads. Once the server answers ok, the stored flag
        // skips the sync on every later resume; a failed or non-ok reply leaves it unset, so the
        // next resume tries again.
        if (blockSyncBusy || Session.token() == null) return;
        SharedPreferences prefs = getSharedPreferences("wara_blocked_users", MODE_PRIVATE);
        if (prefs.getBoolean("server_synced_v1", false)) return;
        blockSyncBusy = true;
        JSONArray ids = new JSONArray();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // Only keys of the form blocked_<id> holding a true boolean count; e.g.
            // blocked_42=true adds "42", while blocked_42=false or a bare blocked_ key is skipped.
            if (!e.getKey().startsWith("blocked_") || !(e.getValue() instanceof Boolean) || !((Boolean) e.getValue())) continue;
            String id = e.getKey().substring("blocked_".length());
            if (!id.isEmpty()) ids.put(id);
        }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("userIds", ids);
                String res = ApiClient.post("/api/blocks/sync", body);
                // A null reply is parsed as an empty object, which reads as not ok.
                JSONObject out = new JSONObject(res == null ? "{}" : res);
                if (out.optBoolean("ok", false)) prefs.edit().putBoolean("server_synced_v1", true).apply();
            } catch (Exception ignored) {
            } finally {
                blockSyncBusy = false;
            }
        }, "wara-block-sync").start();
    }
    @Override public void onActivityPaused(Activity a) {
        PkInviteCenter.onActivityPaused(a);
        // Cleared only if it still points at this activity, so a newer resumed activity is kept.
        if (current == a) current = null;
    }
    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityStarted(Activity a) {
        // The foreground hooks fire only on the step from zero to one started activity, not on
        // every start.
        boolean wasBackground = startedCount == 0;
        startedCount++;
        if (wasBackground) {
            NotifService.clearAll(this);
            NavHelper.onAppForeground();
            ConnectionManager.get().setAppForeground(true);
        }
    }
    @Override public void onActivityStopped(Activity a) {
        // Clamped at zero so an unmatched stop cannot drive the count negative; the background
        // hooks fire when it reaches zero.
        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0) {
            ConnectionManager.get().setAppForeground(false);
            LiveRoomActivity.onAppToBackground();
            LudoMatchActivity.onAppToBackground();
        }
    }
    @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
    @Override public void onActivityDestroyed(Activity a) {
        if (current == a) current = null;
        MiniPlayer.get().onActivityDestroyed(a);
        LudoMiniPlayer.get().onActivityDestroyed(a);
    }
}
