/*
 * Tracks which input devices are attached and picks one microphone to report to a listener. The
 * device callback runs on the main-thread handler: it stamps each added input with its connection
 * time, forgets removed ones, and schedules a debounced re-evaluation. Evaluation scans the
 * current inputs, prefers the newest supported one, breaks equal times by type priority, and falls
 * back to the built-in mic. The listener fires only when the chosen device id differs from the
 * last one. The private routing helpers share the scoStarted flag to remember whether a bluetooth
 * SCO link or a communication device is held.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches input devices being plugged / unplugged and picks the input to
 * use: the most recently connected supported device, ties broken by type
 *   priority  USB headset > USB device > Wired headset > BLE headset > Bluetooth SCO
 * falling back to the built-in phone mic.
 *
 * Calls {@link Listener#onRouteChanged} whenever the chosen device changes.
 */
public class AudioRouteManager {

    /**
     * Receives the newly chosen input, or null when no supported device or built-in mic exists,
     * together with its labelOf text.
     */
    public interface Listener {
        void onRouteChanged(AudioDeviceInfo input, String label);
    }

    /**
     * A burst of add and remove broadcasts arriving within this window collapses into a single
     * evaluation.
     */
    private static final long DEBOUNCE_MS = 350;

    private final Context ctx;
    private final AudioManager am;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Keyed by device id, holding the wall-clock millis when the input was first seen. It is not
     * cleared by stop, so a later start keeps the older times.
     */
    private final Map<Integer, Long> connectedAt = new HashMap<>();
    private AudioDeviceInfo current;
    private boolean started;
    private boolean scoStarted;
    /** Throttle bluetooth SCO attempts so repeated device broadcasts
     *  can't re-negotiate the link. */
    private long lastBtAttemptAt;

