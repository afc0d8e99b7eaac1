/*
 * Presents the older audio-device API as a thin wrapper over the routing manager held in a static
 * field of VideoSDK. Each call checks that field for null first, so the class does nothing and
 * returns neutral values until a routing manager exists. Devices are translated between the two
 * enums by constant name. Listener registration also goes through a static VideoSDK field, so
 * every instance of this class shares one listener.
 */
package live.videosdk.rtc.android.lib;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import live.videosdk.rtc.android.VideoSDK;

/**
 * Deprecated facade for the legacy {@code AppRTCAudioManager} API.
 *
 * <p>This class delegates to {@link VideoSDK#audioRoutingManager}.
 */
public class AppRTCAudioManager {
    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE;

        // Maps old AppRTC.AudioDevice → new AudioDevice for delegation.
        public live.videosdk.rtc.android.lib.audio.AudioDevice toInternal() {
            return live.videosdk.rtc.android.lib.audio.AudioDevice.valueOf(this.name());
        }

        /**
         * Reverse of toInternal, matched by constant name; valueOf throws IllegalArgumentException
         * if the internal enum has a constant missing from these five.
         */
        public static AudioDevice fromInternal(live.videosdk.rtc.android.lib.audio.AudioDevice d) {
            return AudioDevice.valueOf(d.name());
        }
    }

    public interface AudioManagerEvents {
        /**
         * Callback fired once audio device is changed or list of available audio devices
         * changed.
         */
        void onAudioDeviceChanged(
                AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    // ---------------------------------------------------------------------------
    // Deprecated public API — all methods delegate to VideoSDK.audioRoutingManager
    // ---------------------------------------------------------------------------

    @Deprecated
    public void selectAudioDevice(AudioDevice device) {
        if (VideoSDK.audioRoutingManager != null) {
            VideoSDK.audioRoutingManager.selectDevice(device.toInternal());
        }
    }

    @Deprecated
    public Set<AudioDevice> getAudioDevices() {
        // Built fresh on each call, so callers get a snapshot; with no routing manager the result
        // is an empty set.
        Set<AudioDevice> result = new HashSet<>();
        if (VideoSDK.audioRoutingManager != null) {
            for (live.videosdk.rtc.android.lib.audio.AudioDevice d :
                    VideoSDK.audioRoutingManager.getAvailableDevices()) {
                result.add(AudioDevice.fromInternal(d));
            }
        }
        // Wrapped read-only so callers cannot add or remove devices from the returned snapshot.
        return Collections.unmodifiableSet(result);
    }

    @Deprecated
    public AudioDevice getSelectedAudioDevice() {
        if (VideoSDK.audioRoutingManager != null) {
            return AudioDevice.fromInternal(VideoSDK.audioRoutingManager.getSelectedDevice());
        }
        // NONE is the answer when no routing manager is available, not null.
        return AudioDevice.NONE;
    }

    @Deprecated
    public void setMode(int mode) {
        if (VideoSDK.audioRoutingManager != null) {
            VideoSDK.audioRoutingManager.setMediaMode(mode);
        }
    }

    @Deprecated
    public int getMode() {
        if (VideoSDK.audioRoutingManager != null) {
            return VideoSDK.audioRoutingManager.getMediaMode();
        }
        // Zero is returned when no routing manager exists, so callers cannot tell that from a real
        // mode value of zero.
        return 0;
    }

    @Deprecated
    public void updateAudioDeviceState() {
        // no-op
    }

    @Deprecated
    public void resetSelectedDevice() {
        if (VideoSDK.audioRoutingManager != null) {
            // Selecting the internal NONE device is how the current selection gets cleared.
            VideoSDK.audioRoutingManager.selectDevice(
                    live.videosdk.rtc.android.lib.audio.AudioDevice.NONE);
        }
    }

    @Deprecated
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        if (VideoSDK.audioRoutingManager != null) {
            VideoSDK.audioRoutingManager.setDefaultAudioDevice(defaultDevice.toInternal());
        }
    }

    @Deprecated
    public void start(AudioManagerEvents audioManagerEvents) {
        // The listener is stored globally, so it replaces any listener set by another instance,
        // and a null argument clears it.
        VideoSDK.audioManagerEvents = audioManagerEvents;
        // Immediately notify the new listener of the current state.
        if (VideoSDK.audioRoutingManager != null && audioManagerEvents != null) {
            // The new listener gets one immediate callback with the current selection and device
            // set, but only when a routing manager exists.
            audioManagerEvents.onAudioDeviceChanged(getSelectedAudioDevice(), getAudioDevices());
        }
    }

    @Deprecated
    public void stop() {
        // Clears the shared listener no matter which instance registered it.
        VideoSDK.audioManagerEvents = null;
    }
}
