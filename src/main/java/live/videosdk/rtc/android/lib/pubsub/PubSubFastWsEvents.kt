/*
 * Callbacks for batches of live messages and counts of dropped messages, per topic.
 */
package live.videosdk.rtc.android.lib.pubsub

import live.videosdk.rtc.android.lib.PubSubMessage

interface PubSubFastWsEvents {
    fun onLiveBatch(topic: String, messages: List<PubSubMessage>)
    fun onMessageDrop(topic: String, droppedCount: Int)
}
