// Stand-in for the voice SDK's PubSubSubscribeOptions, for the PubSub feature the app never uses.
package live.videosdk.rtc.android.model;

public class PubSubSubscribeOptions {
    public void validate() {
    }
}
