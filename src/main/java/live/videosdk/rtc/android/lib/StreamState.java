/*
 * Lists stream states: active, ended, stuck, and freeze detected or resolved.
 */
package live.videosdk.rtc.android.lib;

public enum StreamState {
    FREEZE_DETECTED, FREEZE_RESOLVED, ACTIVE, ENDED, STUCK;
}
