// Stand-in for the voice SDK's missing AudioRouteApplier interface, which the first commit lacks.
// Its members are the ones ModernRouteApplier overrides.
package live.videosdk.rtc.android.lib.audio

interface AudioRouteApplier {
    fun apply(device: AudioDevice)
    fun release()
    fun forceMode(mode: Int)
    fun setOnModeChangedListener(listener: (() -> Unit)?)
    fun setOnRouteFailedListener(listener: ((AudioDevice) -> Unit)?)
    fun getActiveDevice(): AudioDevice
    fun destroy()
}
