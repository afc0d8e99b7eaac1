/*
 * Receives past messages in batches; isLast flags the final batch.
 */
package live.videosdk.rtc.android.lib.pubsub

import live.videosdk.rtc.android.lib.PubSubMessage

interface PubSubHistorySink {
    fun onHistoryBatch(messages: List<PubSubMessage>, isLast: Boolean)
}
