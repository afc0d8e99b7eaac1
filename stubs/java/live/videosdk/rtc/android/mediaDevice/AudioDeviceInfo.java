// Stand-in for the voice SDK's AudioDeviceInfo: one audio route, whose label and id are the
// AudioDevice constant name that VideoSDK maps back with valueOf.
package live.videosdk.rtc.android.mediaDevice;

public class AudioDeviceInfo {
    private final String label;
    private final String deviceId;

    public AudioDeviceInfo(String label, String deviceId) {
        this.label = label;
        this.deviceId = deviceId;
    }

    public String getLabel() {
        return label;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getKind() {
        return "audio";
    }
}
