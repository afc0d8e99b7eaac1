// Stand-in for the voice SDK's VideoDeviceInfo: one camera as VideoSDK lists it; the app sends no
// video.
package live.videosdk.rtc.android.mediaDevice;

public class VideoDeviceInfo {
    private final String label;
    private final String deviceId;
    private final FacingMode facingMode;

    public VideoDeviceInfo(String label, String deviceId, FacingMode facingMode) {
        this.label = label;
        this.deviceId = deviceId;
        this.facingMode = facingMode;
    }

    public String getLabel() {
        return label;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKind() {
        return "video";
    }

    public FacingMode getFacingMode() {
        return facingMode;
    }
}
