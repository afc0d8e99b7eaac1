/*
 * Gives each output target its own bit, so targets combine into one integer mask.
 */
package live.videosdk.rtc.android.lib.tracing

enum class OutputTarget(val bit: Int) {
    TO_LOGCAT(1 shl 0),          // 1
    TO_SIGNOZ(1 shl 1),          // 2
    TO_INSPECTOR(1 shl 2),       // 4
    TO_CLIENT_LOGCAT(1 shl 3),   // 8
    TO_BACKEND(1 shl 4),         // 16
    TO_TELEMETRY(1 shl 5);       // 32

    companion object {
        /**
         * ORs the bits together: TO_LOGCAT and TO_BACKEND give 17, and no targets give 0.
         */
        @JvmStatic
        fun mask(vararg targets: OutputTarget): Int =
            targets.fold(0) { acc, t -> acc or t.bit }
    }
}
