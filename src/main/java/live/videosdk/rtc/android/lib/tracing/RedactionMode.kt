/*
 * Three redaction modes for RedactionConfig.mode, which defaults to AUTO.
 */
package live.videosdk.rtc.android.lib.tracing

enum class RedactionMode {
    FULL, PARTIAL, AUTO
}
