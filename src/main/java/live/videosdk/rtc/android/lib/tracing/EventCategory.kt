package live.videosdk.rtc.android.lib.tracing

/** 
 * Semantic categories for event classification and visibility.
 */
enum class EventCategory {
    INTERNAL,
    DEBUG,
    REALTIME,
    TELEMETRY,
    WARN,
    ERROR,
    BACKEND_ERROR;
    
    companion object {
        /**
         * Same value InspectorEvent uses as its category default.
         */
        val DEFAULT = TELEMETRY
    }
}
