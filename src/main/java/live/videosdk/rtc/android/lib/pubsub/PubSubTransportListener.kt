/*
 * Inbound transport events: connection opened, binary frame received, connection closed.
 */
package live.videosdk.rtc.android.lib.pubsub

interface PubSubTransportListener {
    fun onOpen()
    fun onFrame(bytes: ByteArray)
    fun onClosed()
}
