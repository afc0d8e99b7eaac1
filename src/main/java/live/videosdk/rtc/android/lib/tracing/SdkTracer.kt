package live.videosdk.rtc.android.lib.tracing

import android.util.Log
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Process-wide tracer. Every call fans out to the outputs registered here. One output's exception
 * is logged under TAG and never stops delivery to the others or reaches the caller.
 */
object SdkTracer {
    private const val TAG = "VideoSDK"
    const val COMPONENT_KEY = "component"
    private var clientLogcatOutput: ClientLogcatOutput? = null
    private val outputs = CopyOnWriteArrayList<TraceOutput>()

    /**
     * Outputs registered before any setLogLevel call receive INFO.
     */
    private var globalLogLevel: LogLevel = LogLevel.INFO

    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        globalLogLevel = level

        // Auto-register ClientLogcatOutput when logLevel is set (unless NONE)
        if (level != LogLevel.NONE && clientLogcatOutput == null) {
            // Registered once. A repeat call with a non-NONE level reuses the existing instance.
            clientLogcatOutput = ClientLogcatOutput().also { registerOutput(it) }
        }

        // Auto-unregister ClientLogcatOutput when level is NONE
        if (level == LogLevel.NONE && clientLogcatOutput != null) {
            // After this, the loop below still sets NONE on every remaining output.
            clientLogcatOutput?.let { unregisterOutput(it) }
            clientLogcatOutput = null
        }

