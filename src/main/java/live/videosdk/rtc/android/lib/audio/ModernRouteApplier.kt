/*
 * Routes call audio by pinning a chosen output with setCommunicationDevice, or by clearing the
 * pin, in response to apply, release and forceMode. Bluetooth takes the most work. applyBluetooth
 * makes a first attempt and starts btRetryRunnable, which polls on the main-looper handler.
 * Meanwhile commDeviceListener reports which device the OS actually made active. The two cooperate
 * only through the shared isBtAccepted, isBtConfirmed, isBtFailureReported, scoAttemptCount and
 * timestamp fields. Failures reach the caller through routeFailedListener and OS mode changes
 * through modeChangedListener. Both OS listeners are registered in init and removed in destroy.
 */
package live.videosdk.rtc.android.lib.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executor

/**
 * [AudioRouteApplier] that pins audio output with
 * [AudioManager.setCommunicationDevice] / [AudioManager.clearCommunicationDevice]
 * and watches [AudioManager.OnCommunicationDeviceChangedListener] to learn whether
 * the OS actually applied the requested route.
 *
 * BT/wired selection during MODE_NORMAL:
 *   In MODE_NORMAL no communication device is pinned for BT or wired devices; the
 *   existing pin is cleared and media routing is left to the OS. [forceMode] re-applies
 *   the selected device after a mode change.
 */
class ModernRouteApplier(context: Context) : AudioRouteApplier {

    /**
     * The polling constants bound the Bluetooth effort. Discovery gives up after
     * BT_DISCOVERY_TIMEOUT_MS / BT_DISCOVERY_POLL_MS = 10 polls. Confirmation waits at most
     * SCO_CONFIRMATION_TIMEOUT_MS for each of MAX_SCO_ATTEMPTS accepted requests.
     */
    companion object {
        private const val TAG = "VSDK_Audio:ModernApplier"

        /**
         * BT device types checked in priority order (highest first) when scanning
         * [AudioManager.getAvailableCommunicationDevices].
         */
        private val BT_DEVICE_TYPES = intArrayOf(
            AudioDeviceInfo.TYPE_BLE_HEADSET,    // 26 — highest priority
            AudioDeviceInfo.TYPE_BLE_SPEAKER,    // 27
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO   // 7 — Classic Bluetooth (fallback)
        )

        /** Wired device types. */
        private val WIRED_DEVICE_TYPES = intArrayOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,      // 3
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,   // 4
            AudioDeviceInfo.TYPE_USB_HEADSET,        // 22
            AudioDeviceInfo.TYPE_USB_DEVICE          // 11
        )

        // ── BT discovery polling ──────────────────────────────────────────────────
        private const val BT_DISCOVERY_POLL_MS  =  500L  // poll every 500 ms while BT not yet in availableCommunicationDevices
        private const val BT_DISCOVERY_TIMEOUT_MS = 5_000L  // give up discovery phase after 5 s

        // ── OS-level BT confirmation ──────────────────────────────────────────────
        // After setCommunicationDevice accepts the BT request, we wait up to this
        // long for OnCommunicationDeviceChanged to confirm the OS actually applied it.
        private const val SCO_CONFIRMATION_TIMEOUT_MS = 5_000L

