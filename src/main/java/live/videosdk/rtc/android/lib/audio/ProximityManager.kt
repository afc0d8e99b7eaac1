/*
 * Registers a listener on the default proximity sensor and turns each raw distance reading into a
 * near or far flag, with events delivered on the main thread. The observer is called only when
 * that flag flips. start and stop do nothing when repeated, guarded by isStarted. stop resets the
 * flag to far without calling the observer, so the first near reading after a restart always
 * produces a callback.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Observes [Sensor.TYPE_PROXIMITY] and notifies an [Observer] when the proximity state
 * transitions between "near" and "far".
 *
 * "Near" means `distance < maxRange AND distance < 5`, where `maxRange` is the
 * sensor's own `maximumRange`.
 */
internal class ProximityManager(
    context: Context,
    private val observer: Observer
) : SensorEventListener {

    interface Observer {
        fun onProximityChanged(isNear: Boolean)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val proximitySensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)

    private var isStarted = false
    private var _isNear = false
    val isNear: Boolean get() = _isNear

    fun start() {
        if (isStarted) return
        // The sensor is looked up once, at construction, so when it is missing every start call
        // logs this warning again, registers nothing and leaves isNear false.
        if (proximitySensor == null) {
            Log.w(TAG, "Proximity sensor not available")
            return
        }
        Log.d(TAG, "Starting ProximityManager")
        sensorManager.registerListener(
            this,
            proximitySensor,
            SensorManager.SENSOR_DELAY_NORMAL,
            Handler(Looper.getMainLooper())
        )
        isStarted = true
    }

    fun stop() {
        if (!isStarted) return
        Log.d(TAG, "Stopping ProximityManager")
        sensorManager.unregisterListener(this)
        // The observer is not told about this reset, so one that last saw near=true gets no far
        // callback from stop.
        _isNear = false
        isStarted = false
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_PROXIMITY) return
        val distance = event.values[0]
        // The fallback applies only if the sensor is null, which cannot happen once start has
        // registered it. Examples: with maxRange 8 and reading 0 the result is near; with maxRange
        // 5 and reading 5 it is far.
        val maxRange = proximitySensor?.maximumRange ?: Float.MAX_VALUE
        val nowNear = distance < maxRange && distance < NEAR_THRESHOLD
        // Repeated readings on the same side of the threshold are dropped here, so only
        // transitions reach the observer.
        if (nowNear == _isNear) return
        _isNear = nowNear
        Log.d(TAG, "Proximity changed: near=$_isNear")
        observer.onProximityChanged(_isNear)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // No-op
    }

    companion object {
        private const val TAG = "VSDK_Audio:Proximity"
        private const val NEAR_THRESHOLD = 5f // centimeters
    }
}
