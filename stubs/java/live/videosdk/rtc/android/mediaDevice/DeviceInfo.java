// Stand-in for the voice SDK's DeviceInfo, the combined camera and microphone entry of
// VideoSDK.getDevices, which the app never calls.
package live.videosdk.rtc.android.mediaDevice;

public class DeviceInfo {
    public DeviceInfo(String label, String kind, String deviceId, FacingMode facingMode) {
    }
}
