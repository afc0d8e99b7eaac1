package live.videosdk.rtc.android.lib.tracing

/**
 * Internal data class representing a trace event for the Inspector.
 *
 * Captures metadata about spans and events including timing, nesting,
 * category, and the resolved component tag.
 */
data class InspectorEvent(
    val id: String,
    val name: String,
    val parentId: String?,
    val timestamp: Long,
    val type: EventType,
    val durationMs: Long? = null,
    val success: Boolean? = null,
    val message: String? = null,
    val attributes: Map<String, String> = emptyMap(),
    val category: EventCategory = EventCategory.TELEMETRY,
    val component: String? = null,  // Resolved component tag
    val depth: Int = 0
) {
    /**
     * durationMs, success and message stay null unless set, and depth defaults to 0, the top
     * level.
     */
    enum class EventType {
        SPAN_STARTED,
        SPAN_ENDED,
        EVENT,
        LOG
    }
}
