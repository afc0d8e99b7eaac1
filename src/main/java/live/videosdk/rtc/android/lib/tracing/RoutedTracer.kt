/*
 * Forwards every log call and span start to SdkTracer, adding the targetMask fixed at construction
 * and an EventCategory picked by the method called, where info maps to TELEMETRY. The internal
 * constructor keeps instances created inside the module, and @JvmOverloads lets Java callers omit
 * trailing defaulted arguments.
 */
package live.videosdk.rtc.android.lib.tracing

class RoutedTracer internal constructor(private val targetMask: Int) {
    @JvmOverloads
    fun error(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.ERROR)
    }

    @JvmOverloads
    fun backendError(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null, dashboardLog: Boolean = false) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.BACKEND_ERROR, dashboardLog)
    }

    @JvmOverloads
    fun warn(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null, dashboardLog: Boolean? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.WARN, dashboardLog)
    }

    @JvmOverloads
    fun info(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null, dashboardLog: Boolean? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.TELEMETRY, dashboardLog)
    }

    @JvmOverloads
    fun debug(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.DEBUG)
    }

    @JvmOverloads
    fun internal(message: String, component: ComponentCategory? = null, attributes: Map<String, Any>? = null) {
        SdkTracer.routedEvent(message, component, attributes, targetMask, EventCategory.INTERNAL)
    }

    /**
     * Unlike the level methods, startSpan lets the caller choose the category, defaulting to
     * DEBUG, and hands parentObj to SdkTracer as given.
     */
    @JvmOverloads
    fun startSpan(
        spanName: String,
        attributes: Map<String, Any>? = null,
        parentObj: Any? = null,
        component: ComponentCategory? = null,
        category: EventCategory = EventCategory.DEBUG
    ): SpanScope {
        return SdkTracer.routedStartSpan(spanName, attributes, parentObj, component, category, targetMask)
    }
}
