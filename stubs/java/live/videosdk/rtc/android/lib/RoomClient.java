// Stand-in for the voice SDK's RoomClient, which talks to VideoSDK's media servers over socket.io and
// mediasoup. No such server is reachable here, so this class plays the server and the room in one
// process: the local peer joins at once, its microphone becomes a producer fed by
// PeerConnectionUtils; no other process shares this room, so the peer list stays as the store holds
// it. Like the real client, it raises its events
// on every RoomEventListener in Singleton (Meeting registers its own there), and Meeting relays them
// to the app on the main thread. Features the app never uses (video, sharing, recording, PubSub,
// the realtime store, characters) do nothing.
package live.videosdk.rtc.android.lib;

import android.content.Context;
import android.content.Intent;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import live.videosdk.rtc.android.CustomStreamTrack;
import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.character.CharacterConfig;
import live.videosdk.rtc.android.lib.audio.AudioDevice;
import live.videosdk.rtc.android.lib.lv.RoomStore;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Me;
import live.videosdk.rtc.android.lib.model.Peer;
import live.videosdk.rtc.android.lib.model.Peers;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig;
import live.videosdk.rtc.android.listeners.PubSubMessageListener;
import live.videosdk.rtc.android.listeners.RealtimeStoreCallback;
import live.videosdk.rtc.android.listeners.RealtimeStoreListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;
import live.videosdk.rtc.android.model.LivestreamOutput;
import live.videosdk.rtc.android.model.PubSubSubscribeOptions;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomClient {
    private interface Event {
        void fire(RoomEventListener listener);
    }

    private final Context context;
    private final RoomStore store;
    private final String peerId;
    private final RoomOptions options;
    private volatile String mode;
    /** Null until join, so guards report "join first" rather than "already left". */
    private volatile MeetingState state;
    private volatile Producer micProducer;
    /** The microphone consumer of each simulated peer whose mic is on. */
    private final Map<String, Consumer> remoteMics = new ConcurrentHashMap<>();

    /**
     * The two flags that initMeeting always passes as false, the token, the custom tracks and the
     * signalling URL only matter to the real server connection, so the stand-in does not keep them.
     */
    public RoomClient(Context context, RoomStore store, String meetingId, String peerId, String name,
                      boolean flag1, boolean flag2, RoomOptions options, String token, String mode,
                      Map<String, CustomStreamTrack> customTracks, JSONObject metaData,
                      String signalingBaseUrl, boolean debugMode) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.peerId = peerId;
        this.options = options;
        this.mode = mode;
        // initMeeting reads the local peer from the store right after this constructor returns.
        store.getMe().setValue(new Me(peerId, name));
    }

    private void emit(Event event) {
        for (RoomEventListener listener : Singleton.getListeners()) event.fire(listener);
    }

    private void setState(MeetingState newState) {
        state = newState;
        emit(l -> l.onMeetingStateChanged(newState));
    }

    private boolean joined() {
        return state == MeetingState.CONNECTED;
    }

    /** Only these modes publish media; the others receive or only signal. */
    private static boolean sends(String mode) {
        return MeetingMode.SEND_AND_RECV.toString().equals(mode)
                || MeetingMode.CONFERENCE.toString().equals(mode);
    }

    /**
     * The room accepts at once. Peers already in it are announced with their microphones, and the
     * local microphone is produced when the meeting was set up with it on.
     */
    public void join() {
        if (joined()) return;
        setState(MeetingState.CONNECTING);
        Singleton.isUserInMeeting = true;
        setState(MeetingState.CONNECTED);
        emit(l -> l.onMeetingJoined());
        for (Peer peer : store.getPeers().getValue().getAllPeers()) {
            emit(l -> l.onPeerAdd(peer.getId(), peer.getInfo(), null));
            Consumer mic = remoteMics.get(peer.getId());
            if (mic != null) emit(l -> l.onConsumerAdd(peer.getId(), mic.getKind(), mic, null));
        }
        if (options.isMicEnabled()) enableMic(null, null);
    }

    public void close(SpanScope spanScope, LeaveReason reason) {
        disableMic(null, spanScope);
        for (Consumer mic : remoteMics.values()) mic.getTrack().dispose();
        remoteMics.clear();
        store.getPeers().getValue().clear();
        store.getConsumers().getValue().clear();
        Singleton.isUserInMeeting = false;
        setState(MeetingState.DISCONNECTED);
        emit(l -> l.onMeetingLeft(reason));
    }

    public MeetingState getMeetingState() {
        return state;
    }

    /**
     * Produces the local microphone: the given track, or a new one from the microphone source. A
     * meeting in a receive-only mode, or one that already sends its microphone, is left as it is.
     */
    public void enableMic(CustomStreamTrack customTrack, SpanScope spanScope) {
        if (!joined() || micProducer != null || !sends(mode)) return;
        Producer producer = new Producer(UUID.randomUUID().toString(), "audio",
                customTrack != null ? customTrack.getTrack()
                        : PeerConnectionUtils.getInstance().createAudioTrack(context, "mic"),
                "{}");
        micProducer = producer;
        emit(l -> l.onProducerAdd(producer, spanScope));
    }

    /** Closes the microphone producer and its track, which also releases the microphone. */
    public void disableMic(CustomStreamTrack customTrack, SpanScope spanScope) {
        Producer producer = micProducer;
        if (producer == null) return;
        micProducer = null;
        producer.getTrack().dispose();
        emit(l -> l.onProducerRemove(producer.getId(), spanScope));
    }

    /**
     * Asks a peer to turn its microphone on. The server forwards the request to that peer, so asking
     * for oneself comes back as onMicRequested; a simulated peer always agrees.
     */
    public void enablePeerMic(String peerId) {
        if (this.peerId.equals(peerId)) {
            emit(l -> l.onMicRequested(peerId, null));
        } else if (store.getPeers().getValue().getPeer(peerId) != null) {
            addRemoteMic(peerId);
        }
    }

    /** Turning a peer's microphone off is not a request: the server closes it. */
    public void disablePeerMic(String peerId) {
        if (this.peerId.equals(peerId)) disableMic(null, null);
        else removeRemoteMic(peerId);
    }

    /** A mode that no longer sends closes the microphone; every peer is told of the change. */
    public void changeMode(String mode) {
        this.mode = mode;
        if (!sends(mode)) disableMic(null, null);
        JSONObject data = new JSONObject();
        JsonUtils.jsonPut(data, "peerId", peerId);
        JsonUtils.jsonPut(data, "mode", mode);
        emit(l -> l.onPeerModeChanged(data));
    }

    /** The level of a consumed track, under the "audioLevel" key callers search for. */
    public JSONObject getConsumerRemoteStats(String consumerId) {
        Consumers.ConsumerWrapper wrapper = store.getConsumers().getValue().getConsumer(consumerId);
        return wrapper == null ? null : levelStats(wrapper.getConsumer().getTrack());
    }

    /** The level of the local microphone, or null while it is not produced. */
    public JSONObject getAudioRemoteStats() {
        Producer producer = micProducer;
        return producer == null ? null : levelStats(producer.getTrack());
    }

    private static JSONObject levelStats(org.webrtc.MediaStreamTrack track) {
        JSONObject stats = new JSONObject();
        float level = track instanceof PcmAudioTrack ? ((PcmAudioTrack) track).level() : 0f;
        JsonUtils.jsonPut(stats, "audioLevel", level);
        return stats;
    }

    public boolean isWebcamEnabled() {
        return false;
    }

    /** Audio has a single layer, so there is nothing to adapt. */
    public void enableAdaptiveSubscriptions() {
    }

    private void addRemoteMic(String peerId) {
        if (remoteMics.containsKey(peerId)) return;
        String consumerId = UUID.randomUUID().toString();
        Consumer mic = new Consumer(consumerId, "audio", new PcmAudioTrack(consumerId), "{}");
        remoteMics.put(peerId, mic);
        store.getConsumers().getValue().addConsumer(mic);
        if (joined()) emit(l -> l.onConsumerAdd(peerId, mic.getKind(), mic, null));
    }

    private void removeRemoteMic(String peerId) {
        Consumer mic = remoteMics.remove(peerId);
        if (mic == null) return;
        store.getConsumers().getValue().removeConsumer(mic.getId());
        mic.getTrack().dispose();
        if (joined()) emit(l -> l.onConsumerRemove(peerId, mic.getId(), null));
    }

    public void closeRoom() {
    }

    public void enableCam(CustomStreamTrack customTrack, SpanScope spanScope) {
    }

    public void disableCam(CustomStreamTrack customTrack, SpanScope spanScope) {
    }

    public void changeCam() {
    }

    public void changeCam(String deviceId) {
    }

    public void enablePeerWebcam(String peerId) {
    }

    public void disablePeerWebcam(String peerId) {
    }

    public void releaseAudioTrack(CustomStreamTrack customTrack, boolean force) {
    }

    public void releaseCameraTrack(CustomStreamTrack customTrack) {
    }

    public void releaseShareTrack(CustomStreamTrack customTrack) {
    }

    public void enableShare(Intent data, Boolean enableAudio) {
    }

    public void enableShare(CustomStreamTrack customTrack, Boolean enableAudio) {
    }

    public void disableShare() {
    }

    public List<String> getAvailableVideoCodecs() {
        return Collections.emptyList();
    }

    public String getActiveVideoCodec() {
        return null;
    }

    public List<AudioDevice> getMics() {
        return Collections.emptyList();
    }

    public void changeMic(AudioDevice device, CustomStreamTrack customTrack) {
    }

    public void setConsumerQuality(String consumerId, String quality) {
    }

    public void setViewPort(String consumerId, int height, int width) {
    }

    public void pauseConsumer(Consumer consumer) {
    }

    public void resumeConsumer(Consumer consumer) {
    }

    public void pauseAllConsumers(String kind) {
    }

    public void resumeAllConsumers(String kind) {
    }

    public void disableAdaptiveSubscriptions() {
    }

    public JSONArray getVideoRemoteStats() {
        return null;
    }

    public JSONObject getShareRemoteStats() {
        return null;
    }

    public void removePeer(String peerId) {
    }

    public void respondEntry(String peerId, String decision) {
    }

    public void pinStateChange(JSONObject data) {
    }

    public void captureImage(int height, int width, TaskCompletionListener<String, String> listener) {
    }

    public void startRecording(String webhookUrl, String awsDirPath, JSONObject config,
                               PostTranscriptionConfig transcription) {
    }

    public void stopRecording() {
    }

    public void startLivestream(List<LivestreamOutput> outputs, JSONObject config) {
    }

    public void stopLivestream() {
    }

    public void startHls(JSONObject config, PostTranscriptionConfig transcription) {
    }

    public void stopHls() {
    }

    public void startTranscription(TranscriptionConfig config) {
    }

    public void stopTranscription() {
    }

    public void startWhiteboard() {
    }

    public void stopWhiteboard() {
    }

    public void uploadBase64File(String base64Data, String token, String fileName,
                                 TaskCompletionListener<String, String> listener) {
    }

    public void fetchBase64File(String url, String token, TaskCompletionListener<String, String> listener) {
    }

    public void requestMediaRelay(String destinationMeetingId, String token, List<String> kinds) {
    }

    public void stopMediaRelay(String destinationMeetingId) {
    }

    public void handleRelayRequestResponse(String decision, String peerId, String meetingId) {
    }

    public void switchTo(String meetingId, String peerId, String token) {
    }

    public void pubsubPublish(String topic, String message, JSONObject payload, JSONObject options) {
    }

    public void pubsubSubscribe(String topic, PubSubMessageListener listener, PubSubSubscribeOptions options,
                                Runnable onCancelled) {
    }

    public void pubsubUnsubscribe(String topic) {
    }

    public void realtimestoreSet(String key, String value, RealtimeStoreCallback<String> callback) {
    }

    public void realtimestoreGet(String key, RealtimeStoreCallback<String> callback) {
    }

    public void realtimestoreObserve(String key, RealtimeStoreListener listener) {
    }

    public void realtimestoreStopObservingKey(String key) {
    }

    public void joinCharacter(CharacterConfig config) {
    }

    public void removeCharacter(String interactionId) {
    }

    public void sendCharacterMessage(String interactionId, String message) {
    }

    public void interruptCharacter(String interactionId) {
    }

    public void externalCallRinging() {
    }

    public void externalCallStarted() {
    }

    public void externalCallHangup() {
    }
}
