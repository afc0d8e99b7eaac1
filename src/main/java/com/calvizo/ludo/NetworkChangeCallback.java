package com.calvizo.ludo;

import android.net.ConnectivityManager;
import android.net.Network;

/** Network callback that forwards availability changes to a {@link NetworkMonitor}. */
class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    final NetworkMonitor monitor;
    NetworkChangeCallback(NetworkMonitor monitor) { this.monitor = monitor; }
    /**
     * Reports online for any new network without checking capabilities; only a loss rechecks the
     * active network.
     */
    @Override public void onAvailable(Network network) { monitor.update(true); }
    @Override public void onLost(Network network) { monitor.update(monitor.currentState()); }
}
