package live.videosdk.rtc.android.lib.tracing

/** 
 * Component categories for structural organization.
 */
enum class ComponentCategory {
    /**
     * Groups components by area, apart from EventCategory, which controls visibility.
     */
    MEDIA,
    TRANSPORT,
    NETWORK,
    MEETING,
    PARTICIPANT,
    INTERNAL,
    INFO,
    AGENT
}
