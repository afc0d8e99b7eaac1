// Stand-in for the voice SDK's LivestreamOutput, for livestreaming the app never uses.
package live.videosdk.rtc.android.model;

public class LivestreamOutput {
}
