/*
 * Keeps one attribute map per thread: setAttribute stores nothing until init has run on that
 * thread, and clear removes the map.
 */
package live.videosdk.rtc.android.lib.tracing

object SpanContext {
    private val store = ThreadLocal<MutableMap<String, Any>>()

    fun init() {
        store.set(mutableMapOf())
    }

    fun setAttribute(key: String, value: Any) {
        val attrs = store.get() ?: return
        attrs[key] = value
    }

    fun getAttributes(): Map<String, Any>? {
        return store.get()
    }

    fun clear() {
        store.remove()
    }
}
