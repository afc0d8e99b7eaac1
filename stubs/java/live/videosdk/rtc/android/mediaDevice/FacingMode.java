// Stand-in for the voice SDK's camera FacingMode enum; the lowercase names are the strings the SDK
// passes around.
package live.videosdk.rtc.android.mediaDevice;

public enum FacingMode {
    front, back
}
