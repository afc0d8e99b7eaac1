/*
 * Names what is limiting quality: CPU, bandwidth or congestion.
 */
package live.videosdk.rtc.android.lib;

public enum QualityLimitationType {
    CPU,
    BANDWIDTH,
    CONGESTION
}