        /** Max distinct setCommunicationDevice attempts before giving up permanently. */
        private const val MAX_SCO_ATTEMPTS = 2
    }

    /**
     * Every routing call below goes through this manager. Because it comes from getSystemService,
     * the constructor's context only has to live long enough to obtain it and the main executor.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Bound to the main looper, so btRetryRunnable and the deferred apply in commDeviceListener
     * run on the same thread as the listener callbacks delivered through mainExecutor.
     */
    private val handler      = Handler(Looper.getMainLooper())

    // Executor on which the AudioManager listener callbacks are delivered.
    private val mainExecutor: Executor = context.mainExecutor

    /**
     * This is the device the caller last asked for, not what the OS is using. Both listeners and
     * btRetryRunnable compare against it to decide whether Bluetooth work is still wanted.
     */
    private var currentDevice = AudioDevice.NONE
    private var modeChangedListener: (() -> Unit)? = null
    /**
     * It is invoked directly from the apply paths and from the Bluetooth retry logic. It may
     * therefore run synchronously inside apply or later from a handler or listener callback.
     */
    private var routeFailedListener: ((AudioDevice) -> Unit)? = null   // fired when routing cannot be achieved

    // ── BT confirmation state ─────────────────────────────────────────────────────
    // isBtAccepted  = setCommunicationDevice returned true (OS accepted the request)
    // isBtConfirmed = OnCommunicationDeviceChanged fired with a BT device as the OS-active
    //                 communication device (OS confirmed routing is active).
    private var isBtAccepted      = false
    /**
     * It is only ever set by commDeviceListener. Once it is true, btRetryRunnable stops on its
     * next run.
     */
    private var isBtConfirmed     = false
    private var isBtFailureReported = false  // ensures routeFailedListener is called at most once per BT attempt
    /**
     * It is set each time the discovery phase starts or restarts. btRetryRunnable measures the 5 s
     * discovery timeout from it.
     */
    private var discoveryStartedAtMs = 0L
    /**
     * It is set only when setCommunicationDevice returns true. It is the start point of the
     * per-attempt confirmation timeout.
     */
    private var scoAcceptedAtMs   = 0L   // wall-clock time when OS accepted the SCO request
    private var scoAttemptCount   = 0    // number of accepted setCommunicationDevice calls since the last reset

    // ── OS communication device listener ─────────────────────────────────────────
    // The OS calls this whenever the active communication device changes:
    //   a) Null  = route reverted to default
    //   b) BT    = BT device took over — used to confirm our requested BT route is live
    //   c) BT while we selected a different device — the chosen device is re-applied.
    //
    // isBluetoothType() covers the SCO and BLE types (not A2DP).
    private val commDeviceListener = AudioManager.OnCommunicationDeviceChangedListener { device ->
        val typeDesc = device?.let { d -> describeType(d.type) } ?: "null (reverted to default)"
        // A null device here means the OS has no communication device pinned.
        Log.d(TAG, "OS communication device changed to: $typeDesc")

        // The first branch handles a Bluetooth target. The second only reacts when the target is
        // another real device and the OS moved to an SCO or BLE device. Every other change,
        // including any change while currentDevice is NONE, is only logged.
        when {
            // ── We want BT ──────────────────────────────────────────────────────
            currentDevice == AudioDevice.BLUETOOTH -> {
                // The branches are checked in order, so a Bluetooth device always counts as
                // confirmation even if isBtConfirmed was already set. Any Bluetooth type is
                // accepted, not only the one that was requested.
                when {
                    // OS confirmed: BT is now the active communication device
                    device != null && isBluetoothType(device.type) -> {
                        Log.d(TAG, "+++ BT routing CONFIRMED by OS — SCO active (attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS)")
                        isBtConfirmed = true
                        // Removing the pending runnable also ends the confirmation-timeout
                        // countdown, so a late timeout cannot report a failure after success.
                        cancelBtRetry()
                    }

                    // OS confirmed earlier, now reverted
                    isBtConfirmed -> {
                        Log.w(TAG, "--- BT routing REVERTED by OS (was confirmed, now $typeDesc)")
                        // Both flags go back to the state before acceptance. Nothing is posted
                        // from this branch, so no new attempt is scheduled here.
                        isBtConfirmed = false
                        isBtAccepted  = false
                        // No failure is reported here
                    }

                    // OS never gave us BT at all (rejected our request)
                    isBtAccepted && !isBtConfirmed -> {
                        Log.w(TAG, "--- BT routing REJECTED by OS (attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS)")
                        // scoAttemptCount counts only accepted requests. With MAX_SCO_ATTEMPTS =
                        // 2, a rejection after the first acceptance leaves one more try, and a
                        // rejection after the second gives up.
                        if (scoAttemptCount < MAX_SCO_ATTEMPTS) {
                            Log.d(TAG, "OS rejected — will re-attempt setCommunicationDevice")
                            isBtAccepted = false  // clear flag so btRetryRunnable triggers another attempt
                            discoveryStartedAtMs = System.currentTimeMillis()
                            // The running btRetryRunnable will fire and call trySetBluetoothDevice()
                        } else {
                            Log.w(TAG, "OS rejected — no more attempts, giving up")
                            // Removing the runnable stops further polling. isBtFailureReported
                            // additionally keeps this report from repeating one made by the
                            // runnable's timeout path.
                            cancelBtRetry()
                            // Notify once — OS rejected all attempts
                            if (!isBtFailureReported) {
                                isBtFailureReported = true
                                routeFailedListener?.invoke(AudioDevice.BLUETOOTH)
                            }
                        }
                    }
                }
            }

            // ── We want something that isn't BT, but BT took over ───────────────
            currentDevice != AudioDevice.NONE && isBluetoothType(device?.type ?: -1) -> {
                // OS handed the route to a DIFFERENT device than we chose — re-apply it.
                Log.w(TAG, "OS auto-switched to $typeDesc but we selected $currentDevice — re-applying")
                // Posting defers the re-apply to a later main-looper turn instead of calling
                // setCommunicationDevice from inside this OS callback.
                handler.post { apply(currentDevice) }
            }
        }
    }

    // ── OS audio mode listener ────────────────────────────────────────────────────
    // Fires when the OS audio mode changes; relayed to modeChangedListener.
    private val osModeListener = AudioManager.OnModeChangedListener { newMode ->
        val modeDesc = describeMode(newMode)
        Log.d(TAG, "OS audio mode changed to: $modeDesc")
        // No state is changed here; the caller decides what to do, typically by calling forceMode
        // or apply.
        modeChangedListener?.invoke()
    }

    /**
     * Registration happens once at construction, with both listeners delivered on the main thread
     * through mainExecutor.
     */
    init {
        audioManager.addOnCommunicationDeviceChangedListener(mainExecutor, commDeviceListener)
        audioManager.addOnModeChangedListener(mainExecutor, osModeListener)
    }

    // ── Proactive BT discovery retry ──────────────────────────────────────────────
    // Phase 1 (discovery): BT device not yet in availableCommunicationDevices.
    //   Poll every 500 ms until it appears, giving up after 5 s.
    // Phase 2 (SCO confirmation): setCommunicationDevice was accepted but OnCommunicationDeviceChanged
    //   hasn't fired yet. Poll every 500 ms, timeout at 5 s per attempt (max MAX_SCO_ATTEMPTS total).
    //   After a timeout, setCommunicationDevice is attempted again via the discovery phase.
    //
    // Stopped by:
    //   a) commDeviceListener confirming BT (isBtConfirmed = true)
    //   b) commDeviceListener when the OS rejected the final attempt
    //   c) Timeout after all MAX_SCO_ATTEMPTS or after discovery — reports the failure once
    //   d) A different device being selected (each route implementation calls cancelBtRetry())
    private val btRetryRunnable = object : Runnable {
        // Each run either reposts itself after BT_DISCOVERY_POLL_MS or returns without posting.
        // Removing it from the handler (cancelBtRetry) or any return path ends the loop.
        override fun run() {
            // This guard is a second stop besides cancelBtRetry, covering a run that was already
            // dequeued when the target changed.
            if (currentDevice != AudioDevice.BLUETOOTH) {
                Log.d(TAG, "BT retry cancelled — device changed to $currentDevice")
                return
            }
            if (isBtConfirmed) {
                Log.d(TAG, "BT already confirmed by OS — stopping retry")
                return
            }

            // isBtAccepted selects the phase: true means waiting for the OS to confirm, false
            // means still trying to get an accepted request.
            if (isBtAccepted) {
                // Phase 2: waiting for OS to confirm SCO (OnCommunicationDeviceChanged fires)
                val elapsed = System.currentTimeMillis() - scoAcceptedAtMs
                // Example: attempt 1 is accepted at t=0. Runs at 500, 1000 and so on log that they
                // are waiting, until a run near 5000 ms sees the timeout and re-enters discovery.
                // The next run makes attempt 2. When that attempt also times out, 2 < 2 is false
                // and the failure is reported, roughly 10–11 s after apply.
                if (elapsed >= SCO_CONFIRMATION_TIMEOUT_MS) {
                    if (scoAttemptCount < MAX_SCO_ATTEMPTS) {
                        Log.w(TAG, "SCO attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS timed out after ${elapsed}ms — retrying")
                        isBtAccepted = false  // triggers discovery phase re-entry on the next run
                        // The discovery clock restarts so the new attempt gets a full 5 s to be
                        // accepted.
                        discoveryStartedAtMs = System.currentTimeMillis()
                        handler.postDelayed(this, BT_DISCOVERY_POLL_MS)
                    } else {
                        Log.w(TAG, "SCO attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS timed out — no more attempts, giving up")
                        // Do NOT post again.
                        // Notify once — OS never confirmed BT after all setCommunicationDevice calls
                        if (!isBtFailureReported) {
                            isBtFailureReported = true
                            routeFailedListener?.invoke(AudioDevice.BLUETOOTH)
                        }
                    }
                } else {
                    Log.d(TAG, "Waiting for OS confirmation (attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS, elapsed=${elapsed}ms)")
                    handler.postDelayed(this, BT_DISCOVERY_POLL_MS)
                }
                return
            }

            // Phase 1: discovery — BT device not yet in availableCommunicationDevices
            val elapsed = System.currentTimeMillis() - discoveryStartedAtMs
            // If this fires, no accepted request happened during the window. For example, 10 polls
            // passed at 500 ms each while the device was missing from the list or kept returning
            // false.
            if (elapsed >= BT_DISCOVERY_TIMEOUT_MS) {
                Log.w(TAG, "BT device never appeared in availableCommunicationDevices after ${elapsed}ms — giving up")
                // Notify once — the device never appeared
                if (!isBtFailureReported) {
                    isBtFailureReported = true
                    routeFailedListener?.invoke(AudioDevice.BLUETOOTH)
                }
                return
            }
            Log.d(TAG, "Looking for BT in availableCommunicationDevices (elapsed=${elapsed}ms)")
            // If this call is accepted, it sets isBtAccepted. The reposted run then enters the
            // confirmation phase instead of calling again.
            trySetBluetoothDevice()
            handler.postDelayed(this, BT_DISCOVERY_POLL_MS)
        }
    }

    // ── Core routing ──────────────────────────────────────────────────────────────

    override fun apply(device: AudioDevice) {
        Log.d(TAG, "Applying route: $device")
        // The target is stored before dispatch so that listeners and any still-queued
        // btRetryRunnable see the new device. Unsupported values still overwrite it, even though
        // they route nothing.
        currentDevice = device

        when (device) {
            AudioDevice.BLUETOOTH      -> applyBluetooth()
            AudioDevice.SPEAKER_PHONE  -> applySpeaker()
            AudioDevice.EARPIECE       -> applyEarpiece()
            AudioDevice.WIRED_HEADSET  -> applyWiredHeadset()
            // NONE goes through release, which itself sets currentDevice back to NONE.
            AudioDevice.NONE           -> release()
            else                       -> { /* Not supported */ }
        }
    }

    /**
     * Release cancels the loop before resetting its flags, so a queued run cannot act on
     * half-reset state. It does not notify routeFailedListener.
     */
    override fun release() {
        Log.d(TAG, "Releasing audio route — clearing communication device")
        cancelBtRetry()
        resetBtState()
        audioManager.clearCommunicationDevice()
        currentDevice = AudioDevice.NONE
    }

    /**
     * Callers use this to change the OS mode and then re-route for the new mode. The mode is set
     * first because applyBluetooth and applyWiredHeadset branch on audioManager.mode.
     */
    override fun forceMode(mode: Int) {
        // The previous mode is read before the write so the IN_COMMUNICATION → NORMAL transition
        // can be detected.
        val previousMode = audioManager.mode
        Log.d(TAG, "Force setting audio mode: ${describeMode(previousMode)} → ${describeMode(mode)}")
        audioManager.mode = mode

        // Special case: BT was active during IN_COMMUNICATION but we're switching to NORMAL.
        // The comm device pin is cleared so the OS falls back to A2DP media routing. Calling
        // apply() here instead would not release the existing BT pin.
        if (previousMode == AudioManager.MODE_IN_COMMUNICATION &&
            mode == AudioManager.MODE_NORMAL &&
            currentDevice == AudioDevice.BLUETOOTH) {
            Log.d(TAG, "Mode COMMUNICATION → NORMAL: clearing SCO, A2DP will resume")
            cancelBtRetry()
            resetBtState()
            audioManager.clearCommunicationDevice()
            // Returning here keeps currentDevice as BLUETOOTH, so a later forceMode back to
            // IN_COMMUNICATION re-applies Bluetooth through apply.
            return
        }

        // Re-apply routing for the currently selected device after the mode change.
        if (currentDevice != AudioDevice.NONE) {
            Log.d(TAG, "Re-applying $currentDevice after mode change (btConfirmed=$isBtConfirmed)")
            // This calls apply, which resets Bluetooth state and restarts the retry loop, so every
            // mode change with Bluetooth selected starts a fresh two-attempt cycle.
            apply(currentDevice)
        }
    }

    /** Returns a human-readable label for AudioManager.getMode() values. */
    private fun describeMode(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL               -> "NORMAL"
        AudioManager.MODE_RINGTONE             -> "RINGTONE"
        AudioManager.MODE_IN_CALL              -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION     -> "IN_COMMUNICATION"
        else                                   -> "UNKNOWN($mode)"
    }

    /**
     * Each setter replaces any previous listener, and null removes it.
     */
    override fun setOnModeChangedListener(listener: (() -> Unit)?) { modeChangedListener = listener }
    override fun setOnRouteFailedListener(listener: ((AudioDevice) -> Unit)?) { routeFailedListener = listener }

    /**
     * The result is based on what the OS reports, not on currentDevice, so it can differ from the
     * last apply request.
     */
    override fun getActiveDevice(): AudioDevice {
        return if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
            // Use the communication device currently pinned with the OS.
            audioManager.communicationDevice?.let { return mapDeviceType(it.type) }
            // Any pinned device type without its own mapping, such as BT_A2DP, also comes back as
            // SPEAKER_PHONE through mapDeviceType.
            AudioDevice.SPEAKER_PHONE  // no device pinned
        } else {
            // Not in a comm session — fall back to the output-device heuristic.
            getActiveMediaDevice()
        }
    }

    /** Guesses the media output from the connected output devices: BT, then wired, then speaker. */
    private fun getActiveMediaDevice(): AudioDevice {
        // This only checks which outputs are connected, not which one is playing. A connected
        // Bluetooth device therefore wins even if audio is heard elsewhere.
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (outputs.any {
                // A2DP is included here, unlike in isBluetoothType, because this path describes
                // media output outside a communication session.
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }) {
            return AudioDevice.BLUETOOTH
        }
        if (outputs.any { it.type in WIRED_DEVICE_TYPES }) {
            return AudioDevice.WIRED_HEADSET
        }
        return AudioDevice.SPEAKER_PHONE
    }

    /**
     * release runs first so the handler loop is stopped and the pin is cleared. The OS listeners
     * are unregistered after that.
     */
    override fun destroy() {
        release()
        audioManager.removeOnCommunicationDeviceChangedListener(commDeviceListener)
        audioManager.removeOnModeChangedListener(osModeListener)
        modeChangedListener = null
        routeFailedListener = null
    }

    // ── BT discovery retry helpers ────────────────────────────────────────────────

    private fun cancelBtRetry() {
        // removeCallbacks drops every queued post of this runnable, including one that
        // btRetryRunnable reposted itself.
        handler.removeCallbacks(btRetryRunnable)
    }

    /**
     * The timestamps are not cleared because every path that reads them sets them again first:
     * discoveryStartedAtMs in applyBluetooth and on timeout retry, and scoAcceptedAtMs on
     * acceptance.
     */
    private fun resetBtState() {
        isBtAccepted        = false
        isBtConfirmed       = false
        isBtFailureReported = false
        scoAttemptCount     = 0
    }

    // ── Route implementations ─────────────────────────────────────────────────────

    private fun applyBluetooth() {
        // Guard: in MODE_NORMAL no BT communication device is pinned — any existing
        // comm-device pin is cleared and media routing is left to the OS (A2DP).
        if (audioManager.mode == AudioManager.MODE_NORMAL) {
            // Unlike the path below, resetBtState is not called here, so the Bluetooth flags keep
            // their previous values until the next full applyBluetooth.
            Log.d(TAG, "BT in MODE_NORMAL: clearing comm device pin — A2DP will take over")
            cancelBtRetry()
            audioManager.clearCommunicationDevice()
            return
        }

        cancelBtRetry()
        // Clearing isBtFailureReported and scoAttemptCount gives this selection its own attempt
        // budget and allows one new failure report.
        resetBtState()
        // The discovery clock is started before the first try so the runnable's 5 s window
        // includes this attempt.
        discoveryStartedAtMs = System.currentTimeMillis()
        val succeeded = trySetBluetoothDevice()
        if (!succeeded) {
            Log.d(TAG, "BT device not immediately available — starting discovery retry")
        } else {
            Log.d(TAG, "BT request accepted (attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS) — waiting for OS confirmation")
        }
        // Start the retry loop in BOTH cases:
        // - Not available yet: wait for discovery + acceptance + confirmation
        // - Accepted but not confirmed: wait for OnCommunicationDeviceChanged, retrying
        //   setCommunicationDevice after a timeout, up to MAX_SCO_ATTEMPTS times.
        handler.postDelayed(btRetryRunnable, BT_DISCOVERY_POLL_MS)
    }

    /** Looks for any BT device in availableCommunicationDevices and tries to set it. */
    private fun trySetBluetoothDevice(): Boolean {
        // The list is read again on every call, so a device that connects during discovery is
        // picked up on the next poll.
        val available = audioManager.availableCommunicationDevices
        // BT_DEVICE_TYPES is scanned type by type, so a BLE headset is chosen over an SCO device
        // even if the SCO device comes first in the list.
        for (type in BT_DEVICE_TYPES) {
            val device = available.firstOrNull { it.type == type }
            if (device != null) {
                // Only the first match is tried. If it is rejected, the method returns false
                // without trying lower-priority types.
                val accepted = audioManager.setCommunicationDevice(device)
                if (accepted) {
                    // Rejected calls do not count, so repeated rejections during discovery use up
                    // the 5 s window rather than MAX_SCO_ATTEMPTS.
                    scoAttemptCount++
                    isBtAccepted   = true
                    scoAcceptedAtMs = System.currentTimeMillis()
                }
                Log.d(TAG, "setCommunicationDevice BT type=${describeType(device.type)} accepted=$accepted (attempt $scoAttemptCount/$MAX_SCO_ATTEMPTS)")
                // Return true only if the OS accepted the request.
                return accepted
            }
        }
        Log.w(TAG, "No BT device in availableCommunicationDevices: ${available.map { describeType(it.type) }}")
        return false
    }

    /**
     * Unlike the earpiece and wired paths, a missing speaker or a false result is only logged and
     * never reported through routeFailedListener.
     */
    private fun applySpeaker() {
        cancelBtRetry()

        val available = audioManager.availableCommunicationDevices
        val speaker   = available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        if (speaker != null) {
            val ok = audioManager.setCommunicationDevice(speaker)
            Log.d(TAG, "setCommunicationDevice SPEAKER success=$ok")
        } else {
            Log.w(TAG, "Built-in speaker not found, clearing communication device")
            audioManager.clearCommunicationDevice()
        }
    }

    /**
     * Earpiece is attempted once with no retry. A false result from setCommunicationDevice is only
     * logged, while a missing earpiece is reported.
     */
    private fun applyEarpiece() {
        cancelBtRetry()

        val available = audioManager.availableCommunicationDevices
        val earpiece  = available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        if (earpiece != null) {
            val ok = audioManager.setCommunicationDevice(earpiece)
            Log.d(TAG, "setCommunicationDevice EARPIECE success=$ok")
        } else {
            Log.w(TAG, "Built-in earpiece not found — falling back to clearCommunicationDevice")
            audioManager.clearCommunicationDevice()
            routeFailedListener?.invoke(AudioDevice.EARPIECE)
        }
    }

    /**
     * The retry loop is cancelled before the mode check, so switching to wired stops any Bluetooth
     * polling in every mode.
     */
    private fun applyWiredHeadset() {
        cancelBtRetry()
        // If currently in MODE_NORMAL, do NOT pin output to the wired device;
        // media routing is left to the OS.
        if (audioManager.mode == AudioManager.MODE_NORMAL) {
            // Clearing the pin lets a wired pin left from a communication session stop forcing the
            // route.
            Log.d(TAG, "Skipping wired communication route in MODE_NORMAL — leaving media routing to OS")
            audioManager.clearCommunicationDevice()
            return
        }
        val available = audioManager.availableCommunicationDevices
        // The first device in the OS list whose type is in WIRED_DEVICE_TYPES is taken. The order
        // of that array does not rank them, unlike BT_DEVICE_TYPES.
        val wired     = available.firstOrNull { it.type in WIRED_DEVICE_TYPES }
        if (wired != null) {
            val ok = audioManager.setCommunicationDevice(wired)
            Log.d(TAG, "setCommunicationDevice WIRED type=${describeType(wired.type)} success=$ok")
            // A wired failure is reported synchronously within apply, with no retry.
            if (!ok) {
                Log.w(TAG, "OS rejected wired communication device request")
                routeFailedListener?.invoke(AudioDevice.WIRED_HEADSET)
            }
        } else {
            Log.w(TAG, "No wired device in availableCommunicationDevices: ${available.map { describeType(it.type) }}")
            routeFailedListener?.invoke(AudioDevice.WIRED_HEADSET)  // no wired device available
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    /** True for the BT SCO and BLE communication device types. */
    private fun isBluetoothType(type: Int): Boolean = type in intArrayOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,           // 7  — Classic Bluetooth SCO
        AudioDeviceInfo.TYPE_BLE_HEADSET,             // 26 — BLE headset
        AudioDeviceInfo.TYPE_BLE_SPEAKER              // 27 — BLE speaker
    )

    /** Maps an AudioDeviceInfo type to an [AudioDevice] value. */
    private fun mapDeviceType(type: Int): AudioDevice = when {
        // Bluetooth is checked first, so SCO and BLE types map to BLUETOOTH. A2DP and any other
        // unlisted type fall through to SPEAKER_PHONE.
        isBluetoothType(type)                                   -> AudioDevice.BLUETOOTH
        type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER           -> AudioDevice.SPEAKER_PHONE
        type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE          -> AudioDevice.EARPIECE
        type in WIRED_DEVICE_TYPES                              -> AudioDevice.WIRED_HEADSET
        else                                                    -> AudioDevice.SPEAKER_PHONE
    }

    /**
     * This is only used for log text. Types without a case, including TYPE_USB_DEVICE from
     * WIRED_DEVICE_TYPES, print as "TYPE_" followed by the raw integer.
     */
    private fun describeType(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER    -> "SPEAKER"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE   -> "EARPIECE"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO      -> "BT_SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP     -> "BT_A2DP"
        AudioDeviceInfo.TYPE_BLE_HEADSET        -> "BLE_HEADSET"
        AudioDeviceInfo.TYPE_BLE_SPEAKER        -> "BLE_SPEAKER"
        AudioDeviceInfo.TYPE_WIRED_HEADSET      -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES   -> "WIRED_HEADPHONES"
        AudioDeviceInfo.TYPE_USB_HEADSET        -> "USB_HEADSET"
        else                                     -> "TYPE_$type"
    }
}
