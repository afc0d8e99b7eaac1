/*
 * Holds a captured WebRTC media track together with the settings it was created with: the encoder
 * profile key, optimization mode, codec, layer cap, bitrate mode, camera facing and device id.
 * Nothing in the class changes a field after construction, so every getter returns what a
 * constructor stored. Width and height are not stored; each call looks them up in Config's video
 * profile table, using the encoder profile key.
 */
package live.videosdk.rtc.android;

import live.videosdk.rtc.android.lib.BitrateMode;
import live.videosdk.rtc.android.lib.PeerConnectionUtils;

import org.json.JSONException;
import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoSource;

public class CustomStreamTrack {


    private MediaStreamTrack track;
    private String encoderConfig;
    private PeerConnectionUtils peerConnectionUtils;
    private VideoMode optimizationMode;
    private VideoSource videoSource;
    private boolean multiStream;
    private String facingMode;

    private VideoCodec videoCodec;
    private Integer maxLayer;
    private BitrateMode bitrateMode;
    private String videoDeviceId;

    public enum VideoMode {
        TEXT, DETAIL, MOTION
    }

    /**
     * Leaves the optimization mode, video source, codec, max layer, bitrate mode and device id
     * null, sets multiStream to true and sets the facing mode to "front".
     */
    CustomStreamTrack(MediaStreamTrack track, String encoderConfig, PeerConnectionUtils peerConnectionUtils) {
        this.track = track;
        this.encoderConfig = encoderConfig;
        this.peerConnectionUtils = peerConnectionUtils;
        this.multiStream = true;
        this.facingMode = "front";
    }

    CustomStreamTrack(MediaStreamTrack track,
                      String encoderConfig,
                      PeerConnectionUtils peerConnectionUtils,
                      VideoMode optimizationMode,
                      boolean multiStream,
                      VideoSource videoSource,
                      String facingMode,
                      VideoCodec videoCodec,
                      Integer maxLayer,
                      BitrateMode bitrateMode,
                      String videoDeviceId) {
        this.track = track;
        this.encoderConfig = encoderConfig;
        this.optimizationMode = optimizationMode;
        this.peerConnectionUtils = peerConnectionUtils;
        this.multiStream = multiStream;
        this.videoSource = videoSource;
        this.facingMode = facingMode;
        this.videoCodec = videoCodec;
        this.maxLayer = maxLayer;
        this.bitrateMode = bitrateMode;
        this.videoDeviceId = videoDeviceId;
    }

    public MediaStreamTrack getTrack() {
        return track;
    }

    public String getEncoderConfig() {
        return encoderConfig;
    }

    /**
     * Reads "height" from the profile object keyed by encoderConfig. optInt yields 0 when the key
     * is absent, and a JSONException from getJSONObject (no such profile, or not an object) is
     * printed and also yields 0, so a caller cannot tell a missing profile from a zero height.
     */
    public int getHeight() {
        try {
            return Config.getVideoProfiles().getJSONObject(encoderConfig).optInt("height");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same lookup as getHeight but for "width", and with the same result of 0 on a missing key or
     * profile.
     */
    public int getWidth() {
        try {
            return Config.getVideoProfiles().getJSONObject(encoderConfig).optInt("width");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
    public VideoMode getOptimizationMode() {
        return optimizationMode;
    }

    public PeerConnectionUtils getPeerConnectionUtils() {
        return peerConnectionUtils;
    }

    public boolean isMultiStream() {
        return multiStream;
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public String getFacingMode() {
        return facingMode;
    }

    public VideoCodec getVideoCodec() {
        return videoCodec;
    }

    /**
     * Boxed value that is null after the short constructor, so unboxing it straight into an int
     * throws NullPointerException.
     */
    public Integer getMaxLayer() {
        return maxLayer;
    }
    public BitrateMode getBitrateMode() {
        return bitrateMode;
    }

    public String getVideoDeviceId() { return videoDeviceId; }
}
