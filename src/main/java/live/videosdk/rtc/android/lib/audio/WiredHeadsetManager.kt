/*
 * Keeps a connected flag for wired or USB headsets and reports changes to the observer. start
 * seeds the flag by scanning the current output devices, without notifying, and then registers a
 * receiver for headset-plug broadcasts. Each broadcast overwrites the flag and calls the observer,
 * even when the value is unchanged. stop unregisters the receiver but leaves the flag at its last
 * value.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log

/**
 * Tracks whether a wired headset is plugged in. Listens to the
 * [Intent.ACTION_HEADSET_PLUG] broadcast for change events and queries the output
 * [AudioDeviceInfo]s (wired and USB types) on start.
 */
internal class WiredHeadsetManager(
    context: Context,
    private val observer: Observer
) {

    interface Observer {
        fun onWiredHeadsetChanged(isConnected: Boolean)
    }

    /**
     * Registering and unregistering both go through this same application context, whatever
     * context the caller passed.
     */
    private val context = context.applicationContext
    private var isStarted = false
    private var _isConnected = false
    val isConnected: Boolean get() = _isConnected

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_HEADSET_PLUG != intent.action) return
            // A state of 1 means plugged; any other value, or a missing extra (which defaults to
            // 0), counts as unplugged. This is a sticky broadcast, so the observer can be called
            // right after start with the current state.
            val state = intent.getIntExtra("state", 0)
            _isConnected = state == 1
            Log.d(TAG, "Wired headset plug state changed: $_isConnected")
            observer.onWiredHeadsetChanged(_isConnected)
        }
    }

    fun start() {
        if (isStarted) return
        Log.d(TAG, "Starting WiredHeadsetManager")
        // The device scan also counts USB headsets and USB devices, so the flag can start true for
        // them while later broadcasts set it from the plug state alone.
        _isConnected = checkInitiallyConnected()
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        isStarted = true
    }

    fun stop() {
        if (!isStarted) return
        Log.d(TAG, "Stopping WiredHeadsetManager")
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it keeps stop from propagating that error.
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Receiver was not registered")
        }
        isStarted = false
    }

    private fun checkInitiallyConnected(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A single matching output is enough to return true, for example a USB device listed next
        // to the built-in speaker.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { device ->
            device.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE
            )
        }
    }

    companion object {
        private const val TAG = "VSDK_Audio:Wired"
    }
}
