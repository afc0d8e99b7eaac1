// Stand-in for the voice SDK's VideoFrameProcessor, for video processing the app never uses.
package live.videosdk.rtc.android.listeners;

public interface VideoFrameProcessor {
}
