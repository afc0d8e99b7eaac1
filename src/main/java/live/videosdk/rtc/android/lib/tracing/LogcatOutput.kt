/*
 * Writes tracing spans and events to Android logcat as one-line messages, indented by nesting
 * depth. onSpanStarted records each span's depth, category and component in a concurrent map keyed
 * by span id. onSpanEnded and onEvent look that map up by id or parent id to indent their lines.
 * Entries are not removed when a span ends; only clearHistory or clearSpanHistory empty the map.
 * When respectsLogLevel is true, LogLevel.shouldShow checks each callback against the level last
 * given to setLogLevel, and the category picks the logcat priority.
 */
package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class LogcatOutput @JvmOverloads constructor(
    private val tag: String = "VideoSDK_Dev",
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false,
    override val respectsLogLevel: Boolean = false,
) : TraceOutput {

    /**
     * The TO_LOGCAT bit (1), identifying this output in OutputTarget masks.
     */
    override val outputBit: Int = OutputTarget.TO_LOGCAT.bit

    /**
     * Starts at INFO and is only read when respectsLogLevel is true.
     */
    private var configuredLevel: LogLevel = LogLevel.INFO

    override fun setLogLevel(level: LogLevel) {
        this.configuredLevel = level
    }

    companion object {
        /**
         * Used when no categories are passed to the constructor.
         */
        val DEFAULT_CATEGORIES = setOf(
            EventCategory.INTERNAL,        // Platform internals
            EventCategory.DEBUG,           // Developer tracing
            EventCategory.TELEMETRY,       // Metrics, stats
            EventCategory.WARN,            // Warnings
            EventCategory.ERROR,           // Errors
            EventCategory.BACKEND_ERROR,   // API errors
            EventCategory.REALTIME
        )
    }

    // Maps span ID to its info for lookup when span ends
    private data class SpanInfo(
        val depth: Int,
        val category: EventCategory,
        val component: String? = null
    )
    /**
     * Concurrent map keyed by span id, so spans may start and end on different threads.
     */
    private val spanInfoMap = ConcurrentHashMap<String, SpanInfo>()

    fun clearSpanHistory() {
        spanInfoMap.clear()
    }

    override fun clearHistory() {
        clearSpanHistory()
    }

    private fun getIndent(depth: Int): String {
        // Each level adds one four-character guide: depth 2 gives two guides, and depth 0 or below
        // gives an empty string.
        return if (depth > 0) "|   ".repeat(depth) else ""
    }

    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        val parentInfo = if (parentId != null) spanInfoMap[parentId] else null
        // A root span gets depth 0, and a child gets its parent's depth plus one. A child of an
        // unknown parent gets 1, and a child of a depth-2 parent gets 3.
        val depth = if (parentId == null) 0 else (parentInfo?.depth ?: 0) + 1
        // Stored before the level check, so children of a span that is filtered out still indent
        // correctly.
        spanInfoMap[id] = SpanInfo(depth, category, attributes["component"])

        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        val indent = getIndent(depth)
        val componentTag = formatComponentTag(attributes)
        // The component is printed as a bracketed tag instead, so {component=SDK, a=1} gives "
        // [SDK] name { a: 1 }".
        val displayAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (displayAttrs.isNotEmpty()) " { ${displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" }} }" else ""
        val logMsg = "${indent}▶$componentTag $name$attrString"

        // ERROR and BACKEND_ERROR use error priority, WARN uses warn, DEBUG uses debug and
        // INTERNAL uses verbose. Others, such as TELEMETRY and REALTIME, use info.
        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMsg)
            EventCategory.WARN -> Log.w(tag, logMsg)
            EventCategory.DEBUG -> Log.d(tag, logMsg)
            EventCategory.INTERNAL -> Log.v(tag, logMsg)
            else -> Log.i(tag, logMsg)
        }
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
        val spanInfo = spanInfoMap[id]
        // An id that is unknown, for example after clearHistory, falls back to depth 0 and no
        // stored component.
        val depth = spanInfo?.depth ?: 0

        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        val indent = getIndent(depth)
        val statusSymbol = if (success) "✓" else "✗"
        // The literal SUCCESS and an empty message add nothing; any other text is appended, e.g. "
        // - timeout".
        val msg = if (message != "SUCCESS" && message.isNotEmpty()) " - $message" else ""

        // Show component if available (from start, or from end attributes)
        val component = spanInfo?.component?.let { " [$it]" } ?: formatComponentTag(attributes)

        val logMsg = "${indent}◀$component $name ($durationMs ms $statusSymbol)$msg"

        // A failed span always logs at error priority. A successful ERROR or BACKEND_ERROR span
        // falls through to info.
        if (!success) {
            Log.e(tag, logMsg)
        } else {
            if (category == EventCategory.WARN) Log.w(tag, logMsg)
            else if (category == EventCategory.DEBUG) Log.d(tag, logMsg)
            else if (category == EventCategory.INTERNAL) Log.v(tag, logMsg)
            else Log.i(tag, logMsg)
        }
    }

    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        // Events are never stored in the map, so the filter can run before any lookup.
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) return

        val parentInfo = if (parentId != null) spanInfoMap[parentId] else null
        // An event sits one level below its parent span, using the same rule as onSpanStarted.
        val depth = if (parentId == null) 0 else (parentInfo?.depth ?: 0) + 1

        val indent = getIndent(depth)
        val componentTag = formatComponentTag(attributes)
        val displayAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (displayAttrs.isNotEmpty()) " { ${displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" }} }" else ""
        val logMsg = "${indent}⚡$componentTag $name$attrString"

        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMsg)
            EventCategory.WARN -> Log.w(tag, logMsg)
            EventCategory.DEBUG -> Log.d(tag, logMsg)
            EventCategory.INTERNAL -> Log.v(tag, logMsg)
            else -> Log.i(tag, logMsg)
        }
    }

    /**
     * Formats component tag from attributes
     * @param attributes Attributes map containing component
     * @return Formatted component tag, e.g., " [SDK]" or "" if not present
     */
    private fun formatComponentTag(attributes: Map<String, String>): String {
        val component = attributes["component"]
        return if (component != null) " [$component]" else ""
    }
}
