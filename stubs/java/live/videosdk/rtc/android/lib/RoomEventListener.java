// Stand-in for the voice SDK's RoomEventListener: the events the room client raises (the in-process
// RoomClient here), as no-ops that Meeting, Participant and the transports override selectively.
package live.videosdk.rtc.android.lib;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import java.util.List;

import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;

import org.json.JSONObject;

public abstract class RoomEventListener {
    public void onMeetingJoined() {
    }

    public void onMeetingJoined(String switchRoomId) {
    }

    public void onMeetingLeft(LeaveReason reason) {
    }

    public void onMeetingStateChanged(MeetingState state) {
    }

    public void onRemoveParticipantFroSwitchMeeting() {
    }

    public void onEntryRequested(String peerId, String peerName) {
    }

    public void onEntryResponded(String peerId, String decision, SpanScope parentSpanScope) {
    }

    public void onPeerAdd(String peerId, JSONObject info, SpanScope parentSpanScope) {
    }

    public void onPeerRemove(String peerId, SpanScope parentSpanScope, LeaveReason reason) {
    }

    public void onPeerModeChanged(JSONObject data) {
    }

    public void onProducerAdd(Producer producer, SpanScope parentSpanScope) {
    }

    public void onProducerRemove(String producerId, SpanScope parentSpanScope) {
    }

    public void onConsumerAdd(String peerId, String type, Consumer consumer, SpanScope parentSpanScope) {
    }

    public void onConsumerRemove(String peerId, String consumerId, SpanScope parentSpanScope) {
    }

    public void onConsumerPausedSubManager(String consumerId, String kind) {
    }

    public void onConsumerResumedSubManager(String consumerId, String kind) {
    }

    public void onSpeakerChanged(String peerId) {
    }

    public void onMicRequested(String peerId, SpanScope parentSpanScope) {
    }

    public void onWebcamRequested(String peerId, SpanScope parentSpanScope) {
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

    public void onCharacterAdd(String characterId, JSONObject character) {
    }

    public void onCharacterRemove(String characterId) {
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

    public void onMediaRelayRequestReceived(String peerId, String meetingId, String peerName) {
    }

    public void onMediaRelayRequestResponse(String decidedBy, String decision) {
    }

    public void onE2eeStateChanged(E2EEState state, String kind, String peerId) {
    }

    public void onQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
    }

    public void onStreamStateChanged(StreamState state, String peerId, String streamId) {
    }

    public void onAgentStateChanged(String participantId, String state) {
    }

    public void onAgentTranscription(String speakerId, JSONObject data) {
    }

    public void onAgentMetrics(JSONObject data) {
    }

    public void onCodecChanged(String unsupportedCodec, String currentCodec, String previousCodec, String kind,
                               String participantId) {
    }

    public void onPubSubMessage(PubSubMessage message) {
    }

    public void onPubSubBatch(String topic, List<PubSubMessage> messages) {
    }

    public void onPubSubMessageDrop(String topic, int droppedCount) {
    }

    public void onPubSubReset() {
    }

    public void onRealtimeStoreDataChanged(String key, String value, String peerId) {
    }

    public void closeSocket() {
    }
}
