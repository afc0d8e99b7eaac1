package com.calvizo.ludo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the device can reach the internet, based on
 * {@link ConnectivityManager} callbacks. Registered {@link Listener}s are notified
 * on the main thread whenever the state changes.
 */
public final class NetworkMonitor {

    public interface Listener {
        /** @param online true when the device has a validated internet connection. */
        void onNetworkChanged(boolean online);
    }

    /**
     * Set once by init and never cleared; get returns null until then.
     */
    private static NetworkMonitor instance;

    /** Creates the monitor on first call; later calls are no-ops. */
    public static synchronized void init(Context app) {
        if (instance == null) instance = new NetworkMonitor(app);
    }

    public static boolean isReady() { return instance != null; }

    /** @return the monitor, or null if {@link #init} was never called. */
    public static NetworkMonitor get() { return instance; }

    private final ConnectivityManager cm;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because network callbacks write it off the main thread while isOnline can be read
     * from any thread.
     */
    private volatile boolean online = true; // optimistic default until first callback

    private NetworkMonitor(Context app) {
        cm = (ConnectivityManager) app.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Seeded synchronously before registering, so isOnline reflects the active network before
        // the first callback.
        online = currentState();
        register();
    }

    public boolean isOnline() { return online; }

    public void addListener(Listener l) {
        // Null and duplicates are ignored, so each listener hears a change once.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        if (l != null) listeners.remove(l);
    }

    private void register() {
        if (cm == null) return;
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // New network but may still lack internet (e.g. captive portal) — recheck.
                    update(currentState());
                }
                @Override public void onLost(Network network) {
                    // Another network may still be active (e.g. switched Wi-Fi → cellular).
                    update(currentState());
                }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Stricter than currentState because it also requires VALIDATED, so a
                    // connected network reports offline until validation passes.
                    update(caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                }
            });
        } catch (Exception ignored) {
            // If registration fails we keep the last known state.
        }
    }

    /** Synchronous best-effort check of the current active network. */
    boolean currentState() {
        if (cm == null) return true;
        try {
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true; // be optimistic if we can't tell
        }
    }

    void update(boolean now) {
        // Only transitions notify; repeating the current value does nothing.
        if (now == online) return;
        online = now;
        // The task reads online when it runs, so listeners get the latest value; two quick flips
        // can deliver that value twice.
        main.post(() -> {
            for (Listener l : listeners) {
                // A throwing listener is skipped so the rest still run.
                try { l.onNetworkChanged(online); } catch (Exception ignored) { }
            }
        });
    }
}
