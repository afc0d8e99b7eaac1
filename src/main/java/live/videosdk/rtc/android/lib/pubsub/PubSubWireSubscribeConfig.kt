/*
 * Immutable subscription settings: message limits, queue size and an overflow setting held as a
 * string.
 */
package live.videosdk.rtc.android.lib.pubsub

data class PubSubWireSubscribeConfig(
    val oldMessageLimit: Int,
    val realtimeOverflow: String,
    val queueSize: Int,
    val newMessageLimit: Int
)
