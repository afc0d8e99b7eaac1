// Stand-in for the voice SDK's MeetingMode enum. initMeeting compares mode strings with toString(),
// so each constant prints as its own name.
package live.videosdk.rtc.android.lib;

public enum MeetingMode {
    SEND_AND_RECV, SIGNALLING_ONLY, RECV_ONLY, CONFERENCE, VIEWER
}
