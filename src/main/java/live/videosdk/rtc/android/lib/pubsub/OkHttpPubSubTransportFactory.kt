/*
 * Opens one OkHttp WebSocket for each connect call and adapts it to the transport interfaces.
 * Binary frames and open and close events are forwarded to the PubSubTransportListener, and the
 * returned PubSubTransport wraps send, close and cancel. A single OkHttpClient is shared by every
 * connection the factory opens. Close and failure callbacks are merged, so each connection reports
 * onClosed at most once.
 */
package live.videosdk.rtc.android.lib.pubsub

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class OkHttpPubSubTransportFactory : PubSubTransportFactory {
    private val client: OkHttpClient = OkHttpClient.Builder().build()

    override fun connect(url: String, listener: PubSubTransportListener): PubSubTransport {
        // This flag belongs to one connection and is captured by its listener, so it keeps
        // onClosed from firing twice when both onClosed and onFailure arrive.
        var closed = false
        val webSocket = client.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    listener.onOpen()
                }

                // Only binary frames are forwarded. The text overload is not overridden, so text
                // messages fall to the base class's empty handler.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    listener.onFrame(bytes.toByteArray())
                }

                override fun onClosed(
                    webSocket: WebSocket,
                    code: Int,
                    reason: String
                ) {
                    notifyClosed("closed code=$code reason=$reason")
                }

                override fun onFailure(
                    webSocket: WebSocket,
                    t: Throwable,
                    response: Response?
                ) {
                    notifyClosed(
                        "failure ${t.javaClass.simpleName}: ${t.message} " +
                            "(http=${response?.code})"
                    )
                }

                // Both close paths go through here; the first caller sets closed and notifies the
                // listener.
                private fun notifyClosed(why: String) {
                    if (closed) return
                    closed = true
                    listener.onClosed()
                }
            }
        )

        return object : PubSubTransport {
            // Passes on OkHttp's result, which is false when the message cannot be enqueued, for
            // example after close or when the outgoing buffer is full.
            override fun send(bytes: ByteArray): Boolean = webSocket.send(bytes.toByteString())
            // close starts the closing handshake and cancel drops the socket at once; either path
            // reaches the listener's onClosed through notifyClosed.
            override fun close(code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun cancel() {
                webSocket.cancel()
            }
        }
    }
}
