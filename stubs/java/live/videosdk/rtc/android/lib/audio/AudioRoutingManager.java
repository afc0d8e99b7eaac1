// Stand-in for the voice SDK's AudioRoutingManager, which picks the call's audio output. This one
// reads the outputs from the host's AudioManager (earpiece and loudspeaker always, a wired headset or
// Bluetooth when AudioManager lists one) and routes with the speakerphone and Bluetooth SCO switches.
package live.videosdk.rtc.android.lib.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

public class AudioRoutingManager {
    public interface DeviceStateCallback {
        void onDeviceStateChanged(AudioDevice activeDevice, AudioDevice selectedDevice,
                                  Set<AudioDevice> availableDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private Consumer<AudioDevice> routeFailedListener;
    private Runnable bluetoothPermissionDeniedListener;
    /** What the app chose; NONE leaves the choice to the automatic order. */
    private AudioDevice selectedDevice = AudioDevice.NONE;
    private AudioDevice defaultDevice = AudioDevice.EARPIECE;
    /** The route last applied, or null when none is. */
    private AudioDevice appliedDevice;

    public AudioRoutingManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setOnAudioRouteFailedListener(Consumer<AudioDevice> listener) {
        routeFailedListener = listener;
    }

    public void setOnBluetoothPermissionDeniedListener(Runnable listener) {
        bluetoothPermissionDeniedListener = listener;
    }

    /** Reports the current devices once. */
    public void start(DeviceStateCallback callback) {
        callback.onDeviceStateChanged(getActiveDevice(), selectedDevice, getAvailableDevices());
    }

    public Set<AudioDevice> getAvailableDevices() {
        Set<AudioDevice> devices = EnumSet.of(AudioDevice.EARPIECE, AudioDevice.SPEAKER_PHONE);
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;
                default:
                    break;
            }
        }
        return devices;
    }

    /** The applied route while its device is still connected; otherwise the automatic choice. */
    public AudioDevice getActiveDevice() {
        AudioDevice applied = appliedDevice;
        return applied != null && getAvailableDevices().contains(applied) ? applied : automaticDevice();
    }

    public AudioDevice getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * Routes to the device. One that is not connected fails through the route-failed listener, and
     * Bluetooth without the BLUETOOTH_CONNECT permission (Android 12 and later) through the
     * permission listener; the route stays as it was in both cases.
     */
    public void selectDevice(AudioDevice device) {
        if (device == AudioDevice.NONE) {
            clearDeviceSelection();
            return;
        }
        if (!getAvailableDevices().contains(device)) {
            if (routeFailedListener != null) routeFailedListener.accept(device);
            return;
        }
        if (device == AudioDevice.BLUETOOTH && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            if (bluetoothPermissionDeniedListener != null) bluetoothPermissionDeniedListener.run();
            return;
        }
        selectedDevice = device;
        apply(device);
    }

    /** Drops the app's choice and routes by the automatic order again. */
    public void clearDeviceSelection() {
        selectedDevice = AudioDevice.NONE;
        apply(automaticDevice());
    }

    public void setDefaultAudioDevice(AudioDevice device) {
        defaultDevice = device;
    }

    /**
     * Proximity switching needs a sensor listener the stand-in does not run, so the flag has no
     * effect; the app turns it off in any case.
     */
    public void setProximityEnabled(boolean enabled) {
    }

    public void setMediaMode(int mode) {
        audioManager.setMode(mode);
    }

    public int getMediaMode() {
        return audioManager.getMode();
    }

    /** Ends the call route: loudspeaker and Bluetooth SCO off, no device selected. */
    public void releaseRoute() {
        selectedDevice = AudioDevice.NONE;
        appliedDevice = null;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
    }

    /** Bluetooth first, then a wired headset, then the default device. */
    private AudioDevice automaticDevice() {
        Set<AudioDevice> available = getAvailableDevices();
        if (available.contains(AudioDevice.BLUETOOTH)) return AudioDevice.BLUETOOTH;
        if (available.contains(AudioDevice.WIRED_HEADSET)) return AudioDevice.WIRED_HEADSET;
        return defaultDevice;
    }

    private void apply(AudioDevice device) {
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        audioManager.setBluetoothScoOn(device == AudioDevice.BLUETOOTH);
        appliedDevice = device;
    }
}
