package live.videosdk.rtc.android.lib.pubsub

/**
 * A single callback that receives the error as a plain message string.
 */
fun interface PubSubErrorCallback {
    /**
     * Called when an error occurs.
     *
     * @param error The error message.
     */
    fun onError(error: String)
}
