package com.calvizo.ludo;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.List;

/**
 * Static guard for audio-mode changes.  A voice session, a live room or an
 * active match owns the communication mode; the helpers here leave the
 * audio stack alone while any of them is active.
 */
final class AudioRoute {
    /**
     * Static helpers only; never instantiated.
     */
    private AudioRoute() {}

    /** True while any in-call audio session legitimately owns the mode. */
    static boolean callOwnsAudio() {
        // Any failure in the three checks counts as "no call active", so the helpers below go
        // ahead and change the mode.
        try {
            return VoiceSession.active()
                    || NavHelper.isLiveRoomActive()
                    || LudoMatchActivity.hasActiveMatch();
        } catch (Throwable t) { return false; }
    }

    /**
     * Prepare normal media playback.  Tears the comm route down ONLY when no
     * call is active, so opening media preview can never kill call audio.
     */
    static void preparePlayback(Context ctx) {
        if (ctx == null || callOwnsAudio()) return;
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Each step has its own try so that one refused call still lets the later steps run
            // and the mode reach MODE_NORMAL.
            if (Build.VERSION.SDK_INT >= 31) {
                try { am.clearCommunicationDevice(); } catch (Throwable ignored) {}
            }
            try { am.setSpeakerphoneOn(false); } catch (Throwable ignored) {}
            if (am.getMode() != AudioManager.MODE_NORMAL)
                am.setMode(AudioManager.MODE_NORMAL);
        } catch (Throwable ignored) {}
    }

    /**
     * Route recording to the first available communication device in
     * preference order, falling back to a bluetooth SCO link.  Returns true
     * only if a route was actually acquired (caller must pass it back to
     * endRecording to be released even if recording then fails).
     */
    static boolean beginRecording(Context ctx) {
        if (ctx == null || callOwnsAudio()) return false;
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            if (Build.VERSION.SDK_INT >= 31) {
                // Order is preference: the first type in this list that is currently available
                // wins, whatever order the system lists devices in.
                AudioDeviceInfo dev = firstCommDevice(am,
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                        AudioDeviceInfo.TYPE_BLE_HEADSET,
                        AudioDeviceInfo.TYPE_BLE_SPEAKER,
                        AudioDeviceInfo.TYPE_HEARING_AID,
                        AudioDeviceInfo.TYPE_USB_HEADSET,
                        AudioDeviceInfo.TYPE_USB_DEVICE,
                        AudioDeviceInfo.TYPE_USB_ACCESSORY,
                        AudioDeviceInfo.TYPE_WIRED_HEADSET,
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                        AudioDeviceInfo.TYPE_AUX_LINE,
                        AudioDeviceInfo.TYPE_LINE_ANALOG,
                        AudioDeviceInfo.TYPE_LINE_DIGITAL,
                        AudioDeviceInfo.TYPE_DOCK,
                        AudioDeviceInfo.TYPE_HDMI,
                        AudioDeviceInfo.TYPE_HDMI_ARC,
                        AudioDeviceInfo.TYPE_HDMI_EARC);
                if (dev != null) {
                    // The mode is switched before the device is set. If the device is refused,
                    // the previous mode is restored before falling through to the SCO path.
                    int prevMode = am.getMode();
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    boolean set = false;
                    try { set = am.setCommunicationDevice(dev); } catch (Throwable ignored) {}
                    if (set) return true;
                    am.setMode(prevMode);
                }
            }
            // Legacy path: open a bluetooth SCO link for the mic.
            if (am.isBluetoothScoAvailableOffCall()) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Undo beginRecording — restore MODE_NORMAL unless a call owns audio. */
    static void endRecording(Context ctx, boolean routed) {
        // A false route returns before ctx is touched, so callers can always pass through whatever
        // beginRecording returned.
        if (!routed) return;
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            try { am.stopBluetoothSco(); } catch (Throwable ignored) {}
            try { am.setBluetoothScoOn(false); } catch (Throwable ignored) {}
            if (Build.VERSION.SDK_INT >= 31) {
                try { am.clearCommunicationDevice(); } catch (Throwable ignored) {}
            }
            // The route is torn down even while a call owns audio; only the mode reset is skipped
            // then.
            if (!callOwnsAudio() && am.getMode() != AudioManager.MODE_NORMAL)
                am.setMode(AudioManager.MODE_NORMAL);
        } catch (Throwable ignored) {}
    }

    /**
     * Failsafe: drop an in-call audio mode, releasing any bluetooth or
     * communication route, and return to MODE_NORMAL.  Does nothing unless
     * the mode is currently MODE_IN_COMMUNICATION.
     */
    static void forceReleaseCall(Context ctx) {
        if (ctx == null) return;
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Unlike the other helpers this does not consult callOwnsAudio, so it also drops the
            // mode during an active call.
            if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) return;
            try { am.stopBluetoothSco(); } catch (Throwable ignored) {}
            try { am.setBluetoothScoOn(false); } catch (Throwable ignored) {}
            if (Build.VERSION.SDK_INT >= 31) {
                try { am.clearCommunicationDevice(); } catch (Throwable ignored) {}
            } else {
                try { am.setSpeakerphoneOn(false); } catch (Throwable ignored) {}
            }
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Throwable ignored) {}
    }

    private static AudioDeviceInfo firstCommDevice(AudioManager am,
            int... wanted) {
        if (Build.VERSION.SDK_INT < 31) return null;
        try {
            List<AudioDeviceInfo> list = am.getAvailableCommunicationDevices();
            if (list == null) return null;
            // The outer loop runs over the wanted types, so the caller's order decides. For
            // example, with wanted (SCO, USB) and a list of [USB, SCO], SCO is returned.
            for (int t : wanted)
                for (AudioDeviceInfo d : list)
                    if (d != null && d.getType() == t) return d;
        } catch (Throwable ignored) {}
        return null;
    }
}
