/*
 * Attaches a platform NoiseSuppressor to each recording session the audio service reports as
 * active, for as long as at least one owner tag holds the guard. acquire records the owner,
 * fetches the AudioManager once, registers a recording-configuration callback once, and schedules
 * refresh on the main thread at once and again at 500, 1500 and 3000 ms. refresh compares the
 * reported session ids with the effects map: it creates and enables suppressors for new sessions,
 * and it disables and releases those that are no longer reported. release tears everything down
 * when the last owner leaves. Methods that touch the static state synchronize on the class.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enables hardware Noise Suppression on every recording
 * that is currently active in THIS app.
 */
public final class MicNoiseGuard {

    private static final String TAG = "MicNoiseGuard";

    private static AudioManager audioManager;
    private static AudioManager.AudioRecordingCallback callback;

    /**
     * A set, so acquiring twice with the same tag counts once, and a single release drops that
     * tag.
     */
    private static final Set<String> owners = new HashSet<>();

    /**
     * Keyed by client audio session id; each entry must be released when its session disappears or
     * the last owner leaves.
     */
    private static final Map<Integer, NoiseSuppressor> effects = new HashMap<>();

    /**
     * Callback delivery and every scheduled refresh run on this main-thread handler.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private MicNoiseGuard() {}

    public static synchronized void acquire(Context context, String owner) {
        if (context == null || owner == null) {
            return;
        }

        // The owner is recorded before any AudioManager check, so it stays registered until
        // release even if the setup below bails out.
        owners.add(owner);

        if (audioManager == null) {
            audioManager = (AudioManager)
                    context.getApplicationContext()
                            .getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager == null) {
            return;
        }

        if (callback == null) {
            callback = new AudioManager.AudioRecordingCallback() {

                @Override
                public void onRecordingConfigChanged(
                        List<AudioRecordingConfiguration> configs
                ) {
                    // The list passed in is not used; refresh queries the current configurations
                    // itself.
                    main.post(() -> refresh());
                }
            };

            try {
                audioManager.registerAudioRecordingCallback(
                        callback,
                        main
                );
            } catch (Throwable t) {
                // Clearing the callback lets a later acquire retry registration; this early return
                // also skips the scheduled refreshes.
                callback = null;
                Log.w(TAG, "recording callback unavailable", t);
                return;
            }
        }

        main.post(MicNoiseGuard::refresh);

        // Recordings may start shortly after acquire; re-check a few times.
        main.postDelayed(MicNoiseGuard::refresh, 500);
        main.postDelayed(MicNoiseGuard::refresh, 1500);
        main.postDelayed(MicNoiseGuard::refresh, 3000);
    }

    public static synchronized void release(String owner) {
        if (owner == null) {
            return;
        }

        owners.remove(owner);

        // Only the release of the last remaining owner tears down the callback and the effects.
        if (!owners.isEmpty()) {
            return;
        }

        if (audioManager != null && callback != null) {
            try {
                audioManager.unregisterAudioRecordingCallback(callback);
            } catch (Throwable ignored) {
            }
        }

        callback = null;

        releaseEffects();

        // Delayed refreshes still pending after this find no owners, so they only clear the map.
        audioManager = null;
    }

    public static synchronized void refreshNow() {
        refresh();
    }

    private static synchronized void refresh() {
        if (owners.isEmpty() || audioManager == null) {
            releaseEffects();
            return;
        }

        // If suppression is unavailable, any existing effects are left untouched.
        if (!NoiseSuppressor.isAvailable()) {
            return;
        }

        List<AudioRecordingConfiguration> configs;

        try {
            configs = audioManager.getActiveRecordingConfigurations();
        } catch (Throwable t) {
            return;
        }

        Set<Integer> live = new HashSet<>();

        for (AudioRecordingConfiguration cfg : configs) {
            try {
                int session = cfg.getClientAudioSessionId();

                if (session == 0) {
                    continue;
                }

                live.add(session);

                NoiseSuppressor ns = effects.get(session);

                if (ns == null) {
                    ns = NoiseSuppressor.create(session);

                    // The session is already in live but has no stored effect, so the next refresh
                    // tries to create it again.
                    if (ns == null) {
                        continue;
                    }

                    effects.put(session, ns);

                    Log.i(
                            TAG,
                            "noise suppressor attached to session "
                                    + session
                    );
                }

                if (!ns.getEnabled()) {
                    ns.setEnabled(true);
                }

            } catch (Throwable ignored) {
            }
        }

        // Iterating over a copy lets entries be removed from effects inside the loop.
        Set<Integer> staleSessions = new HashSet<>(effects.keySet());

        for (Integer session : staleSessions) {
            if (live.contains(session)) {
                continue;
            }

            // Example: effects holds {12, 34} and live holds {34}, so 12 is disabled and released
            // while 34 is kept.
            NoiseSuppressor ns = effects.remove(session);

            if (ns != null) {
                try {
                    ns.setEnabled(false);
                } catch (Throwable ignored) {
                }

                try {
                    ns.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Returns some tracked id above zero, or 0 if there is none; with several ids, HashMap order
     * decides which one.
     */
    static int ownedSessionId() {
        synchronized (MicNoiseGuard.class) {
            for (Integer session : effects.keySet()) {
                if (session != null && session > 0) {
                    return session;
                }
            }

            return 0;
        }
    }

    /**
     * The caller must hold the class lock; every caller is a synchronized method.
     */
    private static void releaseEffects() {
        for (NoiseSuppressor ns : effects.values()) {
            try {
                ns.setEnabled(false);
            } catch (Throwable ignored) {
            }

            try {
                ns.release();
            } catch (Throwable ignored) {
            }
        }

        effects.clear();
    }
}
