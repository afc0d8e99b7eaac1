/*
 * Lists the bitrate preferences a camera configuration can carry.
 */
package live.videosdk.rtc.android.lib;

public enum BitrateMode {
    HIGH_QUALITY,
    BALANCED,
    BANDWIDTH_OPTIMIZED
}
