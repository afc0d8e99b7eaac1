// Stand-in for the voice SDK's RoomOptions: the join settings initMeeting hands to RoomClient.
package live.videosdk.rtc.android.lib;

public class RoomOptions {
    private boolean produce;
    private boolean consume;
    private boolean micEnabled;
    private boolean webcamEnabled;
    private boolean multiStream;
    private boolean enableBatching;
    private boolean codecSwitchEnabled;
    private String preferredProtocol;

    public void setProduce(boolean produce) {
        this.produce = produce;
    }

    public void setConsume(boolean consume) {
        this.consume = consume;
    }

    public void setMicEnabled(boolean micEnabled) {
        this.micEnabled = micEnabled;
    }

    public void setWebcamEnabled(boolean webcamEnabled) {
        this.webcamEnabled = webcamEnabled;
    }

    public void setMultiStream(boolean multiStream) {
        this.multiStream = multiStream;
    }

    public void setEnableBatching(boolean enableBatching) {
        this.enableBatching = enableBatching;
    }

    public void setCodecSwitchEnabled(boolean codecSwitchEnabled) {
        this.codecSwitchEnabled = codecSwitchEnabled;
    }

    public void setPreferredProtocol(String preferredProtocol) {
        this.preferredProtocol = preferredProtocol;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }
}
