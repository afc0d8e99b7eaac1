/*
 * Maps each verbosity level to the event categories it lets through. Each level adds one category
 * to the level before it, from NONE, which shows nothing, up to ALL, the only level that includes
 * REALTIME.
 */
package live.videosdk.rtc.android.lib.tracing

/**
 * Output verbosity, mapped to concrete [EventCategory] sets.
 */
enum class LogLevel(val visibleCategories: Set<EventCategory>) {
    NONE(emptySet()),
    ERROR(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR)),
    WARN(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR, EventCategory.WARN)),
    INFO(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR, EventCategory.WARN, EventCategory.TELEMETRY)),
    DEBUG(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR, EventCategory.WARN, EventCategory.TELEMETRY, EventCategory.DEBUG)),
    ALL(setOf(EventCategory.BACKEND_ERROR, EventCategory.ERROR, EventCategory.WARN, EventCategory.TELEMETRY, EventCategory.DEBUG, EventCategory.REALTIME));

    companion object {
        val DEFAULT = INFO

        /**
         * This is a plain membership test, e.g. TELEMETRY gives false at WARN and true at INFO.
         */
        @JvmStatic
        fun shouldShow(category: EventCategory, configuredLevel: LogLevel): Boolean =
            category in configuredLevel.visibleCategories
    }
}
