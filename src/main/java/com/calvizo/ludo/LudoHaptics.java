/*
 * Plays short vibrations for game events, each gated on every call by the app haptics preference
 * and the system haptic-feedback setting. The constructor resolves one vibrator, preferring the
 * VibratorManager default on Android 12 and later and falling back to the vibrator service.
 * One-shot pulses carry an amplitude on Android 8 and later; steps() schedules repeated pulses on
 * the main looper, and release() cancels any still pending.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

public final class LudoHaptics {
    private final Context context;
    private final Vibrator vibrator;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single shared Runnable, so removeCallbacks in steps() cancels every pulse of a previous
     * burst.
     */
    private final Runnable step = () -> buzz(8L, 70);

    public LudoHaptics(Context context) {
        // The application context avoids keeping an Activity alive.
        this.context = context.getApplicationContext();
        Vibrator resolved = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // VibratorManager is looked up reflectively to get its default vibrator.
            try {
                // Any lookup failure leaves resolved null, which selects the fallback below.
                Object manager = this.context.getSystemService("vibrator_manager");
                if (manager != null) {
                    Object value = manager.getClass()
                            .getMethod("getDefaultVibrator")
                            .invoke(manager);
                    if (value instanceof Vibrator) resolved = (Vibrator) value;
                }
            } catch (Throwable ignored) {}
        }
        vibrator = resolved != null
                ? resolved
                : (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void tap() { buzz(10L, 90); }
    public void dice() { buzz(18L, 120); }
    public void six() { buzz(30L, 150); }
    /**
     * Arrays alternate off and on durations in milliseconds starting with a zero delay; capture is
     * a 22 ms pulse, a 35 ms gap, then a 48 ms pulse.
     */
    public void capture() { pattern(new long[]{0, 22, 35, 48}); }
    public void win() { pattern(new long[]{0, 45, 60, 45, 60, 110}); }

    public void steps(int count) {
        ui.removeCallbacks(step);
        // Clamped to one to six pulses, 170 ms apart: a count of 9 gives six pulses from 0 to 850
        // ms, and 0 still gives one.
        int total = Math.max(1, Math.min(6, count));
        for (int i = 0; i < total; i++) {
            ui.postDelayed(step, i * 170L);
        }
    }

    public void release() {
        ui.removeCallbacksAndMessages(null);
    }

    private void buzz(long duration, int amplitude) {
        if (!enabled() || vibrator == null || !vibrator.hasVibrator()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(
                        duration, Math.max(1, Math.min(255, amplitude))));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (Throwable ignored) {}
    }

    private void pattern(long[] values) {
        if (!enabled() || vibrator == null || !vibrator.hasVibrator()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(values, -1));
            } else {
                vibrator.vibrate(values, -1);
            }
        } catch (Throwable ignored) {}
    }

    private boolean enabled() {
        if (!LudoAudioPrefs.hapticsEnabled(context)) return false;
        try {
            // A missing setting defaults to 1 (enabled), and a read failure also falls through to
            // enabled.
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        } catch (Throwable ignored) {}
        return true;
    }
}
