// Stand-in for the voice SDK's PermissionHandler, used by VideoSDK.checkPermissions, which the app
// never calls.
package live.videosdk.rtc.android.permission;

public abstract class PermissionHandler {
}
