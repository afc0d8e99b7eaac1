/*
 * Marks whether a quality limitation was detected or resolved.
 */
package live.videosdk.rtc.android.lib;

public enum QualityLimitationState {
    DETECTED,
    RESOLVED
}
