/*
 * Holds the current camera and audio configuration for a meeting, behind one lock. Readers take a
 * snapshot reference; because both config types are immutable, a snapshot never changes after it
 * is read. Writers either replace a config whole or derive a new one from the current value inside
 * the lock, so concurrent updates are not lost. The static helpers normalise raw user values, such
 * as encoder names, facing modes, device ids and layer counts, and report unknown values through
 * the tracer before falling back to defaults.
 */
package live.videosdk.rtc.android.lib;

import java.util.Locale;
import java.util.Objects;

import live.videosdk.rtc.android.Config;
import live.videosdk.rtc.android.VideoCodec;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;

import org.json.JSONObject;

final class MediaConfigStore {
    static final String DEFAULT_VIDEO_ENCODER_CONFIG = "h720p_w1280p";
    static final String DEFAULT_AUDIO_ENCODER_CONFIG = "speech_standard";
    static final String DEFAULT_FACING_MODE = "front";
    static final VideoCodec DEFAULT_VIDEO_CODEC = VideoCodec.VP8;
    static final BitrateMode DEFAULT_BITRATE_MODE = BitrateMode.BALANCED;
    static final int DEFAULT_MAX_LAYER = 3;

    /**
     * A single lock covers both fields, so a camera and an audio update never interleave on a
     * field.
     */
    private final Object lock = new Object();
    private CameraConfig camera;
    private AudioConfig audio;

    MediaConfigStore(CameraConfig initialCamera, AudioConfig initialAudio, boolean meetingMultiStream) {
        // A null initial config is replaced by defaults, so neither field is ever null.
        this.camera = initialCamera != null ? initialCamera : CameraConfig.defaults(meetingMultiStream);
        this.audio = initialAudio != null ? initialAudio : AudioConfig.defaults();
    }

    MediaConfigStore(boolean meetingMultiStream) {
        this(null, null, meetingMultiStream);
    }

    CameraConfig cameraSnapshot() {
        synchronized (lock) {
            return camera;
        }
    }

    AudioConfig audioSnapshot() {
        synchronized (lock) {
            return audio;
        }
    }

    void replaceCamera(CameraConfig config) {
        Objects.requireNonNull(config, "camera config");
        synchronized (lock) {
            camera = config;
        }
    }

    void replaceAudio(AudioConfig config) {
        Objects.requireNonNull(config, "audio config");
        synchronized (lock) {
            audio = config;
        }
    }

    void updateCameraDevice(String facingMode, String videoDeviceId) {
        synchronized (lock) {
            // The read of the current camera config and the write of the new one happen under the
            // same lock, so two callers cannot overwrite each other's change.
            camera = camera.withCamera(facingMode, videoDeviceId);
        }
    }

    void updateCameraCodec(VideoCodec codec) {
        Objects.requireNonNull(codec, "video codec");
        synchronized (lock) {
            camera = camera.withCodec(codec);
        }
    }

    static String resolveVideoEncoderConfig(String encoderConfig) {
        return resolveKnownEncoderConfig(encoderConfig, Config.getVideoProfiles(), "video",
                DEFAULT_VIDEO_ENCODER_CONFIG);
    }

    static String resolveAudioEncoderConfig(String encoderConfig) {
        return resolveKnownEncoderConfig(encoderConfig, Config.getAudioProfiles(), "audio",
                DEFAULT_AUDIO_ENCODER_CONFIG);
    }

    static String normalizeFacingMode(String facingMode) {
        if (isBlank(facingMode)) {
            return DEFAULT_FACING_MODE;
        }
        // Matching ignores case and surrounding spaces, so " BACK " becomes "back".
        String normalized = facingMode.trim().toLowerCase(Locale.ROOT);
        if (!"front".equals(normalized) && !"back".equals(normalized)) {
            traceFallback("Unknown camera facing mode \"" + facingMode + "\"; using \"" + DEFAULT_FACING_MODE + "\"");
            return DEFAULT_FACING_MODE;
        }
        return normalized;
    }

    static String normalizeVideoDeviceId(String videoDeviceId) {
        return isBlank(videoDeviceId) ? null : videoDeviceId;
    }

    static int normalizeMaxLayer(int maxLayer) {
        // Clamps the layer count to the range 1 to 3, so 0 becomes 1 and 5 becomes 3.
        return Math.max(1, Math.min(3, maxLayer));
    }

    private static String resolveKnownEncoderConfig(String encoderConfig, JSONObject knownConfigs, String mediaKind,
            String fallback) {
        // Blank input falls back silently; only a non-blank name that is not recognised is traced.
        if (isBlank(encoderConfig)) {
            return fallback;
        }
        String normalized = encoderConfig.trim();
        // A name is valid only if it is a key in the profile table from Config, after trimming.
        if (!knownConfigs.has(normalized)) {
            traceFallback("Unknown " + mediaKind + " encoder config \"" + encoderConfig + "\"; using \"" + fallback
                    + "\"");
            return fallback;
        }
        return normalized;
    }

    private static void traceFallback(String message) {
        try {
            // Anything the tracer throws is swallowed, so normalising a value never fails because
            // of tracing.
            SdkTracer.error(message, ComponentCategory.MEDIA, true);
        } catch (Throwable ignored) {
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
