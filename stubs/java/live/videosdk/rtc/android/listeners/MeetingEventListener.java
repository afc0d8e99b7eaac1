// Stand-in for the voice SDK's MeetingEventListener: every meeting callback Meeting dispatches, as
// no-ops that apps override selectively.
package live.videosdk.rtc.android.listeners;

import live.videosdk.rtc.android.CodecChangeInfo;
import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.character.Character;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.QualityLimitationState;
import live.videosdk.rtc.android.lib.QualityLimitationType;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;

import org.json.JSONObject;

public abstract class MeetingEventListener {
    public void onMeetingJoined() {
    }

    public void onMeetingJoined(String switchRoomId) {
    }

    public void onMeetingLeft() {
    }

    public void onMeetingLeft(LeaveReason reason) {
    }

    public void onMeetingStateChanged(MeetingState state) {
    }

    public void onParticipantJoined(Participant participant) {
    }

    public void onParticipantLeft(Participant participant) {
    }

    public void onParticipantLeft(Participant participant, LeaveReason reason) {
    }

    public void onParticipantModeChanged(JSONObject data) {
    }

    public void onPresenterChanged(String participantId) {
    }

    public void onSpeakerChanged(String participantId) {
    }

    public void onEntryRequested(String peerId, String peerName) {
    }

    public void onEntryResponded(String participantId, String decision) {
    }

    public void onMicRequested(String participantId, MicRequestListener listener) {
    }

    public void onWebcamRequested(String participantId, WebcamRequestListener listener) {
    }

    public void onError(JSONObject error) {
    }

    public void onRecordingStateChanged(String status) {
    }

    public void onRecordingStarted() {
    }

    public void onRecordingStopped() {
    }

    public void onTranscriptionStateChanged(JSONObject data) {
    }

    public void onTranscriptionText(TranscriptionText data) {
    }

    public void onLivestreamStateChanged(String state) {
    }

    public void onLivestreamStarted() {
    }

    public void onLivestreamStopped() {
    }

    public void onHlsStateChanged(JSONObject status) {
    }

    public void onHlsStarted() {
    }

    public void onHlsStopped() {
    }

    public void onExternalCallStarted() {
    }

    public void onExternalCallRinging() {
    }

    public void onExternalCallHangup() {
    }

    public void onPinStateChanged(JSONObject pinStateData) {
    }

    public void onCharacterJoined(Character character) {
    }

    public void onCharacterLeft(Character character) {
    }

    public void onWhiteboardStarted(String url) {
    }

    public void onWhiteboardStopped() {
    }

    public void onPausedAllStreams(String kind) {
    }

    public void onResumedAllStreams(String kind) {
    }

    public void onMediaRelayStarted(String meetingId) {
    }

    public void onMediaRelayStopped(String meetingId, String reason) {
    }

    public void onMediaRelayError(String meetingId, String reason) {
    }

    public void onMediaRelayRequestReceived(String participantId, String meetingId, String displayName,
                                            RelayRequestListener listener) {
    }

    public void onMediaRelayRequestResponse(String participantId, String decision) {
    }

    public void onQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
    }

    public void onCodecChanged(CodecChangeInfo info) {
    }
}
