/*
 * Outgoing socket handle: send bytes, close with a code and reason, or cancel.
 */
package live.videosdk.rtc.android.lib.pubsub

interface PubSubTransport {
    fun send(bytes: ByteArray): Boolean
    fun close(code: Int, reason: String)
    fun cancel()
}
