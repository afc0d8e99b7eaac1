// Stand-in for the voice SDK's E2EEState enum (end-to-end encryption), a feature the app never uses.
package live.videosdk.rtc.android.lib.e2ee;

public enum E2EEState {
}
