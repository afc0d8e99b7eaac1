/*
 * Lists the connection states a meeting can be in.
 */
package live.videosdk.rtc.android.lib;

public enum MeetingState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
    FAILED
}
