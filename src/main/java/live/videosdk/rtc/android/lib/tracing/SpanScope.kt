/*
 * Immutable record of a started span; when omitted, targetMask defaults to 0 and dashboardLog to
 * null.
 */
package live.videosdk.rtc.android.lib.tracing

data class SpanScope(
    val id: String,
    val name: String,
    val startTime: Long,
    val attributes: Map<String, String>,
    val parentId: String?,
    val category: EventCategory = EventCategory.DEBUG,
    val targetMask: Int = 0,
    val dashboardLog: Boolean? = null
)
