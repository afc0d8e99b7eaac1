/*
 * Collects span and event notifications into a bounded buffer, oldest first, for the Inspector,
 * and passes each stored event to an optional listener. Span starts record depth, category,
 * component and parent in a map keyed by span id, so later span ends and child events can look up
 * their nesting. The count and snapshot properties read the buffer under its lock. Both clear and
 * clearHistory empty the buffer and the map together.
 */
package live.videosdk.rtc.android.lib.tracing

import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Captures structured trace data for consumption by the VideoSDK Inspector.
 * Collects spans, events, and metadata into a bounded in-memory buffer.
 */
class InspectorOutput @JvmOverloads constructor(
    initialBufferSize: Int = 500,
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = true
) : TraceOutput {

    companion object {
        // All categories are subscribed by default.
        val DEFAULT_CATEGORIES: Set<EventCategory> = setOf(
            EventCategory.DEBUG,
            EventCategory.REALTIME,
            EventCategory.TELEMETRY,
            EventCategory.WARN,
            EventCategory.ERROR,
            EventCategory.BACKEND_ERROR
        )
    }

    override val outputBit: Int = OutputTarget.TO_INSPECTOR.bit

    /**
     * The setter clamps the value to 50..2000 and then drops the oldest events until the buffer
     * fits, e.g. setting 10 stores 50 and setting 5000 stores 2000.
     */
    var maxBufferSize: Int = initialBufferSize
        set(value) {
            field = value.coerceIn(50, 2000)
            synchronized(buffer) {
                while (buffer.size > maxBufferSize) {
                    buffer.removeAt(0)
                }
            }
        }

    /**
     * Only durations strictly above this mark count as slow in slowOpCount and in ended-span
     * messages, so exactly 2000 ms is not slow.
     */
    var slowOpThresholdMs: Long = 2_000L
    /**
     * Invoked from addEvent after the buffer lock is released, once for each stored event.
     */
    var listener: InspectorListener? = null

    /**
     * Index 0 holds the oldest event, which is the one evicted; multi-step updates also lock on
     * the list itself.
     */
    private val buffer = Collections.synchronizedList(mutableListOf<InspectorEvent>())

    // Track spanId -> {depth, category, component, parentId} so depth/parent chain survives span end
    private data class SpanInfo(
        val depth: Int,
        val category: EventCategory,
        val component: String?,
        val parentId: String?
    )
    /**
     * Entries are added on span start and removed only by clear or clearHistory, so depth and
     * parent are still known after a span ends.
     */
    private val spanInfoMap = ConcurrentHashMap<String, SpanInfo>()

    /**
     * Consulted only when respectsLogLevel is true; it starts at INFO.
     */
    private var configuredLevel: LogLevel = LogLevel.INFO

    /**
     * Returns a copy taken under the lock, so callers can iterate it while new events arrive.
     */
    val events: List<InspectorEvent>
        get() = synchronized(buffer) { buffer.toList() }

    fun clear() {
        buffer.clear()
        spanInfoMap.clear()
    }

    val eventCount: Int get() = buffer.size

    /**
     * An event that is both failed and ERROR counts once; BACKEND_ERROR events count only when
     * success is false.
     */
    val errorCount: Int
        get() = synchronized(buffer) {
            buffer.count { it.success == false || it.category == EventCategory.ERROR }
        }

    val warningCount: Int
        get() = synchronized(buffer) {
            buffer.count { it.category == EventCategory.WARN }
        }

    val components: Set<String>
        get() = synchronized(buffer) {
            buffer.mapNotNull { it.component }.toSet()
        }

    /**
     * Failed spans are excluded, but entries with a null success still count if their duration is
     * over the threshold.
     */
    val slowOpCount: Int
        get() = synchronized(buffer) {
            buffer.count { event ->
                val duration = event.durationMs
                duration != null && duration > slowOpThresholdMs && event.success != false
            }
        }

    override fun setLogLevel(level: LogLevel) {
        configuredLevel = level
    }

    override fun clearHistory() {
        buffer.clear()
        spanInfoMap.clear()
    }

    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // Depth is one more than the parent's recorded depth, e.g. a parent at depth 2 gives 3; an
        // unknown parent id gives 1 and no parent gives 0.
        val depth = if (parentId != null) {
            (spanInfoMap[parentId]?.depth ?: 0) + 1
        } else 0

        val component = attributes["component"]

        // Always remember span depth/parent — even if this event is filtered from the buffer
        spanInfoMap[id] = SpanInfo(depth, category, component, parentId)

        // A filtered start adds nothing to the buffer and does not reach the listener.
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        // The component value goes into its own field instead of the display attributes.
        val displayAttrs = attributes.filterKeys { it != "component" }.mapValues { it.value.toString() }
        addEvent(
            InspectorEvent(
                id = id,
                name = name,
                parentId = parentId,
                timestamp = System.currentTimeMillis(),
                type = InspectorEvent.EventType.SPAN_STARTED,
                attributes = displayAttrs,
                category = category,
                component = component,
                depth = depth
            )
        )
    }

    override fun onSpanEnded(
        id: String,
        name: String,
        durationMs: Long,
        success: Boolean,
        message: String,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // Depth, component and parent come from the start record; without one, depth is 0, parent
        // is null and component falls back to the end attributes.
        val spanInfo = spanInfoMap[id]
        val depth = spanInfo?.depth ?: 0
        val component = spanInfo?.component ?: attributes["component"]
        val parentId = spanInfo?.parentId

        // Only successful spans get the prefix, e.g. 2500 ms against 2000 becomes "⚠️ msg (Slow:
        // 2500ms)"; failed spans keep their message.
        val statusMessage = if (durationMs > slowOpThresholdMs && success) {
            "⚠️ $message (Slow: ${durationMs}ms)"
        } else {
            message
        }

        val displayAttrs = attributes.filterKeys { it != "component" }
        // Ended spans are added without a log level check.
        addEvent(
            InspectorEvent(
                id = id,
                name = name,
                parentId = parentId,
                timestamp = System.currentTimeMillis(),
                type = InspectorEvent.EventType.SPAN_ENDED,
                durationMs = durationMs,
                success = success,
                message = statusMessage,
                attributes = displayAttrs,
                category = category,
                component = component,
                depth = depth
            )
        )
    }

    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        // Filtered events return before the depth lookup because events store nothing in the span
        // map.
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val depth = if (parentId != null) {
            (spanInfoMap[parentId]?.depth ?: 0) + 1
        } else 0

        val component = attributes["component"]

        // Both the component and category keys are removed from the display attributes.
        val displayAttrs = attributes.filterKeys { it != "component" && it != "category" }
        // Each event gets a fresh random id because the caller supplies none.
        addEvent(
            InspectorEvent(
                id = UUID.randomUUID().toString(),
                name = name,
                parentId = parentId,
                timestamp = System.currentTimeMillis(),
                type = InspectorEvent.EventType.EVENT,
                success = success,
                attributes = displayAttrs,
                category = category,
                component = component,
                depth = depth
            )
        )
    }

    private fun addEvent(event: InspectorEvent) {
        synchronized(buffer) {
            // When the buffer is full, the oldest event is dropped first, so the size never grows
            // past maxBufferSize here.
            if (buffer.size >= maxBufferSize) {
                buffer.removeAt(0)
            }
            buffer.add(event)
        }
        listener?.onNewEvent(event)
    }
}
