// Stand-in for the voice SDK's VideoCodec enum: only the codec the SDK defaults to, since the app
// sends no video.
package live.videosdk.rtc.android;

public enum VideoCodec {
    VP8;

    public static int getEffectiveBitrate(VideoCodec codec, int bitrate) {
        return bitrate;
    }
}
