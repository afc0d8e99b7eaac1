package live.videosdk.rtc.android.lib.tracing

/**
 * Listener interface for receiving inspector trace events.
 */
interface InspectorListener {
    /**
     * Receives each InspectorEvent, whose properties are all read-only.
     */
    fun onNewEvent(event: InspectorEvent)
}
