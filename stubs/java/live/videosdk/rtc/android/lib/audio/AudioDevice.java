// Stand-in for the voice SDK's missing audio.AudioDevice enum, which the first commit lacks.
// AppRTCAudioManager maps these constants by name and ModernRouteApplier switches over them.
package live.videosdk.rtc.android.lib.audio;

public enum AudioDevice {
    SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE
}
