// Stand-in for the voice SDK's PubSubMessageListener, for the PubSub feature the app never uses.
package live.videosdk.rtc.android.listeners;

import java.util.List;

import live.videosdk.rtc.android.lib.PubSubMessage;
import live.videosdk.rtc.android.model.PubSubMessageDropInfo;

public interface PubSubMessageListener {
    void onMessageReceived(PubSubMessage message);

    default void onBatchReceived(List<PubSubMessage> messages) {
    }

    default void onMessageDrop(PubSubMessageDropInfo info) {
    }
}
