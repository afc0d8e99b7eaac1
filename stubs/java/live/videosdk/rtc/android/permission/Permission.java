// Stand-in for the voice SDK's Permission enum, used by VideoSDK.checkPermissions, which the app
// never calls.
package live.videosdk.rtc.android.permission;

public enum Permission {
    audio, video, bluetooth
}
