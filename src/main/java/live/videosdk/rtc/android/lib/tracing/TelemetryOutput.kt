package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanContext
import io.opentelemetry.api.trace.StatusCode
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import live.videosdk.rtc.android.lib.openTelemetry.VideoSDKTelemetry

/**
 * Unlike the TraceOutput defaults, this output receives sensitive data and ignores the log level
 * unless told otherwise.
 */
class TelemetryOutput @JvmOverloads constructor(
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = true,
    override val respectsLogLevel: Boolean = false
) : TraceOutput {

    override val outputBit: Int = OutputTarget.TO_TELEMETRY.bit

    companion object {

        private const val TAG = "TelemetryOutput"
        val DEFAULT_CATEGORIES = setOf(
            EventCategory.TELEMETRY,
            EventCategory.ERROR,
            EventCategory.DEBUG
        )
    }

    /** Active spans for completion/parenting */
    private val activeSpans = ConcurrentHashMap<String, Span>()
    private val spanContexts = ConcurrentHashMap<String, SpanContext>()

    /** Queue for pending actions while telemetry isn't initialized */
    private val pendingActions = Collections.synchronizedList(mutableListOf<() -> Unit>())

    /** Flag to track if telemetry was ever initialized */
    @Volatile
    private var isTelemetryInitialized = false

    /**
     * This is only consulted when respectsLogLevel is true.
     */
    private var configuredLevel: LogLevel = LogLevel.INFO

    override fun setLogLevel(level: LogLevel) {
        this.configuredLevel = level
    }

    /** Maximum retry attempts for pending actions */
    private val maxPendingRetries = 3

    /** Current retry count */
    @Volatile
    private var pendingActionRetryCount = 0

    /**
     * Handle trace when a new span starts.
     */
    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // Update initialization state based on telemetry availability
        val telemetry = VideoSDKTelemetry.getInstance()
        // Queued actions run before the current span starts, so parents queued earlier exist
        // first. onSpanStarted and onSpanEnded trigger this replay, only once after each
        // clearSpanHistory.
        if (telemetry != null) {
            flushIfNewlyInitialized()
        }

        // If telemetry not initialized yet, queue the action
        if (telemetry == null) {
            // The count rises once per flush and is reset only by clearSpanHistory. Once it
            // reaches maxPendingRetries, calls made without telemetry are dropped.
            if (pendingActionRetryCount < maxPendingRetries) {
                pendingActions.add {
                    onSpanStarted(id, name, parentId, attributes, category)
                }
            }
            return
        }

        try {
            if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
                return
            }

            // Build telemetry attributes map
            val telemetryAttrs = attributes.toMutableMap()
            // This overwrites any "category" key the caller passed.
            telemetryAttrs["category"] = category.name

            // Resolve parent from active spans or stored span contexts
            val parentSpan = parentId?.let { parentId ->
                activeSpans[parentId] ?: spanContexts[parentId]?.let { Span.wrap(it) }
            }

            // Start the span in telemetry
            val span = telemetry.trace(name, telemetryAttrs, parentSpan)

            // Track the active span
            if (span != null) {
                // The context outlives the span: onSpanEnded removes only activeSpans, so later
                // children can still parent to an ended span through Span.wrap.
                activeSpans[id] = span
                spanContexts[id] = span.spanContext
            }
        } catch (e: Exception) {
            // Log error but don't crash the application
            Log.e(TAG, "Error starting telemetry span: ${e.message}")
        }
    }

    /**
     * Handle trace when a span ends with completion status
     */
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
        val telemetry = VideoSDKTelemetry.getInstance()
        if (telemetry != null) {
            flushIfNewlyInitialized()
        }
        if (telemetry == null) {
            if (pendingActionRetryCount < maxPendingRetries) {
                pendingActions.add {
                    onSpanEnded(id, name, durationMs, success, message, attributes)
                }
            }
            return
        }

        // An unknown id, or one already ended, returns here, so a span completes at most once.
        try {
            // Get and remove the active span
            val span = activeSpans.remove(id) ?: return

            // Convert success to appropriate status code
            val statusCode = if (success) StatusCode.OK else StatusCode.ERROR
            val statusMessage = if (!success || message != "SUCCESS") message else "SUCCESS"

            telemetry.completeSpan(span, statusCode, statusMessage)
        } catch (e: Exception) {
            Log.e(TAG, "Error ending telemetry span: ${e.message}")
        }
    }

    /**
     * Handle trace for standalone events (non-span)
     */
    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        // Get the telemetry instance
        val telemetry = VideoSDKTelemetry.getInstance()
        if (telemetry == null) {
            if (pendingActionRetryCount < maxPendingRetries) {
                // The replay passes the original success value.
                pendingActions.add {
                    onEvent(name, attributes, parentId, category, success, dashboardLog)
                }
            }
            return
        }

        try {
            // Ignore events with success=null for the ERROR category
            if (category == EventCategory.ERROR && success == null) {
                return
            }

            // Apply granular log level check
            if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
                return
            }

            val telemetryAttrs = attributes.toMutableMap()
            telemetryAttrs["category"] = category.name

            // Resolve parent from active spans or stored span contexts
            val parentSpan = parentId?.let { parentId ->
                activeSpans[parentId] ?: spanContexts[parentId]?.let { Span.wrap(it) }
            }

            // Determine status based on params as passed
            val statusCode = when {
                // success == false takes precedence. ERROR and BACKEND_ERROR events count as
                // errors even with success == true.
                success == false -> StatusCode.ERROR
                category == EventCategory.ERROR || category == EventCategory.BACKEND_ERROR -> StatusCode.ERROR
                else -> StatusCode.OK
            }
            // Failed events carry their own name as the status message.
            val statusMessage = if (statusCode == StatusCode.OK) "SUCCESS" else name

            // Create a standalone span/event
            val span = telemetry.trace(name, telemetryAttrs, parentSpan)

            // Close the event span immediately
            if (span != null) {
                telemetry.completeSpan(span, statusCode, statusMessage)
            }
        } catch (e: Exception) {
            // Log error but don't crash the application
            Log.e(TAG, "Error sending telemetry event: ${e.message}")
        }
    }

    /**
     * Flush pending actions that were queued before telemetry was initialized
     */
    private fun flushPendingActions() {
        val actionsToRun = synchronized(pendingActions) {
            pendingActionRetryCount++
            ArrayList(pendingActions).also { pendingActions.clear() }
        }
        actionsToRun.forEach { it.invoke() }
    }

    /**
     * Marks telemetry as initialized and replays queued actions the first time it is seen.
     */
    private fun flushIfNewlyInitialized() {
        val firstSeen = synchronized(pendingActions) {
            !isTelemetryInitialized.also { isTelemetryInitialized = true }
        }
        if (firstSeen) {
            flushPendingActions()
        }
    }

    /**
     * Clear all span history
     */
    fun clearSpanHistory() {
        // After this, calls made without telemetry are queued again, and the next onSpanStarted
        // with telemetry flushes them.
        activeSpans.clear()
        spanContexts.clear()
        pendingActions.clear()

        // Reset initialization tracking
        pendingActionRetryCount = 0
        isTelemetryInitialized = false
    }

    override fun clearHistory() {
        clearSpanHistory()
    }
}
