package live.videosdk.rtc.android.lib.tracing

import android.os.Build
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Backend Logging Output
 *
 * Sends logs to a custom backend server via HTTP POST.
 * Each log is sent asynchronously on a single background thread.
 *
 * Configuration via constructor:
 * - endpoint: The backend endpoint URL
 * - jwtKey: JWT authentication token
 * - roomId, peerId, sessionId: Session identifiers
 */
class BackendLogOutput(
    private val endpoint: String,
    private val jwtKey: String,
    private val roomId: String,
    private val peerId: String,
    private val sessionId: String,
    private val debugMode: Boolean = false,  // When true, all backend logs will have debugMode=true
    override val subscribedCategories: Set<EventCategory> = DEFAULT_CATEGORIES,
    override val canAccessSensitiveData: Boolean = false,
    override val respectsLogLevel: Boolean = false  // Backend logs are not filtered by log level by default
) : TraceOutput {

    companion object {
        private const val TAG = "BackendLogOutput"
        // Default: only backend errors and warnings
        val DEFAULT_CATEGORIES = setOf(
            EventCategory.BACKEND_ERROR,
            EventCategory.WARN
        )
    }

    override val outputBit: Int = OutputTarget.TO_BACKEND.bit

    private val client = OkHttpClient()
    /**
     * A single worker thread means posts go out one at a time, in the order they were queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * This level is only checked when respectsLogLevel is true.
     */
    private var configuredLevel: LogLevel = LogLevel.INFO

    override fun setLogLevel(level: LogLevel) {
        configuredLevel = level
    }

    override fun onSpanStarted(
        id: String,
        name: String,
        parentId: String?,
        attributes: Map<String, String>,
        category: EventCategory,
        dashboardLog: Boolean?
    ) {
        // No-op - we send logs at span end with success/failure info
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
        // An empty endpoint turns this output off before any JSON is built.
        if (endpoint.isEmpty()) return

        // Log level filtering - if enabled, check against configured level
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val logLevel = when {
            category == EventCategory.BACKEND_ERROR || category == EventCategory.ERROR -> "ERROR"
            category == EventCategory.WARN -> "WARN"
            else -> "INFO"
        }

        // Copying keeps the caller's map unchanged. The three span keys added below replace any
        // caller entries with the same names.
        val spanAttrs = attributes.toMutableMap()
        spanAttrs["durationMs"] = durationMs.toString()
        spanAttrs["success"] = success.toString()
        spanAttrs["spanName"] = name

        // Pass raw values - buildLogJson will include them in the flat attributes object
        val logText = if (success || message == "SUCCESS" || message.isEmpty()) name else message
        // The message becomes an attribute only when it has real content, so "SUCCESS" and "" are
        // never sent as attributes.
        if (message != "SUCCESS" && message.isNotEmpty()) {
            spanAttrs["message"] = message
        }

        val bodyJson = buildLogJson(
            message = logText,
            logLevel = logLevel,
            customAttributes = spanAttrs,
            category = category,
            dashboardLog = dashboardLog
        )
        postLog(bodyJson)
    }

    override fun onEvent(
        name: String,
        attributes: Map<String, String>,
        parentId: String?,
        category: EventCategory,
        success: Boolean?,
        dashboardLog: Boolean?
    ) {
        if (endpoint.isEmpty()) return

        // Log level filtering - if enabled, check against configured level
        if (respectsLogLevel && !LogLevel.shouldShow(category, configuredLevel)) {
            return
        }

        val logLevel = when {
            category == EventCategory.BACKEND_ERROR || category == EventCategory.ERROR -> "ERROR"
            category == EventCategory.WARN -> "WARN"
            else -> "INFO"
        }

        val bodyJson = buildLogJson(
            message = name,
            logLevel = logLevel,
            customAttributes = attributes,
            category = category,
            dashboardLog = dashboardLog
        )
        postLog(bodyJson)
    }

    /**
     * Send a test log to backend
     *
     * @param message The log message
     * @param logLevel The log level (INFO, WARN, ERROR, DEBUG, etc.)
     * @param attributes Custom attributes to include
     */
    fun sendTestLog(
        message: String,
        logLevel: String = "INFO",
        attributes: Map<String, String>? = null
    ) {
        if (endpoint.isEmpty()) {
            Log.w(TAG, "Endpoint is empty, skipping log")
            return
        }

        // The ERROR category makes dashboardLog default to true for test logs, because no explicit
        // value is passed.
        val bodyJson = buildLogJson(
            message = message,
            logLevel = logLevel,
            customAttributes = attributes,
            category = EventCategory.ERROR
        )
        postLog(bodyJson)
    }

    /**
     * Build the full log JSON object with device/session attributes
     */
    private fun buildLogJson(
        message: String,
        logLevel: String,
        customAttributes: Map<String, String>?,
        category: EventCategory,
        dashboardLog: Boolean? = null
    ): JSONObject {
        val attributes = JSONObject().apply {
            put("SDK", "android-sdk")
            put("roomId", roomId)
            put("peerId", peerId)
            put("sessionId", sessionId)
            put("modelName", Build.MODEL)
            put("brand", Build.BRAND)
            put("osVersion", Build.VERSION.RELEASE)
            put("category", category.name)
            // Custom attributes are added after the fixed ones, so a caller key such as "roomId"
            // replaces the session value.
            customAttributes?.forEach { (k, v) -> put(k, v) }
        }

        // Determine effective dashboardLog: explicit value > default based on category
        val effectiveDashboardLog = dashboardLog
            ?: (category == EventCategory.BACKEND_ERROR || category == EventCategory.ERROR)

        return JSONObject().apply {
            put("logText", message)
            put("logType", logLevel)
            put("attributes", attributes)
            put("debugMode", debugMode)
            put("dashboardLog", effectiveDashboardLog)  // Per-log dashboard selection
        }
    }

    /**
     * POST log JSON to backend endpoint
     */
    private fun postLog(bodyJson: JSONObject) {
        // The network call runs off the caller's thread. Failures are only logged and never reach
        // the caller. Once shutdown() has run, the executor rejects new tasks.
        executor.execute {
            try {
                val requestBody = bodyJson.toString()
                    .toRequestBody("application/json".toMediaType())

                // The JWT goes into the Authorization header exactly as given, with no scheme
                // prefix added.
                val request = Request.Builder()
                    .url(endpoint)
                    .post(requestBody)
                    .addHeader("Authorization", jwtKey)
                    .build()

                // use() closes the response so its connection can return to the pool.
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d(TAG, "Log sent successfully: ${bodyJson.optString("logText")}")
                    } else {
                        Log.w(TAG, "Log send failed: ${response.code} ${response.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending log: ${e.message}")
            }
        }
    }

    /**
     * Shutdown the executor (call when SDK is destroyed)
     */
    fun shutdown() {
        // Logs already queued still run, but this call does not wait for them to finish.
        executor.shutdown()
        client.dispatcher.executorService.shutdown()
        // Evict pooled connections off the calling thread
        Thread { client.connectionPool.evictAll() }.start()
    }
}
