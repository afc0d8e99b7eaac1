/*
 * Prints trace spans and events to Android Logcat as an indented tree. onSpanStarted stores each
 * span's depth, category and component in a concurrent map keyed by span id, and onSpanEnded and
 * onEvent read that map to indent their lines under the parent. A child's depth is one more than
 * its parent's, and an unrecorded parent counts as depth 0. Unless respectsLogLevel is false, a
 * line is dropped when LogLevel.shouldShow rejects its category at the level from setLogLevel,
 * which starts at INFO.
 */
package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Outputs client-side trace events (by default TELEMETRY, DEBUG, WARN, ERROR and BACKEND_ERROR)
 * to Android Logcat for debugging.
 */
internal class ClientLogcatOutput @JvmOverloads constructor(
    private val tag: String = "VideoSDK",
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false,
    override val respectsLogLevel: Boolean = true
) : TraceOutput {

    override val outputBit: Int = OutputTarget.TO_CLIENT_LOGCAT.bit
    
    private var configuredLevel: LogLevel = LogLevel.INFO
    
    companion object {
        val DEFAULT_CATEGORIES = setOf(
            EventCategory.TELEMETRY,
            EventCategory.DEBUG,
            EventCategory.WARN,
            EventCategory.ERROR,
            EventCategory.BACKEND_ERROR
        )
    }

    /**
     * Sets the log level used to filter what is printed to Logcat.
     */
    override fun setLogLevel(level: LogLevel) {
        this.configuredLevel = level
    }

    private data class SpanInfo(val depth: Int, val category: EventCategory, val component: String? = null)
    /**
     * Entries are added per started span and removed only by clearSpanHistory, not when a span
     * ends.
     */
    private val spanInfoMap = ConcurrentHashMap<String, SpanInfo>()

    fun clearSpanHistory() {
        spanInfoMap.clear()
    }

    override fun clearHistory() {
        clearSpanHistory()
    }

    private fun getIndent(depth: Int): String {
        // Each level adds four characters, so depth 2 gives "|   |   ", and zero or negative depth
        // gives no indent.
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
        val depth = if (parentId != null) {
            (spanInfoMap[parentId]?.depth ?: 0) + 1
        } else 0
        // The span is recorded before the level check, so a filtered-out parent still gives its
        // children the right depth.
        spanInfoMap[id] = SpanInfo(depth, category, attributes["component"])

        // Check LogLevel before printing to Logcat
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val indent = getIndent(depth)
        val componentTag = formatComponentTag(attributes)
        val displayAttrs = attributes.filterKeys { it != "component" }
        // For attributes {component: audio, state: on} the line reads "▶ [audio] name { state: on
        // }", since component goes in the tag rather than the braces.
        val attrString = if (displayAttrs.isNotEmpty()) " { " + displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" } + " }" else ""
        val logMsg = "${indent}▶$componentTag $name$attrString"

        // REALTIME is not listed here, so a REALTIME span start logs at info level.
        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMsg)
            EventCategory.WARN -> Log.w(tag, logMsg)
            EventCategory.DEBUG -> Log.d(tag, logMsg)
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
        // An id never started, or removed by clearSpanHistory, falls back to depth 0 and no stored
        // component.
        val depth = spanInfo?.depth ?: 0

        // Check LogLevel before printing to Logcat
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val indent = getIndent(depth)

        val statusSymbol = if (success) "✓" else "✗"
        // A message of "SUCCESS" or empty adds nothing, while "timeout" appends " - timeout".
        val msg = if (message != "SUCCESS" && message.isNotEmpty()) " - $message" else ""
        // The component stored at span start wins, and the end attributes are read only when none
        // was stored.
        val compTag = spanInfo?.component?.let { " [$it]" } ?: formatComponentTag(attributes)
        val logMsg = "$indent◀${compTag} $name (${durationMs} ms $statusSymbol)$msg"

        // A failed span always logs as an error, whatever its category.
        if (!success) {
            Log.e(tag, logMsg)
        } else if (category == EventCategory.WARN) {
            Log.w(tag, logMsg)
        } else if (category == EventCategory.DEBUG) {
            Log.d(tag, logMsg)
        } else {
            Log.i(tag, logMsg)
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
        // Check LogLevel before printing to Logcat
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        // Events are never stored in the map, so an event cannot serve as a parent for
        // indentation.
        val depth = if (parentId != null) {
            (spanInfoMap[parentId]?.depth ?: 0) + 1
        } else 0

        val indent = getIndent(depth)
        val componentTag = formatComponentTag(attributes)
        val displayAttrs = attributes.filterKeys { it != "component" }
        val attrString = if (displayAttrs.isNotEmpty()) " { " + displayAttrs.entries.joinToString(", ") { "${it.key}: ${it.value}" } + " }" else ""
        val logMsg = "${indent}⚡$componentTag $name$attrString"

        when (category) {
            EventCategory.ERROR, EventCategory.BACKEND_ERROR -> Log.e(tag, logMsg)
            EventCategory.WARN -> Log.w(tag, logMsg)
            // Unlike span starts, REALTIME events log at debug level.
            EventCategory.DEBUG, EventCategory.REALTIME -> Log.d(tag, logMsg)
            else -> Log.i(tag, logMsg)
        }
    }

    private fun formatComponentTag(attributes: Map<String, String>): String {
        val component = attributes["component"]
        return if (component != null) " [$component]" else ""
    }
}
