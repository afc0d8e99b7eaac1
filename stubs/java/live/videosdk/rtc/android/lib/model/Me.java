// Stand-in for the voice SDK's Me: the local peer as the room store holds it.
package live.videosdk.rtc.android.lib.model;

public class Me {
    private final String id;
    private final String displayName;

    public Me(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The platform name telemetry reports. */
    public String getSdkName() {
        return "android";
    }

    /** No SDK release stands behind this build, so there is no version to report. */
    public String getSdkVersion() {
        return null;
    }
}
