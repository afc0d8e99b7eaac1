package live.videosdk.rtc.android.lib.tracing

/**
 * Interface for trace output destinations.
 */
interface TraceOutput {
    /**
     * Called when a new trace span starts.
     * @param id Unique identifier for this span
     * @param name Human-readable name of the span
     * @param parentId Optional ID of parent span. Allows hierarchical traces.
     * @param attributes Additional key-value pairs for context
     * @param category Trace category for filtering
     * @param dashboardLog Optional dashboard logging flag
     */
    fun onSpanStarted(
        id: String,
        name: String,
        parentId: String? = null,
        attributes: Map<String, String> = emptyMap(),
        category: EventCategory = EventCategory.DEBUG,
        dashboardLog: Boolean? = null
    )

    /**
     * Called when an existing trace span ends.
     * @param id Unique identifier for this span (must match onSpanStarted)
     * @param name Human-readable name of the span
     * @param durationMs Duration of the span in milliseconds
     * @param success Result status of the span
     * @param message Human-readable message describing the result outcome
     * @param attributes Additional key-value pairs for context
     * @param category Trace category for filtering
     * @param dashboardLog Optional dashboard logging flag
     */
    fun onSpanEnded(
        id: String,
        name: String,
        durationMs: Long,
        success: Boolean,
        message: String,
        attributes: Map<String, String> = emptyMap(),
        category: EventCategory = EventCategory.DEBUG,
        dashboardLog: Boolean? = null
    )

    /**
     * Called for standalone events that aren't part of a span.
     * @param name Human-readable name of the event
     * @param attributes Key-value pairs for context
     * @param parentId Optional ID of parent span for hierarchical traces
     * @param category Trace category for filtering
     * @param success Optional outcome status
     * @param dashboardLog Optional dashboard logging flag
     */
    fun onEvent(
        name: String,
        attributes: Map<String, String> = emptyMap(),
        parentId: String? = null,
        category: EventCategory = EventCategory.DEBUG,
        success: Boolean? = null,
        dashboardLog: Boolean? = null
    )

    /**
     * Categories of events this output wants to receive.
     * Defaults to all categories.
     */
    val subscribedCategories: Set<EventCategory> get() = EventCategory.entries.toSet()

    /**
     * Whether this output is authorized to receive sensitive telemetry data.
     * Defaults to false.
     */
    val canAccessSensitiveData: Boolean get() = false

    /**
     * Whether this output respects the log level filter.
     * Defaults to true.
     */
    val respectsLogLevel: Boolean get() = true

    /**
     * The target bit for this output.
     */
    val outputBit: Int get() = 0

    /**
     * Set the granular log level for verbosity filtering.
     */
    fun setLogLevel(level: LogLevel) {}

    /**
     * Clears all internal history and state.
     */
    fun clearHistory() {}
}