        // Update all outputs with new log level
        outputs.forEach { output ->
            try {
                // A failing output is logged and skipped, so the others still receive the new
                // level.
                output.setLogLevel(level)
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in setLogLevel: ${t.message}")
            }
        }
    }

    @JvmStatic
    fun getLogLevel(): LogLevel = globalLogLevel

    // ==================== Attribute Redaction ====================

    private val sensitiveKeys = mutableSetOf(
        "token", "jwt", "apikey", "authtoken", "secret",
        "password", "credential", "accesstoken", "refreshtoken",
        "id", "signalingurl", "signalingbaseurl", "sessionid"
    )

    // Keys that are removed entirely from redacted attributes
    private val removalKeys = mutableSetOf(
        "consumerid", "producerid", "transportid", "method"
    )

    @JvmStatic
    fun addSensitiveKeys(vararg keys: String) {
        // Entries are stored lowercase because lookups compare key.lowercase() against this set.
        sensitiveKeys.addAll(keys.map { it.lowercase() })
    }

    @JvmStatic
    fun removeSensitiveKeys(vararg keys: String) {
        // Removal is case-insensitive, matching how entries are stored.
        keys.forEach { sensitiveKeys.remove(it.lowercase()) }
    }

    // Redaction configuration
    private var redactionConfig = RedactionConfig()

    // ==================== Redaction Mode Configuration ====================

    @JvmStatic
    fun setRedactionMode(mode: RedactionMode) {
        // Only modifies mode, preserves other config values
        redactionConfig = redactionConfig.copy(mode = mode)
    }

    @JvmStatic
    fun getRedactionMode(): RedactionMode = redactionConfig.mode

    @JvmStatic
    fun setRedactionConfig(config: RedactionConfig) {
        redactionConfig = config
    }

    @JvmStatic
    @JvmOverloads
    fun setRedactionConfig(
        mode: RedactionMode,
        visibleChars: Int = 3,
        mask: String = "***",
        autoThreshold: Int = 8
    ) {
        // Replaces the whole config. Omitted arguments fall back to 3 visible chars, "***" and a
        // threshold of 8, not to the current values.
        redactionConfig = RedactionConfig(mode, visibleChars, mask, autoThreshold)
    }

    @JvmStatic
    fun getRedactionConfig(): RedactionConfig = redactionConfig

    @JvmStatic
    fun registerOutput(output: TraceOutput) {
        // Duplicates are ignored by equality. A second register neither reorders the output nor
        // reapplies the log level.
        if (!outputs.contains(output)) {
            outputs.add(output)
            // Apply current global log level to new output
            output.setLogLevel(globalLogLevel)
        }
    }

    @JvmStatic
    fun unregisterOutput(output: TraceOutput) {
        outputs.remove(output)
    }

    @JvmStatic
    fun clearOutputs() {
        // This also drops the auto-registered logcat output, so a later setLogLevel with a
        // non-NONE level registers it again.
        outputs.clear()
        clientLogcatOutput = null
    }

    @JvmStatic
    fun clearSpanHistory() {
        outputs.forEach { output ->
            try {
                // Each output is cleared independently. A failure in one output does not stop the
                // rest from being cleared.
                output.clearHistory()
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in clearSpanHistory: ${t.message}")
            }
        }
    }

    // ---------------------------------------------------------------------
    // Span API
    // ---------------------------------------------------------------------

    /**
     * Start a new logical span. Used for tracing SDK operations with start and end events.
     * @param spanName The name of the operation (e.g., "session_init", "socket_connect")
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String): SpanScope {
        return startSpan(spanName, null, null, ComponentCategory.MEETING, EventCategory.DEBUG, null)
    }

    /**
     * Start a new logical span with attributes.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?): SpanScope {
        return startSpan(spanName, attributes, null, ComponentCategory.MEETING, EventCategory.DEBUG, null)
    }

    /**
     * Start a new logical span with attributes and component.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @param component The component category (e.g., ComponentCategory.MEETING)
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, component: ComponentCategory?): SpanScope {
        return startSpan(spanName, attributes, null, component, EventCategory.DEBUG, null)
    }

    /**
     * Start a new logical span with attributes and parent.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @param parentObj Parent can be a SpanScope object or a String (Span ID).
     * Passing null creates a root span.
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?): SpanScope {
        return startSpan(spanName, attributes, parentObj, ComponentCategory.MEETING, EventCategory.DEBUG, null)
    }

    /**
     * Start a new logical span with attributes, parent, and component.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @param parentObj Parent can be a SpanScope object or a String (Span ID).
     * Passing null creates a root span.
     * @param component The component category (e.g., ComponentCategory.MEETING)
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?, component: ComponentCategory?): SpanScope {
        return startSpan(spanName, attributes, parentObj, component, EventCategory.DEBUG, null)
    }

    /**
     * Start a new logical span with category.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @param parentObj Parent can be a SpanScope object or a String (Span ID).
     * Passing null creates a root span.
     * @param category The event category
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?, category: EventCategory): SpanScope {
        return startSpan(spanName, attributes, parentObj, ComponentCategory.MEETING, category, null)
    }

    /**
     * Start a new logical span with attributes, parent, component, and category.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @param parentObj Parent can be a SpanScope object or a String (Span ID).
     * Passing null creates a root span.
     * @param component The component category (e.g., ComponentCategory.MEETING)
     * @param category The event category
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?, component: ComponentCategory?, category: EventCategory): SpanScope {
        return startSpan(spanName, attributes, parentObj, component, category, null)
    }

    /**
     * Start a new logical span with explicit dashboard logging control.
     * @param spanName The name of the operation (e.g., "api_create_room")
     * @param attributes Key-value pairs describing the operation context
     * @param parentObj Parent can be a SpanScope object or a String (Span ID).
     * Passing null creates a root span.
     * @param component The component category (e.g., ComponentCategory.MEETING)
     * @param category The event category
     * @param dashboardLog Optional dashboard logging flag passed to the outputs
     * @return A SpanScope that must be passed to endSpan() when the operation completes
     */
    @JvmStatic
    fun startSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?, component: ComponentCategory?, category: EventCategory, dashboardLog: Boolean?): SpanScope {
        // Taken before ID generation and dispatch, so the span's duration includes the time spent
        // notifying outputs.
        val startTime = System.currentTimeMillis()

        // Add component to attributes if provided
        val attrsWithComponent = if (component != null) {
            (attributes?.toMutableMap() ?: mutableMapOf()).apply {
                // A caller-supplied "component" attribute is overwritten by the component
                // argument.
                this[COMPONENT_KEY] = component.name
            }
        } else {
            attributes
        }

        // Values are stringified up front, and a null value becomes the text "null". This runs
        // outside the try, so the fallback scope keeps the same attributes.
        val attrs = attrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()

        // Wrap everything in try-catch to safely handle parent extraction, UUID generation, and output dispatch
        return try {
            // Generate span ID
            val spanId = UUID.randomUUID().toString()

            // Extract parent ID from Spanscope
            val parentId = when (parentObj) {
                is SpanScope -> parentObj.id
                is String -> parentObj
                else -> null // For other objects or null, treat as root (no parent)
            }

            // Outputs receive redacted attributes unless they have sensitive access. The SpanScope
            // below keeps them unredacted for endSpan.
            dispatchSpanStarted(spanId, spanName, parentId, attrs, category, dashboardLog)

            // The dashboardLog given here becomes the default that endSpan uses when no override
            // is passed.
            SpanScope(spanId, spanName, startTime, attrs, parentId, category, dashboardLog = dashboardLog)
        } catch (e: Exception) {
            // Tracing should never crash the application - return a minimal span scope
            Log.e(TAG, "[INTERNAL] SdkTracer startSpan failed: ${e.message}")
            // Create a fallback span scope with a random ID
            val fallbackId = UUID.randomUUID().toString()
            // The fallback has no parent and was not dispatched to any output, but endSpan on it
            // still dispatches an end.
            SpanScope(fallbackId, spanName, startTime, attrs, null, category, dashboardLog = dashboardLog)
        }
    }

    /**
     * End a span successfully.
     * @param spanScope The span scope returned by startSpan()
     */
    @JvmStatic
    fun endSpan(spanScope: SpanScope?) {
        // Ends as a success with message "SUCCESS" in the span's own category.
        endSpan(spanScope, true, "SUCCESS", null, null, null)
    }

    /**
     * End a span.
     * @param spanScope The span scope returned by startSpan()
     * @param success true if the operation succeeded, false otherwise
     */
    @JvmStatic
    fun endSpan(spanScope: SpanScope?, success: Boolean) {
        // The message is "SUCCESS" for both values of success.
        endSpan(spanScope, success, "SUCCESS", null, null, null)
    }

    /**
     * End a span with a success message.
     * @param spanScope The span scope returned by startSpan()
     * @param success true if the operation succeeded, false otherwise
     * @param message Human-readable result message
     */
    @JvmStatic
    fun endSpan(spanScope: SpanScope?, success: Boolean, message: String) {
        endSpan(spanScope, success, message, null, null, null)
    }

    /**
     * End a span with a success message and optional category override.
     * @param spanScope The span scope returned by startSpan()
     * @param success true if the operation succeeded, false otherwise
     * @param message Human-readable result message
     * @param category Optional category override (if null, uses span's category)
     */
    @JvmStatic
    fun endSpan(spanScope: SpanScope?, success: Boolean, message: String, category: EventCategory?) {
        endSpan(spanScope, success, message, category, null, null)
    }

    /**
     * End a span with a success message, optional category override, and dashboardLog control.
     * @param spanScope The span scope returned by startSpan()
     * @param success true if the operation succeeded, false otherwise
     * @param message Human-readable result message
     * @param category Optional category override (if null, uses span's category)
     * @param dashboardLog Override dashboard logging (if null, uses span's flag)
     * @param attributes Additional attributes merged into the span's attributes
     */
    @JvmStatic
    @JvmOverloads
    fun endSpan(
        spanScope: SpanScope?,
        success: Boolean,
        message: String,
        category: EventCategory?,
        dashboardLog: Boolean?,
        attributes: Map<String, Any?>?
    ) {
        // A null scope is a no-op. Nothing marks a scope as ended, so ending it twice dispatches
        // two ends.
        if (spanScope == null) return
        // Wall-clock difference in milliseconds. For example, start 1000 and end 1250 give 250.
        val durationMs = System.currentTimeMillis() - spanScope.startTime
        val effectiveCategory = category ?: spanScope.category
        val effectiveDashboardLog = dashboardLog ?: spanScope.dashboardLog

        // Merge start attributes with end attributes
        val mergedAttrs = if (attributes != null) {
            spanScope.attributes.toMutableMap().apply {
                // End attributes win on key clashes with start attributes. Null values become
                // "null".
                attributes.forEach { (k, v) -> put(k, v?.toString() ?: "null") }
            }
        } else {
            spanScope.attributes
        }

        val redactedAttrs by lazy { redactIfNeeded(mergedAttrs, canAccessSensitiveData = false) }

        // Dispatch with bitwise routing or category filtering
        outputs.forEach { output ->
            try {
                // A positive targetMask means the span was started through to(). It is then routed
                // by bits alone, as at start, and category subscriptions are ignored. An output
                // with outputBit 0 never matches.
                val shouldReceive = if (spanScope.targetMask > 0) {
                    // If span was started with 'to', use its mask
                    output.outputBit != 0 && (output.outputBit and spanScope.targetMask) != 0
                } else if (category != null) {
                    // Use explicitly provided category
                    output.subscribedCategories.contains(spanScope.category) ||
                    output.subscribedCategories.contains(category)
                } else {
                    // Use span's category for filtering
                    output.subscribedCategories.contains(spanScope.category)
                }

                if (shouldReceive) {
                    // As in the start and event paths, outputs without sensitive access receive
                    // redacted attributes; others get mergedAttrs as given.
                    val finalAttrs = if (output.canAccessSensitiveData) mergedAttrs else redactedAttrs
                    output.onSpanEnded(
                        id = spanScope.id,
                        name = spanScope.name,
                        durationMs = durationMs,
                        success = success,
                        message = message,
                        attributes = finalAttrs,
                        category = effectiveCategory,
                        dashboardLog = effectiveDashboardLog
                    )
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in onSpanEnded: ${t.message}")
            }
        }
    }

    /**
     * End a span with error status.
     * @param spanScope The span scope returned by startSpan()
     * @param errorMessage The error message
     */
    @JvmStatic
    fun endSpanWithError(spanScope: SpanScope?, errorMessage: String) {
        endSpanWithError(spanScope, errorMessage, null)
    }

    /**
     * End a span with error status and additional attributes.
     * @param spanScope The span scope returned by startSpan()
     * @param errorMessage The error message
     * @param attributes Additional attributes to add
     */
    @JvmStatic
    fun endSpanWithError(spanScope: SpanScope?, errorMessage: String, attributes: Map<String, Any?>?) {
        // The caller's map is copied, not modified. An "error" key that the caller supplied is
        // kept instead of errorMessage.
        val errorAttrs = attributes?.toMutableMap() ?: mutableMapOf()
        if (!errorAttrs.containsKey("error")) {
            errorAttrs["error"] = errorMessage
        }
        // This always uses BACKEND_ERROR and dashboardLog true. Because the category is explicit,
        // outputs subscribed to either the span's category or BACKEND_ERROR receive the end.
        endSpan(spanScope, false, errorMessage, EventCategory.BACKEND_ERROR, true, errorAttrs)
    }

    // ---------------------------------------------------------------------
    // Event API
    // ---------------------------------------------------------------------

    /**
     * Log or update a span/event.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     */
    @JvmStatic
    fun traceEvent(name: String) {
        // The cast picks the SpanScope overload. A bare null would be ambiguous against the String
        // parentId overload.
        traceEvent(name, null, null as SpanScope?, EventCategory.DEBUG, null, null)
    }

    /**
     * Log or update a span/event with attributes.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     */
    @JvmStatic
    fun traceEvent(name: String, attributes: Map<String, Any?>?) {
        traceEvent(name, attributes, null as SpanScope?, EventCategory.DEBUG, null, null)
    }

    /**
     * Log or update a span/event with attributes and parent span.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentId The parent span ID. Pass null to create a root event.
     */
    @JvmStatic
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentId: String?) {
        traceEvent(name, attributes, parentId, EventCategory.DEBUG, null, null)
    }

    /**
     * Log or update a span/event with attributes, parent, and category.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentId The parent span ID. Pass null to create a root event.
     * @param category The event category.
     */
    @JvmStatic
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentId: String?, category: EventCategory) {
        traceEvent(name, attributes, parentId, category, null, null)
    }

    /**
     * Log or update a span/event with attributes, parent, and success status.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentId The parent span ID. Pass null to create a root event.
     * @param category The event category.
     * @param success Set to true for success, false for error.
     */
    @JvmStatic
    @JvmOverloads
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentId: String?, category: EventCategory, success: Boolean?) {
        traceEvent(name, attributes, parentId, category, success, null)
    }

    /**
     * Log or update a span/event with explicit dashboardLog control.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentId The parent span ID. Pass null to create a root event.
     * @param category The event category.
     * @param success Set to true for success, false for error.
     * @param dashboardLog Optional dashboard logging flag passed to the outputs
     */
    @JvmStatic
    @JvmOverloads
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentId: String?, category: EventCategory, success: Boolean?, dashboardLog: Boolean?) {
        // A null map becomes an empty map, and null values become "null".
        val attrs = attributes?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        dispatchEvent(name, attrs, parentId, category, success, dashboardLog)
    }

    /**
     * Log or update a span/event with SpanScope parent.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentScope The parent span scope (or null for root event)
     */
    @JvmStatic
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentScope: SpanScope?) {
        traceEvent(name, attributes, parentScope, EventCategory.DEBUG, null, null)
    }

    /**
     * Log or update a span/event with SpanScope parent and category.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentScope The parent span scope (or null for root event)
     * @param category The event category.
     */
    @JvmStatic
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentScope: SpanScope?, category: EventCategory) {
        traceEvent(name, attributes, parentScope, category, null, null)
    }

    /**
     * Log or update a span/event with SpanScope parent and success status.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentScope The parent span scope (or null for root event)
     * @param category The event category.
     * @param success Set to true for success, false for error.
     */
    @JvmStatic
    @JvmOverloads
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentScope: SpanScope?, category: EventCategory, success: Boolean?) {
        traceEvent(name, attributes, parentScope, category, success, null)
    }

    /**
     * Log or update a span/event with SpanScope parent and explicit dashboardLog control.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentScope The parent span scope (or null for root event)
     * @param category The event category.
     * @param success Set to true for success, false for error.
     * @param dashboardLog Optional dashboard logging flag passed to the outputs
     */
    @JvmStatic
    @JvmOverloads
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentScope: SpanScope?, category: EventCategory, success: Boolean?, dashboardLog: Boolean?) {
        val attrs = attributes?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        // A null scope makes this a root event.
        val parentId = parentScope?.id
        dispatchEvent(name, attrs, parentId, category, success, dashboardLog)
    }

    /**
     * Log or update a span/event with SpanScope parent, component, and explicit dashboardLog control.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentScope The parent span scope (or null for root event)
     * @param component The ComponentCategory (adds "component" attribute)
     * @param category The event category.
     * @param dashboardLog Optional dashboard logging flag passed to the outputs
     */
    @JvmStatic
    @JvmOverloads
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentScope: SpanScope?, component: ComponentCategory?, category: EventCategory, dashboardLog: Boolean? = null) {
        // A null component leaves the attributes as given; otherwise "component" is set or
        // overwritten.
        val attrsWithComponent = addComponentToAttributes(component, attributes)
        val attrs = attrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        val parentId = parentScope?.id
        dispatchEvent(name, attrs, parentId, category, null, dashboardLog)
    }

    /**
     * Log or update a span/event with Map<String, Any> attributes, parentId, and component.
     * @param name The name of the event or span (e.g., "session_init", "my_custom_span")
     * @param attributes Key-value pairs to attach to the span.
     * @param parentId Parent span ID (or null for root event)
     * @param component The ComponentCategory (adds "component" attribute)
     * @param category The event category.
     * @param dashboardLog Optional dashboard logging flag passed to the outputs
     */
    @JvmStatic
    @JvmOverloads
    fun traceEvent(name: String, attributes: Map<String, Any?>?, parentId: String?, component: ComponentCategory?, category: EventCategory, dashboardLog: Boolean? = null) {
        val attrsWithComponent = addComponentToAttributes(component, attributes)
        val attrs = attrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()
        dispatchEvent(name, attrs, parentId, category, null, dashboardLog)
    }

    // ---------------------------------------------------------------------
    // Convenience logging APIs
    //
    // Each adds the component attribute (INTERNAL if none is given) and traces
    // an event without a parent in a fixed category:
    // internal -> INTERNAL, error -> ERROR, backendError -> BACKEND_ERROR,
    // warn -> WARN, info -> TELEMETRY, debug -> DEBUG
    // ---------------------------------------------------------------------

    /**
     * Logs a message in the INTERNAL category.
     *
     * @param message The log message
     */
    @JvmStatic
    fun internal(message: String) {
        internal(message, ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the INTERNAL category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     */
    @JvmStatic
    fun internal(message: String, component: ComponentCategory?) {
        internal(message, component ?: ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the INTERNAL category.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun internal(message: String, attributes: Map<String, Any?>?) {
        internal(message, ComponentCategory.INTERNAL, attributes)
    }

    /**
     * Logs a message in the INTERNAL category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun internal(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        val attrs = addComponentToAttributes(component, attributes)
        traceEvent(message, attrs, null as SpanScope?, EventCategory.INTERNAL, null, null)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     */
    @JvmStatic
    fun error(message: String) {
        error(message, ComponentCategory.INTERNAL, null, false)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param telemetry If true, the event is marked as unsuccessful
     */
    @JvmStatic
    fun error(message: String, telemetry: Boolean) {
        error(message, ComponentCategory.INTERNAL, null, telemetry)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     */
    @JvmStatic
    fun error(message: String, component: ComponentCategory?) {
        error(message, component ?: ComponentCategory.INTERNAL, null, false)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     * @param telemetry If true, the event is marked as unsuccessful
     */
    @JvmStatic
    fun error(message: String, component: ComponentCategory?, telemetry: Boolean) {
        error(message, component ?: ComponentCategory.INTERNAL, null, telemetry)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun error(message: String, attributes: Map<String, Any?>?) {
        error(message, ComponentCategory.INTERNAL, attributes, false)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     * @param telemetry If true, the event is marked as unsuccessful
     */
    @JvmStatic
    fun error(message: String, attributes: Map<String, Any?>?, telemetry: Boolean) {
        error(message, ComponentCategory.INTERNAL, attributes, telemetry)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun error(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        error(message, component, attributes, false)
    }

    /**
     * Logs a message in the ERROR category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map
     * @param telemetry If true, the event is marked as unsuccessful
     */
    @JvmStatic
    fun error(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?, telemetry: Boolean) {
        val attrs = addComponentToAttributes(component, attributes)
        // When telemetry is true, success is false; otherwise success is null, so the event
        // carries no status.
        traceEvent(message, attrs, null as SpanScope?, EventCategory.ERROR, if (telemetry) false else null, null)
    }

    /**
     * Logs a message in the BACKEND_ERROR category.
     *
     * @param message The backend error message
     */
    @JvmStatic
    fun backendError(message: String) {
        backendError(message, ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the BACKEND_ERROR category.
     *
     * @param message The backend error message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     */
    @JvmStatic
    fun backendError(message: String, component: ComponentCategory?) {
        backendError(message, component ?: ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the BACKEND_ERROR category.
     *
     * @param message The backend error message
     * @param attributes Optional attributes map (e.g., {"error": "...", "stack": "..."})
     */
    @JvmStatic
    fun backendError(message: String, attributes: Map<String, Any?>?) {
        backendError(message, ComponentCategory.INTERNAL, attributes)
    }

    /**
     * Logs a message in the BACKEND_ERROR category without dashboard logging.
     *
     * @param message The backend error message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map (e.g., {"error": "...", "stack": "..."})
     */
    @JvmStatic
    fun backendError(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        // Passes dashboardLog false explicitly, while the other convenience methods pass null.
        backendError(message, component, attributes, false)
    }

    /**
     * Logs a message in the BACKEND_ERROR category with dashboardLog control.
     *
     * @param message The backend error message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map (e.g., {"error": "...", "stack": "..."})
     * @param dashboardLog Dashboard logging flag passed to the outputs
     */
    @JvmStatic
    fun backendError(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?, dashboardLog: Boolean) {
        val attrs = addComponentToAttributes(component, attributes)
        traceEvent(message, attrs, null as SpanScope?, EventCategory.BACKEND_ERROR, null, dashboardLog)
    }

    /**
     * Logs a message in the WARN category.
     *
     * @param message The log message
     */
    @JvmStatic
    fun warn(message: String) {
        warn(message, ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the WARN category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     */
    @JvmStatic
    fun warn(message: String, component: ComponentCategory?) {
        warn(message, component ?: ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the WARN category.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun warn(message: String, attributes: Map<String, Any?>?) {
        warn(message, ComponentCategory.INTERNAL, attributes)
    }

    /**
     * Logs a message in the WARN category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun warn(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        val attrs = addComponentToAttributes(component, attributes)
        traceEvent(message, attrs, null as SpanScope?, EventCategory.WARN, null, null)
    }

    /**
     * Logs a message in the TELEMETRY category.
     *
     * @param message The log message
     */
    @JvmStatic
    fun info(message: String) {
        info(message, ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the TELEMETRY category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     */
    @JvmStatic
    fun info(message: String, component: ComponentCategory?) {
        info(message, component ?: ComponentCategory.INTERNAL, null)
    }

    /**
     * Logs a message in the TELEMETRY category.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun info(message: String, attributes: Map<String, Any?>?) {
        info(message, ComponentCategory.INTERNAL, attributes)
    }

    /**
     * Logs a message in the TELEMETRY category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun info(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        val attrs = addComponentToAttributes(component, attributes)
        traceEvent(message, attrs, null as SpanScope?, EventCategory.TELEMETRY, null, null)
    }

    /**
     * Logs a message in the DEBUG category.
     *
     * @param message The log message
     */
    @JvmStatic
    fun debug(message: String) {
        debug(message, ComponentCategory.INTERNAL, null, null)
    }

    /**
     * Logs a message in the DEBUG category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     */
    @JvmStatic
    fun debug(message: String, component: ComponentCategory?) {
        debug(message, component ?: ComponentCategory.INTERNAL, null, null)
    }

    /**
     * Logs a message in the DEBUG category.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun debug(message: String, attributes: Map<String, Any?>?) {
        debug(message, ComponentCategory.INTERNAL, attributes, null)
    }

    /**
     * Logs a message in the DEBUG category.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     * @param attributes Optional attributes map
     */
    @JvmStatic
    fun debug(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?) {
        // Unlike the 3-argument internal, error, warn and info overloads, this one substitutes
        // INTERNAL for a null component.
        debug(message, component ?: ComponentCategory.INTERNAL, attributes, null)
    }

    /**
     * Logs a message in the DEBUG category under a parent span.
     *
     * @param message The log message
     * @param parentScope Optional parent span scope
     */
    @JvmStatic
    fun debug(message: String, parentScope: SpanScope?) {
        debug(message, ComponentCategory.INTERNAL, null, parentScope)
    }

    /**
     * Logs a message in the DEBUG category under a parent span.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, uses INTERNAL)
     * @param parentScope Optional parent span scope
     */
    @JvmStatic
    fun debug(message: String, component: ComponentCategory?, parentScope: SpanScope?) {
        debug(message, component ?: ComponentCategory.INTERNAL, null, parentScope)
    }

    /**
     * Logs a message in the DEBUG category under a parent span.
     *
     * @param message The log message
     * @param attributes Optional attributes map
     * @param parentScope Optional parent span scope
     */
    @JvmStatic
    fun debug(message: String, attributes: Map<String, Any?>?, parentScope: SpanScope?) {
        debug(message, ComponentCategory.INTERNAL, attributes, parentScope)
    }

    /**
     * Logs a message in the DEBUG category under a parent span.
     *
     * @param message The log message
     * @param component Optional ComponentCategory (if null, no component attribute is added)
     * @param attributes Optional attributes map
     * @param parentScope Optional parent span scope
     */
    @JvmStatic
    fun debug(message: String, component: ComponentCategory?, attributes: Map<String, Any?>?, parentScope: SpanScope?) {
        val attrs = addComponentToAttributes(component, attributes)
        traceEvent(message, attrs, parentScope, EventCategory.DEBUG, null, null)
    }

    /**
     * Helper method to add component attribute to attributes map.
     * @param component The ComponentCategory (adds "component" attribute if not null)
     * @param attributes The attributes map
     * @return The attributes map with component added (if not null)
     */
    internal fun addComponentToAttributes(component: ComponentCategory?, attributes: Map<String, Any?>?): Map<String, Any?>? {
        // Returns the caller's map instance itself when there is no component. Otherwise it
        // returns a copy, so the input is never modified.
        if (component == null) {
            return attributes
        }
        val mutableAttrs = attributes?.toMutableMap() ?: mutableMapOf()
        mutableAttrs[SdkTracer.COMPONENT_KEY] = component.name
        return mutableAttrs
    }

    // ---------------------------------------------------------------------

    /**
     * Record an exception as an ERROR event.
     * Adds the exception class, message and the start of the stack trace as attributes.
     *
     * @param e The exception to record
     */
    @JvmStatic
    fun recordException(e: Throwable?) {
        if (e != null) {
            try {
                // The stack trace is cut to its first 500 characters, for example a 2000-character
                // trace keeps 500.
                val attrs = mapOf(
                    "exception" to e::class.java.simpleName,
                    "message" to (e.message ?: "Unknown error"),
                    "stackTrace" to e.stackTraceToString().take(500) // Limit stack trace
                )
                // This goes through error() with the INTERNAL component, the ERROR category and a
                // null success. A null e records nothing.
                error("Exception: ${e.message}", attrs, false)
            } catch (err: Exception) {
                // Tracing should never crash the application
                android.util.Log.e("VideoSDK", "[INTERNAL] SdkTracer recordException failed: ${err.message}")
            }
        }
    }

    // ==================== Event Dispatch (with Redaction) ====================

    /**
     * Dispatch event to all registered outputs that have subscribed to this category.
     * Outputs without access to sensitive data receive redacted attributes.
     */
    private fun dispatchEvent(name: String, attributes: Map<String, String>, parentId: String?, category: EventCategory, success: Boolean?, dashboardLog: Boolean?) {
        // Redaction runs at most once per dispatch and only if some subscribed output lacks
        // sensitive access. All such outputs then share the same redacted map.
        val redactedAttrs by lazy { redactIfNeeded(attributes, canAccessSensitiveData = false) }

        outputs.forEach { output ->
            try {
                // An output receives the event only if it subscribes to this exact category.
                if (output.subscribedCategories.contains(category)) {
                    // Apply redaction based on output's permission
                    val finalAttrs = if (output.canAccessSensitiveData) attributes else redactedAttrs
                    output.onEvent(name, finalAttrs, parentId, category, success, dashboardLog)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in onEvent: ${t.message}")
            }
        }
    }

    /**
     * Dispatch span start to all registered outputs that have subscribed to this category.
     * Outputs without access to sensitive data receive redacted attributes.
     */
    private fun dispatchSpanStarted(id: String, name: String, parentId: String?, attributes: Map<String, String>, category: EventCategory, dashboardLog: Boolean?) {
        val redactedAttrs by lazy { redactIfNeeded(attributes, canAccessSensitiveData = false) }

        outputs.forEach { output ->
            try {
                if (output.subscribedCategories.contains(category)) {
                    // Apply redaction based on output's permission
                    val finalAttrs = if (output.canAccessSensitiveData) attributes else redactedAttrs
                    output.onSpanStarted(id, name, parentId, finalAttrs, category, dashboardLog)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in onSpanStarted: ${t.message}")
            }
        }
    }

    // ---------------------------------------------------------------------
    // Output Routing - 'to' context (bitwise filtering)
    // ---------------------------------------------------------------------

    /**
     * Set output targets for subsequent logging calls on the returned RoutedTracer.
     *
     * @param targets The output targets to route to
     * @return A RoutedTracer instance for chaining method calls
     */
    @JvmStatic
    fun to(vararg targets: OutputTarget): RoutedTracer {
        // The returned tracer carries the combined mask, and routing by that mask bypasses
        // category subscriptions.
        return RoutedTracer(OutputTarget.mask(*targets))
    }

    // Implementation method for RoutedTracer - do NOT call directly
    // Category subscriptions are bypassed for routed events
    internal fun routedEvent(name: String, component: ComponentCategory?, attributes: Map<String, Any?>?, targetMask: Int, category: EventCategory, dashboardLog: Boolean? = null) {
        // The same component and stringify rules apply as in traceEvent.
        val attrsWithComponent = addComponentToAttributes(component, attributes)
        val attrs = attrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()

        // Redacted attrs for outputs that can't access sensitive data
        val redactedAttrs by lazy { redactIfNeeded(attrs, canAccessSensitiveData = false) }

        outputs.forEach { output ->
            try {
                // Bitwise routing: check if output's bit is set in target mask
                val shouldInclude = output.outputBit != 0 && (output.outputBit and targetMask) != 0

                // An output whose bit is not in the mask gets nothing, even if it subscribes to
                // the category.
                if (shouldInclude) {
                    // Use full attrs only if output can access sensitive data, otherwise use redacted
                    val finalAttrs = if (output.canAccessSensitiveData) attrs else redactedAttrs
                    // Routed events never carry a parent or a success value.
                    output.onEvent(name, finalAttrs, null, category, dashboardLog = dashboardLog)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in routedEvent: ${t.message}")
            }
        }
    }

    // Implementation method for RoutedTracer.startSpan - do NOT call directly
    internal fun routedStartSpan(spanName: String, attributes: Map<String, Any?>?, parentObj: Any?, component: ComponentCategory?, category: EventCategory, targetMask: Int): SpanScope {
        val startTime = System.currentTimeMillis()

        // Add component to attributes if provided
        val attrsWithComponent = if (component != null) {
            (attributes?.toMutableMap() ?: mutableMapOf()).apply {
                this[COMPONENT_KEY] = component.name
            }
        } else {
            attributes
        }

        val attrs = attrsWithComponent?.mapValues { it.value?.toString() ?: "null" } ?: emptyMap()

        return try {
            val spanId = UUID.randomUUID().toString()
            val parentId = when (parentObj) {
                is SpanScope -> parentObj.id
                is String -> parentObj
                else -> null
            }

            // Dispatch to outputs based on bitmask only
            dispatchRoutedSpanStarted(spanId, spanName, parentId, attrs, category, targetMask)

            // targetMask is stored so that endSpan routes the end by the same bits as the start.
            SpanScope(spanId, spanName, startTime, attrs, parentId, category, targetMask = targetMask)
        } catch (e: Exception) {
            Log.e(TAG, "[INTERNAL] SdkTracer routedStartSpan failed: ${e.message}")
            val fallbackId = UUID.randomUUID().toString()
            SpanScope(fallbackId, spanName, startTime, attrs, null, category, targetMask = targetMask)
        }
    }

    /**
     * Dispatch span started to outputs based on bitwise target mask.
     * Category subscriptions are bypassed for routed spans.
     */
    private fun dispatchRoutedSpanStarted(id: String, name: String, parentId: String?, attributes: Map<String, String>, category: EventCategory, targetMask: Int) {
        val redactedAttrs by lazy { redactIfNeeded(attributes, canAccessSensitiveData = false) }

        outputs.forEach { output ->
            try {
                // An outputBit of 0 never matches any mask.
                val shouldInclude = output.outputBit != 0 && (output.outputBit and targetMask) != 0
                if (shouldInclude) {
                    val finalAttrs = if (output.canAccessSensitiveData) attributes else redactedAttrs
                    // No dashboardLog is passed, and routed spans store none, so their ends carry
                    // a null flag unless endSpan overrides it.
                    output.onSpanStarted(id, name, parentId, finalAttrs, category)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "Output ${output::class.java.simpleName} failed in routedSpanStarted: ${t.message}")
            }
        }
    }

    // ---------------------------------------------------------------------
    // Attribute Redaction
    // ---------------------------------------------------------------------

    /**
     * Apply attribute redaction unless the caller may access sensitive data.
     *
     * - Keys in the removal list are dropped, also from top-level JSON string values
     * - Values of keys in the sensitive list are masked by the configured mode
     * - Other values have the values of sensitive JSON keys masked
     *
     * @param attributes The attributes map
     * @param canAccessSensitiveData If true, the attributes are returned unchanged
     */
    private fun redactIfNeeded(attributes: Map<String, String>, canAccessSensitiveData: Boolean): Map<String, String> {
        // 1. Full access = NO redaction
        if (canAccessSensitiveData) {
            // Returns the caller's own map, not a copy.
            return attributes
        }

        // 2. Controlled access = REDACT

        // Step 1: ALWAYS remove specific keys (like consumerID, producerID, transportID)
        val cleanedAttributes = removeAttributes(attributes)

        // Step 2: Based on MODE, decide how to mask the VALUES
        return cleanedAttributes.mapValues { (key, value) ->
            // Check if key is a sensitive key
            if (key.lowercase() in sensitiveKeys) {
                // Removal has already run, so removed keys are never masked. A value under a
                // sensitive key is masked as a whole, even if it is a JSON string.
                redactValue(value)
            } else {
                // Value-level redaction ONLY
                redactSensitivePatterns(value)
            }
        }
    }

    /**
     * Remove specific keys that should be completely hidden (not just masked).
     * This includes consumerID, producerID, transportID and method.
     */
    private fun removeAttributes(attributes: Map<String, String>): Map<String, String> {
        // Key matching is case-insensitive, so "ConsumerId" and "CONSUMERID" are both dropped.
        return attributes
            .filterKeys { key ->
                // Remove if key matches any removal key
                removalKeys.none { removalKey -> key.lowercase() == removalKey }
            }
            .mapValues { (_, value) ->
                // Remove specific keys from nested JSON objects
                removeNestedKeysIfJSONString(value)
            }
    }

    /**
     * If value is a JSON object string containing removal keys at its top level,
     * completely remove those keys from the JSON object.
     */
    private fun removeNestedKeysIfJSONString(value: String): String {
        try {
            // Quick check if it looks like JSON
            if (!value.trimStart().startsWith("{")) {
                // Only object-shaped strings are parsed. Arrays and plain text pass through
                // without a parse attempt.
                return value
            }

            // Parse JSON to find nested removal keys
            val json = JSONObject(value)
            var shouldUpdate = false

            // Check all keys in JSON and remove matching removal keys
            val allKeys = json.keys().asSequence().toList()
            // Keys are collected into a list first because removing from the JSONObject while
            // iterating its keys() would disturb the iteration. Only top-level keys are checked.
            allKeys.forEach { jsonKey ->
                if (removalKeys.any { removalKey -> jsonKey.lowercase() == removalKey }) {
                    json.remove(jsonKey)
                    shouldUpdate = true
                }
            }

            // Return updated JSON without those keys
            return if (shouldUpdate) json.toString() else value
        } catch (e: Exception) {
            // Not valid JSON or has issues, return as-is
            return value
        }
    }

    /**
     * Redact sensitive data from string values.
     * Masks the string values of sensitive keys found as "key":"value" pairs (case-insensitive).
     */
    private fun redactSensitivePatterns(value: String): String {
        var result = value

        for (key in sensitiveKeys) {
            // The key is matched only as a whole quoted JSON key, so "id" does not match
            // "sessionid". Only string values that are non-empty and hold no quote are caught;
            // numbers, booleans, nested objects and arrays are left as they are. With the
            // defaults, {"Token" : "abcdefghijk"} becomes "token":"abc***ijk".
            val pattern = Regex("\"" + key + "\"\\s*:\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            result = pattern.replace(result) { match ->
                val sensitiveValue = match.groupValues[1]
                // The whole pair is rewritten with the lowercase key from sensitiveKeys and no
                // spaces around the colon, so the original key casing and spacing are not kept.
                val redacted = redactValue(sensitiveValue)
                "\"$key\":\"$redacted\""
            }
        }

        return result
    }

    /**
     * Apply redaction to a VALUE based on configured mode.
     *
     * Modes:
     * - FULL: [REDACTED]
     * - PARTIAL: abc***xyz
     * - AUTO: Short values → [REDACTED], long values → partial
     */
    private fun redactValue(value: String): String {
        // The config is read on every call, so a mode change affects all later dispatches,
        // including redaction of attributes stored on spans that are already open.
        return when (redactionConfig.mode) {
            RedactionMode.FULL -> "[REDACTED]"
            RedactionMode.PARTIAL -> formatPartialRedaction(value)
            RedactionMode.AUTO -> {
                // The threshold is inclusive. With the default 8, an 8-character value gives
                // "[REDACTED]" and "abcdefghi" (9) gives "abc***ghi".
                if (value.length <= redactionConfig.autoThreshold) {
                    "[REDACTED]"
                } else {
                    formatPartialRedaction(value)
                }
            }
        }
    }

    /**
     * Format a value as partial redaction.
     * Shows first N chars + mask + last N chars.
     * For short values (<= visibleChars * 2), falls back to full redaction.
     */
    private fun formatPartialRedaction(value: String): String {
        val visibleChars = redactionConfig.visibleChars

        // For very short values, show fully redacted
        if (value.length <= visibleChars * 2) {
            return "[REDACTED]"
        }

        // With visibleChars 3 and mask "***", "abcdefghij" becomes "abc***hij".
        return "${value.take(visibleChars)}${redactionConfig.mask}${value.takeLast(visibleChars)}"
    }
}
