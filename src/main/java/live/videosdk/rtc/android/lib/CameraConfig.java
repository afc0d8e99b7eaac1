/*
 * Holds one immutable camera publishing setup. The constructor sends the encoder name, facing
 * mode, device id and layer count through the normalisers in MediaConfigStore, and substitutes
 * default codec and bitrate values for null ones. Because of this, every instance is already
 * normalised. The with-methods return new copies that differ only in the camera or the codec, and
 * they normalise again. Equality and hashing cover all eight fields, so two setups that normalise
 * to the same values compare equal.
 */
package live.videosdk.rtc.android.lib;

import java.util.Objects;

import live.videosdk.rtc.android.CustomStreamTrack;
import live.videosdk.rtc.android.VideoCodec;

final class CameraConfig {
    final String encoderConfig;
    final String facingMode;
    /**
     * Null means no specific device; blank input is turned into null by the normaliser.
     */
    final String videoDeviceId;
    final CustomStreamTrack.VideoMode optimizationMode;
    final boolean multiStream;
    final VideoCodec videoCodec;
    final BitrateMode bitrateMode;
    /**
     * Always between 1 and 3 after construction.
     */
    final int maxLayer;

    CameraConfig(String encoderConfig, String facingMode, String videoDeviceId,
                 CustomStreamTrack.VideoMode optimizationMode, boolean multiStream,
                 VideoCodec videoCodec, BitrateMode bitrateMode, int maxLayer) {
        this.encoderConfig = MediaConfigStore.resolveVideoEncoderConfig(encoderConfig);
        this.facingMode = MediaConfigStore.normalizeFacingMode(facingMode);
        this.videoDeviceId = MediaConfigStore.normalizeVideoDeviceId(videoDeviceId);
        this.optimizationMode = optimizationMode;
        this.multiStream = multiStream;
        this.videoCodec = videoCodec != null ? videoCodec : MediaConfigStore.DEFAULT_VIDEO_CODEC;
        this.bitrateMode = bitrateMode != null ? bitrateMode : MediaConfigStore.DEFAULT_BITRATE_MODE;
        this.maxLayer = MediaConfigStore.normalizeMaxLayer(maxLayer);
    }

    /**
     * The meeting's multi-stream flag is passed in, and the optimisation mode starts as MOTION.
     */
    static CameraConfig defaults(boolean meetingMultiStream) {
        return new CameraConfig(
                MediaConfigStore.DEFAULT_VIDEO_ENCODER_CONFIG,
                MediaConfigStore.DEFAULT_FACING_MODE,
                null,
                CustomStreamTrack.VideoMode.MOTION,
                meetingMultiStream,
                MediaConfigStore.DEFAULT_VIDEO_CODEC,
                MediaConfigStore.DEFAULT_BITRATE_MODE,
                MediaConfigStore.DEFAULT_MAX_LAYER);
    }

    /**
     * Passes the raw arguments through the constructor, so blank or unknown facing modes fall back
     * to "front" here as well.
     */
    CameraConfig withCamera(String facingMode, String videoDeviceId) {
        return new CameraConfig(encoderConfig, facingMode, videoDeviceId, optimizationMode,
                multiStream, videoCodec, bitrateMode, maxLayer);
    }

    /**
     * A null codec here becomes the default codec rather than keeping the current one.
     */
    CameraConfig withCodec(VideoCodec videoCodec) {
        return new CameraConfig(encoderConfig, facingMode, videoDeviceId, optimizationMode,
                multiStream, videoCodec, bitrateMode, maxLayer);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraConfig)) {
            return false;
        }
        CameraConfig that = (CameraConfig) other;
        return multiStream == that.multiStream
                && maxLayer == that.maxLayer
                && encoderConfig.equals(that.encoderConfig)
                && facingMode.equals(that.facingMode)
                && Objects.equals(videoDeviceId, that.videoDeviceId)
                && optimizationMode == that.optimizationMode
                && videoCodec == that.videoCodec
                && bitrateMode == that.bitrateMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encoderConfig, facingMode, videoDeviceId, optimizationMode,
                multiStream, videoCodec, bitrateMode, maxLayer);
    }
}
