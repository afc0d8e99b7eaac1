// Stand-in for the voice SDK's RoomMessageHandler: only its consumer record, which the stats monitor
// iterates.
package live.videosdk.rtc.android.lib;

import io.github.crow_misia.mediasoup.Consumer;

public class RoomMessageHandler {
    public static class ConsumerHolder {
        public final String peerId;
        public final Consumer mConsumer;

        public ConsumerHolder(String peerId, Consumer consumer) {
            this.peerId = peerId;
            this.mConsumer = consumer;
        }
    }
}
