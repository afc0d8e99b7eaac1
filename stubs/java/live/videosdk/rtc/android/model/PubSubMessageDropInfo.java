// Stand-in for the voice SDK's PubSubMessageDropInfo, for the PubSub feature the app never uses.
package live.videosdk.rtc.android.model;

public class PubSubMessageDropInfo {
    public PubSubMessageDropInfo(int droppedCount) {
    }
}