    /**
     * Registered with the ui handler, so these updates and the posted evaluation all run on the
     * main thread.
     */
    private final AudioDeviceCallback callback = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a) {
            long now = System.currentTimeMillis();
            if (a != null) for (AudioDeviceInfo d : a)
                if (d.isSource()) connectedAt.put(d.getId(), now);
            schedule();
        }
        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) {
            if (r != null) for (AudioDeviceInfo d : r)
                connectedAt.remove(d.getId());
            schedule();
        }
    };

    private final Runnable evaluate = this::evaluateNow;

    public AudioRouteManager(Context ctx, Listener l) {
        this.ctx = ctx.getApplicationContext();
        this.am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
        this.listener = l;
    }

    public void start() {
        if (started || am == null) return;
        started = true;
        long now = System.currentTimeMillis();
        // Inputs already present at start all share the same timestamp, so among them the type
        // priority alone decides.
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS))
            connectedAt.putIfAbsent(d.getId(), now);
        am.registerAudioDeviceCallback(callback, ui);
        evaluateNow();
    }

    public void stop() {
        if (!started || am == null) return;
        started = false;
        ui.removeCallbacks(evaluate);
        try { am.unregisterAudioDeviceCallback(callback); } catch (Throwable ignored) {}
        // Clearing current makes the next start report the device again, even if it is unchanged.
        current = null;
    }

    public AudioDeviceInfo currentInput() { return current; }

    private void schedule() {
        // Removing the pending run before posting restarts the debounce window, so only the last
        // change in a burst triggers evaluation.
        ui.removeCallbacks(evaluate);
        ui.postDelayed(evaluate, DEBOUNCE_MS);
    }

    private void evaluateNow() {
        if (!started || am == null) return;
        AudioDeviceInfo best = null;
        int bestPrio = -1;
        long bestTime = -1;
        AudioDeviceInfo builtin = null;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            int type = d.getType();
            // The built-in mic is never ranked. It is kept only as the fallback when no
            // prioritized device is present.
            if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) { builtin = d; continue; }
            int prio = priorityOf(type);
            if (prio < 0) continue;
            // An input with no recorded time counts as 0, so any timestamped device beats it.
            long t = connectedAt.containsKey(d.getId()) ? connectedAt.get(d.getId()) : 0L;
            // Newest wins first. For example, a USB headset seen at start (prio 100) loses to a
            // bluetooth SCO mic added later (prio 70). If both were present at start, the equal
            // times fall through to priority and the USB headset wins.
            if (t > bestTime || (t == bestTime && prio > bestPrio)) {
                best = d; bestTime = t; bestPrio = prio;
            }
        }
        AudioDeviceInfo chosen = (best != null) ? best : builtin;
        // Devices are compared by id. Two nulls count as equal, so there is no repeated callback
        // while nothing is available.
        if (sameDevice(chosen, current)) return;
        current = chosen;
        if (listener != null) listener.onRouteChanged(chosen, labelOf(chosen));
    }

    // ── Bluetooth (API 31+ via getAvailableCommunicationDevices, <31 via SCO) ──

    private boolean tryActivateBluetooth() {
        // Only attempt when (a) a Bluetooth OUTPUT is actually connected,
        // (b) not already active, and (c) rate-limited so repeated
        // re-broadcasts can't loop.
        long now = System.currentTimeMillis();
        boolean hasBt = false;
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || (Build.VERSION.SDK_INT >= 31
                            && (t == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || t == AudioDeviceInfo.TYPE_BLE_SPEAKER))
                        || t == AudioDeviceInfo.TYPE_HEARING_AID) {
                    hasBt = true; break;
                }
            }
        } catch (Throwable ignored) {}
        // With no bluetooth output present the flag is reset, so a later reconnect can attempt
        // again.
        if (!hasBt) { scoStarted = false; return false; }
        if (scoStarted) return false;                       // already active
        // For example, an attempt at 10000 ms blocks any retry until 13000 ms. A broadcast at
        // 11500 ms returns false without touching the link.
        if (now - lastBtAttemptAt < 3000) return false;     // debounce re-broadcasts
        lastBtAttemptAt = now;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                List<AudioDeviceInfo> outs = am.getAvailableCommunicationDevices();
                if (outs != null) {
                    for (AudioDeviceInfo d : outs) {
                        int t = d.getType();
                        if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                                || t == AudioDeviceInfo.TYPE_BLE_SPEAKER
                                || t == AudioDeviceInfo.TYPE_HEARING_AID) {
                            // The first bluetooth-family communication device that the system
                            // accepts is used. A refusal moves on to the next candidate in the
                            // list.
                            if (am.setCommunicationDevice(d)) {
                                scoStarted = true;
                                ui.removeCallbacks(evaluate);
                                // After a successful switch, evaluation is re-run after 1200 ms
                                // rather than the normal debounce, giving the new route time to
                                // appear among the inputs.
                                ui.postDelayed(evaluate, 1200);
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            // API < 31 fallback
            if (am.isBluetoothScoAvailableOffCall()) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                scoStarted = true;
                ui.removeCallbacks(evaluate);
                ui.postDelayed(evaluate, 1200);
                return true;
            }
        } catch (Throwable ignored) {}
        scoStarted = false;
        return false;
    }

    private void applyRoute(AudioDeviceInfo input) {
        if (input == null) return;
        int type = input.getType();
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31+ the built-in mic needs no communication device, so the current one is
                // left as it is.
                if (type == AudioDeviceInfo.TYPE_BUILTIN_MIC) return;
                List<AudioDeviceInfo> outs = am.getAvailableCommunicationDevices();
                AudioDeviceInfo match = null;
                for (AudioDeviceInfo o : outs) {
                    // An output counts as a match if it has the same type or belongs to the
                    // input's family per sameFamily. The first match in the system's list is used.
                    if (o.getType() == type || sameFamily(o.getType(), type)) {
                        match = o; break;
                    }
                }
                if (match != null) am.setCommunicationDevice(match);
                return;
            }
            // Below API 31 only SCO can be toggled. The scoStarted flag prevents starting the link
            // twice or stopping a link that was never started.
            boolean wantSco = type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            if (wantSco && !scoStarted) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                scoStarted = true;
            } else if (!wantSco && scoStarted) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
                scoStarted = false;
            }
        } catch (Throwable ignored) {}
    }

    private void releaseRoute() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31+ the communication device is cleared unconditionally. The flag is
                // reset below whatever the outcome.
                am.clearCommunicationDevice();
            } else if (scoStarted) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        } catch (Throwable ignored) {}
        scoStarted = false;
    }

    private static boolean sameDevice(AudioDeviceInfo a, AudioDeviceInfo b) {
        if (a == null || b == null) return a == b;
        return a.getId() == b.getId();
    }

    private static boolean sameFamily(int role, int other) {
        // The first argument is the candidate communication device type, the second the chosen
        // input type. A wired headset input also matches wired headphones.
        if (other == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            return role == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        if (other == AudioDeviceInfo.TYPE_WIRED_HEADSET)
            return role == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || role == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
        if (other == AudioDeviceInfo.TYPE_USB_HEADSET)
            return role == AudioDeviceInfo.TYPE_USB_HEADSET;
        if (Build.VERSION.SDK_INT >= 31 && other == AudioDeviceInfo.TYPE_BLE_HEADSET)
            return role == AudioDeviceInfo.TYPE_BLE_HEADSET;
        return false;
    }

    private static int priorityOf(int type) {
        // Types returning -1 are ignored by evaluateNow. BLE headsets are ranked only on API 31+.
        if (type == AudioDeviceInfo.TYPE_USB_HEADSET) return 100;
        if (type == AudioDeviceInfo.TYPE_USB_DEVICE) return 95;
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) return 90;
        if (Build.VERSION.SDK_INT >= 31 && type == AudioDeviceInfo.TYPE_BLE_HEADSET) return 80;
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return 70;
        return -1;
    }

    public static String labelOf(AudioDeviceInfo d) {
        if (d == null) return "Phone mic";
        CharSequence nm = d.getProductName();
        String name = nm == null ? "" : nm.toString().trim();
        String label;
        switch (d.getType()) {
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                label = "USB"; break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                label = "Wired"; break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                label = "Bluetooth"; break;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                label = "Phone mic"; break;
            default:
                if (Build.VERSION.SDK_INT >= 31 && d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)
                    label = "Bluetooth LE";
                else label = "Mic";
        }
        // The built-in mic and nameless devices get the plain label. Otherwise the product name
        // comes first, for example a named USB headset yields "<name> (USB)".
        if (name.isEmpty() || label.equals("Phone mic")) return label;
        return name + " (" + label + ")";
    }
}
