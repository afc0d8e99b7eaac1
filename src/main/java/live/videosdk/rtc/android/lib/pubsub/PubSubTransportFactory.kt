/*
 * Opens a transport to a URL and routes its events to the given listener.
 */
package live.videosdk.rtc.android.lib.pubsub

interface PubSubTransportFactory {
    fun connect(url: String, listener: PubSubTransportListener): PubSubTransport
}
