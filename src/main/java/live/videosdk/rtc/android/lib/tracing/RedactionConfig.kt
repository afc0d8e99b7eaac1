/*
 * Redaction settings, each with a default: mode, visible characters, mask, threshold.
 */
package live.videosdk.rtc.android.lib.tracing

data class RedactionConfig(
    val mode: RedactionMode = RedactionMode.AUTO,
    val visibleChars: Int = 3,
    val mask: String = "***",
    val autoThreshold: Int = 8
)
