/*
 * Meeting is the app's handle on one meeting session. It mirrors participant, character and
 * presenter state from room events and forwards app calls to the shared room client. Room events
 * arrive through roomEventListener, which is registered in the constructor. Most handlers first
 * update the participants or characters maps, the local participant's streams or
 * activePresenterId, and then post a loop over the registered MeetingEventListeners to the main
 * handler. Most app actions must pass a MeetingStateGuard check before they reach
 * Singleton.roomClient; a blocked action returns silently, releases a supplied custom track, or
 * reports the reason through the caller's callback. The inner PubSub and RealtimeStore classes
 * register their own room listeners and keep per-topic or per-key listener lists.
 */
package live.videosdk.rtc.android;

import android.content.Intent;

import io.github.crow_misia.mediasoup.Consumer;
import io.github.crow_misia.mediasoup.Producer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.agent.AgentParticipant;
import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.character.Character;
import live.videosdk.rtc.android.character.CharacterConfig;
import live.videosdk.rtc.android.character.CharacterEventHandler;
import live.videosdk.rtc.android.lib.AppRTCAudioManager;
import live.videosdk.rtc.android.lib.LeaveReason;
import live.videosdk.rtc.android.lib.MeetingMode;
import live.videosdk.rtc.android.lib.MeetingState;
import live.videosdk.rtc.android.lib.PubSubMessage;
import live.videosdk.rtc.android.lib.QualityLimitationState;
import live.videosdk.rtc.android.lib.QualityLimitationType;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.lv.SupplierMutableLiveData;
import live.videosdk.rtc.android.lib.model.Consumers;
import live.videosdk.rtc.android.lib.model.Peer;
import live.videosdk.rtc.android.lib.model.Peers;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.EventCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.lib.tracing.SpanScope;
import live.videosdk.rtc.android.lib.transcription.PostTranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionConfig;
import live.videosdk.rtc.android.lib.transcription.TranscriptionText;
import live.videosdk.rtc.android.listeners.MeetingEventListener;
import live.videosdk.rtc.android.listeners.MicRequestListener;
import live.videosdk.rtc.android.listeners.PubSubMessageListener;
import live.videosdk.rtc.android.listeners.RealtimeStoreCallback;
import live.videosdk.rtc.android.listeners.RealtimeStoreListener;
import live.videosdk.rtc.android.listeners.RelayRequestListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;
import live.videosdk.rtc.android.listeners.WebcamRequestListener;
import live.videosdk.rtc.android.mediaDevice.AudioDeviceInfo;
import live.videosdk.rtc.android.model.LivestreamOutput;
import live.videosdk.rtc.android.model.PubSubMessageDropInfo;
import live.videosdk.rtc.android.model.PubSubPublishOptions;
import live.videosdk.rtc.android.model.PubSubSubscribeOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Meeting.
 *
 */
public class Meeting {

    /**
     * Live data taken from the room store in the constructor and handed out by getPeers;
     * onRemoveParticipantFroSwitchMeeting reads its peer list to emit a removal for each peer.
     */
    private final SupplierMutableLiveData<Peers> peers;
    /**
     * Live data taken from the room store in the constructor; in this class it is only handed out
     * through getConsumers.
     */
    private final SupplierMutableLiveData<Consumers> consumers;
    private final String meetingId;
    /**
     * Id of the participant whose share stream is active, or null. It is set when a "share"
     * producer or consumer is added and cleared when that stream is removed or its owner leaves.
     * Posted lambdas read this field when they run, not when they are posted, so listeners receive
     * the value current on the main handler at that moment.
     */
    private String activePresenterId;
    /**
     * Remote participants keyed by the peer id given to onPeerAdd. Handlers check the local
     * participant separately before looking here. The map is a ConcurrentHashMap, so
     * getParticipants can copy it while room callbacks add or remove entries.
     */
    private final Map<String,Participant> participants = new ConcurrentHashMap<>();
    /**
     * Characters keyed by character id, filled by characterEventHandler.onInitCharacter and
     * onCharacterAdd and emptied by onCharacterRemove; consumers whose peer id is not a
     * participant are looked up here.
     */
    private final Map<String,Character> characters = new ConcurrentHashMap<>();
    /**
     * Every posted delivery loop iterates a snapshot of this CopyOnWriteArrayList, so a listener
     * that adds or removes listeners during a callback does not disturb the loop in progress.
     * Duplicates are kept, so a listener added twice gets every event twice.
     */
    private final List<MeetingEventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Supplied by the caller. Local producer streams, mode changes and E2EE state for the local
     * peer are applied to this object instead of to the participants map.
     */
    private final Participant localParticipant;
    /**
     * Assigned in the constructor's try block; it stays null if an exception is thrown before it
     * is created.
     */
    public PubSub pubSub;
    /**
     * Assigned in the constructor's try block right after pubSub; it stays null if an exception is
     * thrown before it is created.
     */
    public RealtimeStore realtimeStore;
    /**
     * Registered with Singleton in the constructor. When a character is initialised it is recorded
     * in the characters map under its own id before the superclass handling runs; a null character
     * is not stored but is still passed to super.
     */
    public final CharacterEventHandler characterEventHandler = new CharacterEventHandler() {

        @Override
        public void onInitCharacter(Character character) {
            if(character != null){
                characters.put(character.getCharacterId(),character);
            }
            super.onInitCharacter(character);
        }
    };
    /**
     * Receives every room event for this meeting and is registered in the constructor after the
     * global listener list is cleared. State changes happen at once on the calling thread, while
     * delivery to MeetingEventListeners is posted to Singleton.getMainHandler(), so app callbacks
     * run later on that handler's thread.
     */
    private final RoomEventListener roomEventListener = new RoomEventListener() {

        @Override
        public void onMeetingJoined(){
            // Posting moves the app callback off the room client's thread; the listener list is
            // read when the task runs.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMeetingJoined();
            });
        }

        @Override
        public void onRemoveParticipantFroSwitchMeeting(){
            // Iterates a copy of the room store's peer list, so changes made to the store by the
            // onPeerRemove calls below do not affect this loop.
            List<Peer> list = new ArrayList<>(peers.getValue().getAllPeers());
            for (Peer peer: list) {
                // Each peer is reported to each room listener in Singleton.getListeners(). These
                // include this Meeting's own roomEventListener, whose onPeerRemove drops the peer
                // from participants and fires onParticipantLeft with LeaveReason.UNKNOWN and no
                // span scope.
                for (RoomEventListener listener : Singleton.getListeners())
                    listener.onPeerRemove(peer.getId(), null, LeaveReason.UNKNOWN);
            }

        }

        @Override
        public void onMeetingJoined(String switchRoomId){
            // Variant used after a room switch; the target room id is passed on to each listener
            // unchanged.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMeetingJoined(switchRoomId);
            });
        }

        @Override
        public void onMeetingLeft(LeaveReason reason){
            Singleton.getMainHandler().post(() -> {
                // Each listener receives both overloads in order, the no-argument onMeetingLeft
                // first and then onMeetingLeft(reason), so a listener that overrides both is
                // called twice per leave.
                for (MeetingEventListener listener : eventListeners) {
                    listener.onMeetingLeft();
                    listener.onMeetingLeft(reason);
                }
            });
        }

        @Override
        public void onEntryRequested(String peerId, String peerName) {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onEntryRequested(peerId, peerName);
            });
        }

        @Override
        public void onEntryResponded(String id, String decision,SpanScope parentSpanScope) {
            // The trace is recorded on the calling thread under the caller's span before delivery
            // is posted, so it precedes the app callback.
            SdkTracer.traceEvent("Emitting ENTRY_RESPONDED Event", null,
                    parentSpanScope, ComponentCategory.MEETING, EventCategory.TELEMETRY);

            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onEntryResponded(id, decision);
            });
        }

        @Override
        public void onPeerAdd(String id, JSONObject info, SpanScope parentSpanScope) {
            // Check if this peer is an agent and extract agent metadata
            JSONObject metaData = info.optJSONObject( "metaData");
            // Stays null when info has no metaData object or metaData has no "agent_id" key,
            // because optString is given null as its fallback.
            String agentParticipantId = null;
            if (metaData != null) {
                agentParticipantId = metaData.optString("agent_id", null);
                // The agent keys are removed from the metaData object inside info before info
                // reaches the Participant constructor. For example, metaData
                // {"agent_id":"a1","role":"x"} becomes {"role":"x"}, and "a1" is kept in
                // agentParticipantId.
                metaData.remove("agent_id");
                metaData.remove("enableAgentEvents");
                metaData.remove("agent_name");
                metaData.remove("is_videosdk_agent");
            }

            Participant participant;
            // The "isAgent" flag in info, defaulting to false, picks the subclass. An agent
            // participant can still get a null agent id when metaData lacks "agent_id".
            if (info.optBoolean("isAgent", false)) {
                participant = new AgentParticipant(info, agentParticipantId);
            } else {
                participant = new Participant(info);
            }
            // Keyed by the id argument, not by any id inside info. A repeated id replaces the
            // earlier Participant and still emits onParticipantJoined.
            participants.put(id, participant);
            // The participant variable is assigned in two branches and so is not effectively
            // final; the lambda needs this final copy.
            Participant finalParticipant = participant;
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onParticipantJoined(finalParticipant);
            });
        }

        @Override
        public void onPeerRemove(String id, SpanScope parentSpanScope, LeaveReason reason) {
            // An id with no participant produces no state change and no event.
            Participant participant = participants.get(id);
            if (participant != null) {
                participants.remove(id);
                // When a key provider with a non-empty per-peer key map exists, the leaving peer's
                // key entry is dropped; each part of the condition is checked before the map is
                // touched.
                if(VideoSDK.getKeyProvider() != null && VideoSDK.getKeyProvider().keyMap != null && !VideoSDK.getKeyProvider().keyMap.isEmpty()){
                    VideoSDK.getKeyProvider().keyMap.remove(id);
                }
                // Each listener receives both onParticipantLeft overloads, the one without a
                // reason first.
                Singleton.getMainHandler().post(() -> {
                    for (MeetingEventListener listener : eventListeners) {
                        listener.onParticipantLeft(participant);
                        listener.onParticipantLeft(participant, reason);
                    }
                });

                // If the leaving participant was presenting, the presenter is cleared and
                // onPresenterChanged is posted; the listener sees the field's value at run time,
                // which is null unless a new share arrived in between.
                if (participant.getId().equals(activePresenterId)) {
                    activePresenterId = null;

                    SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null,
                            parentSpanScope, ComponentCategory.MEETING, EventCategory.TELEMETRY);

                    Singleton.getMainHandler().post(() -> {
                        for (MeetingEventListener listener : eventListeners)
                            listener.onPresenterChanged(activePresenterId);
                    });
                }
            }
        }

        @Override
        public void onProducerAdd(Producer producer, SpanScope parentSpanScope) {
            // The local producer is wrapped in a Stream and attached to the local participant
            // before the share check.
            Stream stream = new Stream(producer);
            localParticipant.addStream(stream);

            // A "share" producer makes the local participant the presenter, replacing any earlier
            // presenter id.
            if (stream.getKind().equals("share")) {
                activePresenterId = localParticipant.getId();

                SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null,
                        parentSpanScope, ComponentCategory.MEETING, EventCategory.TELEMETRY);

                Singleton.getMainHandler().post(() -> {
                    for (MeetingEventListener listener : eventListeners)
                        listener.onPresenterChanged(activePresenterId);
                });
            }
        }

         @Override
        public void onProducerRemove(String producerId, SpanScope parentSpanScope) {
             // deleteStream returns the removed Stream or null for an unknown producer id; a null
             // result skips the presenter update.
             Stream stream = localParticipant.deleteStream(producerId);

            if (stream !=null &&  stream.getKind().equals("share")) {
                activePresenterId = null;

                SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null,
                        parentSpanScope, ComponentCategory.MEETING, EventCategory.TELEMETRY);

                Singleton.getMainHandler().post(() -> {
                    for (MeetingEventListener listener : eventListeners)
                        listener.onPresenterChanged(activePresenterId);
                });
            }
        }

        @Override
        public void onConsumerAdd(String peerId, String type, Consumer consumer, SpanScope parentSpanScope) {

            // A consumer for a known participant is attached to that participant. Otherwise it is
            // offered to a character with the same id, and it is ignored when neither exists.
            Participant participant = participants.get(peerId);

            if (participant != null) {
                Stream stream = new Stream(consumer);
                participant.addStream(stream);
                // Video consumers of non-agent participants get the participant's preferred
                // quality applied on the main handler; video consumers of agent participants keep
                // the room client's quality.
                if (stream.getKind().equals("video") && !(participant instanceof AgentParticipant)) {
                    Singleton.getMainHandler().post(() -> Singleton.roomClient.setConsumerQuality(stream.getId(), participant.getQuality()));
                }

                // A share consumer makes its owner the presenter; when several shares arrive, the
                // most recent one wins.
                if (stream.getKind().equals("share")) {
                    activePresenterId = participant.getId();

                    SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null,
                            parentSpanScope, ComponentCategory.MEETING, EventCategory.TELEMETRY);

                    Singleton.getMainHandler().post(() -> {
                        for (MeetingEventListener listener : eventListeners)
                            listener.onPresenterChanged(activePresenterId);
                    });
                }
            } else {
                Character character = characters.get(peerId);
                if (character != null) {
                    Stream stream = new Stream(consumer);
                    // Character streams are attached without any event to MeetingEventListeners.
                    character.addStream(stream);
                }
            }
        }

        @Override
        public void onConsumerRemove(String peerId, String consumerId, SpanScope parentSpanScope) {
            Participant participant = participants.get(peerId);
            if (participant != null) {
                // deleteStream returns null for an unknown consumer id, and a null result skips
                // the presenter update.
                Stream stream = participant.deleteStream(consumerId);

                // Removing a share consumer clears the presenter and posts onPresenterChanged.
                if (stream != null && stream.getKind().equals("share")) {
                    activePresenterId = null;

                    SdkTracer.traceEvent("Emitting PRESENTER_CHANGED Event", null,
                            parentSpanScope, ComponentCategory.MEETING, EventCategory.TELEMETRY);

                    Singleton.getMainHandler().post(() -> {
                        for (MeetingEventListener listener : eventListeners)
                            listener.onPresenterChanged(activePresenterId);
                    });
                }
            }else{
                Character character = characters.get(peerId);
                if(character != null){
                    // Removing a character's stream updates only the character and emits no
                    // meeting event.
                    character.deleteStream(consumerId);
                }
            }
        }

        @Override
        public void onSpeakerChanged(String peerId) {
            // Pass-through event: the peer id is forwarded unchanged to each listener on the main
            // handler.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onSpeakerChanged(peerId);
            });
        }


        @Override
        public void onRecordingStateChanged(String status) {
            // The status string is forwarded unchanged, with no local state kept.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onRecordingStateChanged(status);
            });
        }

        @Override
        public void onTranscriptionStateChanged(JSONObject data) {
            // The raw JSON data is forwarded unchanged to each listener.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onTranscriptionStateChanged(data);
            });
        }

        @Override
        public void onTranscriptionText(TranscriptionText data) {
            // Traced without a parent span and under the REALTIME category, unlike the TELEMETRY
            // events around it.
            SdkTracer.traceEvent("Emitting TRANSCRIPTION_TEXT Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.REALTIME);

            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onTranscriptionText(data);
            });
        }

        @Override
        public void onRecordingStarted() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onRecordingStarted();
            });
        }

        @Override
        public void onRecordingStopped() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onRecordingStopped();
            });
        }

        @Override
        public void onLivestreamStateChanged(String state) {
            // The state string is forwarded unchanged; start and stop have separate callbacks
            // below.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onLivestreamStateChanged(state);
            });
        }

        @Override
        public void onLivestreamStarted() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onLivestreamStarted();
            });
        }

        @Override
        public void onLivestreamStopped() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onLivestreamStopped();
            });
        }

        @Override
        public void onHlsStarted() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onHlsStarted();
            });
        }

        @Override
        public void onHlsStopped() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onHlsStopped();
            });
        }

        @Override
        public void onHlsStateChanged(JSONObject status) {
            // The HLS status JSON is forwarded unchanged to each listener.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onHlsStateChanged(status);
            });
        }

        @Override
        public void onMicRequested(String peerId, SpanScope parentScope) {
            // A remote peer has asked the local user to enable the mic; the trace is tied to the
            // caller's span.
            SdkTracer.traceEvent("Emitting ENABLE_MIC_REQUESTED Event", null,
                    parentScope, ComponentCategory.MEDIA, EventCategory.TELEMETRY);

            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMicRequested(peerId, new MicRequestListener() {
                        @Override
                        public void accept() {
                            SdkTracer.traceEvent("Accept Request of EnableMic", null,
                                    parentScope, ComponentCategory.MEDIA, EventCategory.TELEMETRY);
                            // Accepting enables the local mic with no custom track, under the
                            // request's span.
                            Singleton.roomClient.enableMic(null, parentScope);
                        }

                        @Override
                        public void reject() {
                            // Rejecting only records a WARN trace; nothing is sent to the room
                            // client.
                            SdkTracer.traceEvent("Reject Request of EnableMic", null,
                                    parentScope, ComponentCategory.MEDIA, EventCategory.WARN);
                        }
                    });
            });
        }

        @Override
        public void onWebcamRequested(String peerId, SpanScope parentSpan) {
            SdkTracer.traceEvent("Emitting ENABLE_WEBCAM_REQUESTED Event", null,
                    parentSpan, ComponentCategory.MEDIA, EventCategory.TELEMETRY);

            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onWebcamRequested(peerId, new WebcamRequestListener() {
                        @Override
                        public void accept() {
                            SdkTracer.traceEvent("Accept Request of EnableWebCam", null,
                                    parentSpan, ComponentCategory.MEDIA, EventCategory.TELEMETRY);
                            Singleton.roomClient.enableCam(null, parentSpan);
                        }

                        @Override
                        public void reject() {
                            SdkTracer.traceEvent("Reject Request of EnableWebCam", null,
                                    parentSpan, ComponentCategory.MEDIA, EventCategory.WARN);
                        }
                    });
            });
        }

        @Override
        public void onExternalCallStarted() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners) {
                    listener.onExternalCallStarted();
                }
            });
        }

        @Override
        public void onExternalCallRinging() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners) {
                    listener.onExternalCallRinging();
                }
            });
        }

        @Override
        public void onExternalCallHangup() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners) {
                    listener.onExternalCallHangup();
                }
            });
        }

        @Override
        public void onError(JSONObject error) {
            // The error JSON is forwarded unchanged to each listener on the main handler.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners) {
                    listener.onError(error);
                }
            });
        }

        @Override
        public void onMeetingStateChanged(MeetingState state) {
            // The state is forwarded unchanged; the current state is read from the room client by
            // getMeetingState, not from here.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMeetingStateChanged(state);
            });
        }

        @Override
        public void onPeerModeChanged(JSONObject data) {
            try {
                // getString throws JSONException when "peerId" or "mode" is missing, and the catch
                // below logs it. MeetingMode.valueOf needs the exact enum constant name.
                String peerId = data.getString("peerId");
                String modeStr = data.getString("mode");
                MeetingMode mode = MeetingMode.valueOf(modeStr);

                boolean isLocalUser = peerId.equals(localParticipant.getId());

                if (isLocalUser) {
                    // The mode is stored as the enum's string form, so only names that parse into
                    // MeetingMode reach the participant.
                    localParticipant.setMode(mode.toString());
                } else {
                    Participant participant = participants.get(peerId);
                    if (participant != null) {
                        participant.setMode(mode.toString());
                    }
                }

                // Listeners get the raw data object even when the peer id matched no participant.
                Singleton.getMainHandler().post(() -> {
                    for (MeetingEventListener listener : eventListeners) {
                        listener.onParticipantModeChanged(data);
                    }
                });
            } catch (JSONException e) {
                // On a JSONException no mode is applied and no event is posted.
                SdkTracer.error("Error in onPeerModeChanged(): " + e.getMessage(), ComponentCategory.MEETING);
                e.printStackTrace();
            }
        }

        @Override
        public void onPinStateChanged(JSONObject pinStateData) {
            // Traced without a span, then forwarded unchanged to each listener.
            SdkTracer.traceEvent("Emitting PIN_STATE_CHANGED Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);

            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners) {
                    listener.onPinStateChanged(pinStateData);
                }
            });
        }
        @Override
        public void onCharacterAdd(String id,JSONObject character) {
            // An existing Character for the id is reused, so a repeated add re-emits
            // onCharacterJoined with the same object instead of replacing it.
            Character c = characters.get(id);
            if(c == null){
                c = new Character(character);
                characters.put(id,c);
            }
            final Character finalCharacter = c;
            // Two separate posts: MeetingEventListeners run first and the global character event
            // handlers second, since an Android Handler runs posted tasks in order; both receive
            // the same Character.
            Singleton.getMainHandler().post(() -> {
                for(MeetingEventListener listener : eventListeners){
                    listener.onCharacterJoined(finalCharacter);
                }
            });
            Singleton.getMainHandler().post(() -> {
                for(CharacterEventHandler listener : Singleton.getCharacterEventHandlers()){
                    listener.onCharacterJoined(finalCharacter);
                }
            });

            // The trace is recorded on the calling thread after both deliveries are posted.
            SdkTracer.traceEvent("Emitting CHARACTER_JOINED Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
        }

        @Override
        public void onCharacterRemove(String characterId) {
            // An unknown character id produces no event and no trace.
            Character c = characters.get(characterId);
            if(c != null && characters.containsKey(characterId)){
                characters.remove(characterId);
                Singleton.getMainHandler().post(() -> {
                    for(MeetingEventListener listener : eventListeners){
                        listener.onCharacterLeft(c);
                    }
                });
                Singleton.getMainHandler().post(() -> {
                    for(CharacterEventHandler listener : Singleton.getCharacterEventHandlers()){
                        // Global character handlers get onCharacterLeft with no argument, unlike
                        // MeetingEventListeners, which receive the removed character.
                        listener.onCharacterLeft();
                    }
                });
                SdkTracer.traceEvent("Emitting CHARACTER_LEFT Event", (Map<String, String>) null, (SpanScope) null,
                        ComponentCategory.MEETING, EventCategory.TELEMETRY);
            }

        }

        @Override
        public void onWhiteboardStarted(String url) {
            // The whiteboard URL is forwarded unchanged; the trace is recorded after the post.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onWhiteboardStarted(url);
            });
            SdkTracer.traceEvent("Emitting WHITEBOARD_STARTED Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
        }

        @Override
        public void onWhiteboardStopped() {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onWhiteboardStopped();
            });

            SdkTracer.traceEvent("Emitting WHITEBOARD_STOPPED Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
        }

        @Override
        public void onPausedAllStreams(String kind) {
            // The kind string is forwarded as received.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onPausedAllStreams(kind);
            });

            SdkTracer.traceEvent("Emitting PAUSED_ALL_STREAM Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
        }

        @Override
        public void onResumedAllStreams(String kind) {
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onResumedAllStreams(kind);
            });

            SdkTracer.traceEvent("Emitting RESUMED_ALL_STREAM Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
        }

        @Override
        public void onMediaRelayStarted(String meetingId) {
            // The relay's meeting id is attached to the trace as an attribute; the error variant
            // below traces with no attributes.
            Map<String, String> map = new HashMap<>();
            map.put("meetingId",meetingId);
            SdkTracer.traceEvent("Emitting MEDIA_RELAY_STARTED Event",map,(SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMediaRelayStarted(meetingId);
            });
        }

        @Override
        public void onMediaRelayStopped(String meetingId, String reason) {
            Map<String, String> map = new HashMap<>();
            map.put("meetingId",meetingId);
            SdkTracer.traceEvent("Emitting MEDIA_RELAY_STOPPED Event",map,(SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMediaRelayStopped(meetingId, reason);
            });
        }

        @Override
        public void onMediaRelayError(String meetingId, String reason) {
            SdkTracer.traceEvent("Emitting MEDIA_RELAY_ERROR Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.ERROR);
            // The meeting id and reason are forwarded unchanged to each listener.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMediaRelayError(meetingId, reason);
            });
        }

        @Override
        public void onMediaRelayRequestReceived(String peerId, String meetingId, String peerName) {
            SdkTracer.traceEvent("Emitting MEDIA_RELAY_REQUEST_RECEIVED Event", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
            // A peer in another meeting asks to relay media; each listener receives its own
            // RelayRequestListener.
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMediaRelayRequestReceived(peerId, meetingId, peerName, new RelayRequestListener() {
                        @Override
                        public void accept() {
                            // The guard is checked again when the app answers, since the answer
                            // can come long after the request. A blocked answer is dropped without
                            // a reply to the room client.
                            if (!MeetingStateGuard.allows("RelayRequestReceived.accept")) return;
                            SdkTracer.traceEvent("Accept Request of MediaRelay", (Map<String, String>) null, (SpanScope) null,
                                    ComponentCategory.TRANSPORT, EventCategory.TELEMETRY);
                            // The answer is sent as the string "allowed" together with the
                            // requesting peer and meeting ids.
                            Singleton.roomClient.handleRelayRequestResponse("allowed", peerId, meetingId);
                        }

                        @Override
                        public void reject() {
                            if (!MeetingStateGuard.allows("RelayRequestReceived.reject")) return;
                            SdkTracer.traceEvent("Reject Request of MediaRelay", (Map<String, String>) null, (SpanScope) null,
                                    ComponentCategory.TRANSPORT, EventCategory.WARN);
                            // A rejection is sent as the string "denied".
                            Singleton.roomClient.handleRelayRequestResponse("denied", peerId, meetingId);
                        }
                    });
            });
        }

        @Override
        public void onMediaRelayRequestResponse(String decidedBy, String decision) {
            // The deciding peer and the decision are both recorded as trace attributes.
            Map<String, String> map = new HashMap<>();
            map.put("decidedBy",decidedBy);
            map.put("decision",decision);
            SdkTracer.traceEvent("Emitting MEDIA_RELAY_REQUEST_RESPONSE Event",map,(SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
            Singleton.getMainHandler().post(() -> {
                for (MeetingEventListener listener : eventListeners)
                    listener.onMediaRelayRequestResponse(decidedBy, decision);
            });
        }

        @Override
        public void onE2eeStateChanged(E2EEState state, String kind, String peerId) {
            // The local peer is handled first; remote peers that are not in the map are ignored.
            boolean isLocal = localParticipant.getId().equals(peerId);
            if (isLocal) {
                localParticipant.e2eeListener(state, kind);
            } else {
                Participant participant = participants.get(peerId);
                if (participant != null) {
                    participant.e2eeListener(state, kind);
                }
            }
            // The superclass handling runs in all cases, after the participant update.
            super.onE2eeStateChanged(state, kind, peerId);
        }

        @Override
        public void onQualityLimitation(QualityLimitationType type, QualityLimitationState state) {
            // The limitation type and state are forwarded unchanged to each listener.
            Singleton.getMainHandler().post(() -> {
                for(MeetingEventListener listener : eventListeners){
                    listener.onQualityLimitation(type,state);
                }
            });
        }

        @Override
        public void onStreamStateChanged(StreamState state, String peerId, String streamId) {
            // Only participants in the map receive the update, and unknown peer ids are ignored.
            // MeetingEventListeners get no event here.
            Participant participant = participants.get(peerId);
            if (participant != null) {
                participant.onStreamStateChanged(state, peerId, streamId);
            }
        }

        // ── Agent lifecycle callbacks ──

        @Override
        public void onAgentStateChanged(String participantId, String state) {
            // instanceof is false for null, so unknown ids and non-agent participants are ignored.
            Participant participant = participants.get(participantId);
            if (participant instanceof AgentParticipant) {
                AgentState newState;
                try {
                    // Upper-casing with Locale.ROOT keeps the result the same on every device
                    // locale, so "idle" becomes "IDLE" and maps to AgentState.IDLE. Any name that
                    // matches no constant also falls back to IDLE.
                    newState = AgentState.valueOf(state.toUpperCase(java.util.Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    newState = AgentState.IDLE;
                }
                ((AgentParticipant) participant).handleAgentStateChanged(newState);
            }
        }

        @Override
        public void onAgentTranscription(String speakerId, JSONObject data) {
            // Find the speaker participant (could be user or agent)
            Participant speaker = null;
            // The speaker is the local participant, a known remote participant, or null; a null
            // speaker is still passed on with the segment.
            boolean isLocal = localParticipant.getId().equals(speakerId);
            if (isLocal) {
                speaker = localParticipant;
            } else if (participants.containsKey(speakerId)) {
                speaker = participants.get(speakerId);
            }

            // The segment is parsed once and the same object is shared by every agent.
            TranscriptionSegment segment = TranscriptionSegment.fromJSON(data);

            // Every agent participant receives every transcription segment, whichever participant
            // spoke.
            for (Participant p : participants.values()) {
                if (p instanceof AgentParticipant) {
                    ((AgentParticipant) p).handleTranscriptionReceived(segment, speaker);
                }
            }
        }

        @Override
        public void onAgentMetrics(JSONObject data) {
            // The metrics JSON is broadcast unchanged to every agent participant.
            for (Participant p : participants.values()) {
                if (p instanceof AgentParticipant) {
                    ((AgentParticipant) p).handleAgentMetrics(data);
                }
            }
        }

        @Override
        public void onCodecChanged(
                String unsupportedCodec,
                String currentCodec,
                String previousCodec,
                String kind,
                String participantId) {
            // The whole block runs on the main handler, so the participant lookup reflects the map
            // when the task runs.
            Singleton.getMainHandler().post(() -> {
                try {
                    // A null participantId, or one not in the map, leaves the triggering
                    // participant null.
                    Participant triggeringParticipant =
                            participantId != null ? participants.get(participantId) : null;
                    // Each codec string is converted through parseCodec, so unknown or null names
                    // become null fields rather than errors.
                    CodecChangeInfo info = new CodecChangeInfo(
                            parseCodec(unsupportedCodec),
                            parseCodec(currentCodec),
                            parseCodec(previousCodec),
                            kind,
                            triggeringParticipant);
                    for (MeetingEventListener listener : eventListeners) {
                        listener.onCodecChanged(info);
                    }
                } catch (Exception e) {
                    SdkTracer.warn(
                            "onCodecChanged: app listener threw: " + e.getMessage(),
                            ComponentCategory.MEDIA);
                }
            });
        }
    };

    /**
     * Default kinds used by requestMediaRelay when the caller passes null userKinds.
     */
    List<String> kinds = Arrays.asList("audio", "video", "share");

    /**
     * Instantiates a new Meeting.
     *
     * @param meetingId        the meeting id
     * @param localParticipant the local participant
     */
    public Meeting(String meetingId, Participant localParticipant) {
        this.meetingId = meetingId;
        this.localParticipant = localParticipant;
        // The peers and consumers live data are the room store's own objects, so getPeers and
        // getConsumers expose shared state.
        peers = Singleton.roomStore.getPeers();
        consumers = Singleton.roomStore.getConsumers();
        try {
            // The global room listener list is cleared before PubSub and RealtimeStore are
            // created. Their listeners and roomEventListener are therefore the only ones
            // registered afterward, and listeners left by any earlier Meeting are dropped.
            Singleton.getListeners().clear();
            eventListeners.clear();
            pubSub = new PubSub();
            realtimeStore  = new RealtimeStore();
            // Registered after the inner classes, so on each room event the PubSub and
            // RealtimeStore listeners come before this one in the global list.
            Singleton.addRoomEventListener(roomEventListener);
            Singleton.addCharacterEventHandler(characterEventHandler);
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the Meeting is still created, possibly
            // without pubSub or realtimeStore.
            SdkTracer.error("Meeting: "+e.getMessage(), ComponentCategory.MEETING);
        }
    }

    public void addEventListener(MeetingEventListener listener) {
        // A null listener is refused with an error trace instead of an exception.
        if (listener != null) {
            eventListeners.add(listener);
            SdkTracer.traceEvent("Listener added to Meeting", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
        } else {
            SdkTracer.error("Not able to add Listener because it is null", ComponentCategory.MEETING);
        }
    }

    public void removeEventListener(MeetingEventListener listener) {
        if (listener != null) {
            SdkTracer.traceEvent("Listener removed from Meeting", (Map<String, String>) null, (SpanScope) null,
                    ComponentCategory.MEETING, EventCategory.TELEMETRY);
            // Removes the first occurrence only, so a listener added twice must be removed twice.
            eventListeners.remove(listener);
        } else {
            SdkTracer.error("Not able to remove Listener because it is null", ComponentCategory.MEETING);
        }
    }

    public void removeAllListeners() {
        SdkTracer.traceEvent("All Listeners removed from Meeting", (Map<String, String>) null, (SpanScope) null,
                ComponentCategory.MEETING, EventCategory.TELEMETRY);

        // Clears only this Meeting's app listeners; the room listeners registered with Singleton
        // stay in place.
        eventListeners.clear();
    }

    /** Parses a codec name delivered in onCodecChanged; returns null when it is unknown. */
    private static VideoCodec parseCodec(String value) {
        // A null name yields null without a warning.
        if (value == null) return null;
        try {
            // The name is upper-cased before the enum lookup, so the match ignores case. A name
            // with no match is logged as a warning and yields null instead of throwing.
            return VideoCodec.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            SdkTracer.warn(
                    "onCodecChanged: unknown codec name \"" + value + "\", not in VideoCodec enum",
                    ComponentCategory.MEDIA);
            return null;
        }
    }

    public Character createCharacter(CharacterConfig characterConfig){
        // The new character is not put in the characters map here; that map is filled by
        // characterEventHandler and onCharacterAdd.
        return (new Character(characterConfig));
    }

    /**
     * Returns true when end-to-end encryption is active (a shared key or
     * per-peer keys are set on the key provider).
     */
    public boolean isE2eeEnabled() {
        // True when a key provider exists and it has either a shared key or at least one per-peer
        // key.
        return VideoSDK.getKeyProvider() != null
                && (VideoSDK.getKeyProvider().sharedKey != null
                || !VideoSDK.getKeyProvider().keyMap.isEmpty());
    }

    /**
     * Joins the meeting.
     */
    public void join() {
        // Join is not checked by MeetingStateGuard.
        Singleton.roomClient.join();
    }

    /**
     * Leaves the meeting.
     */
    public void leave() {
        // Leave uses its own allowsLeave check and reports MANUAL_LEAVE_CALLED as the reason.
        if (!MeetingStateGuard.allowsLeave()) return;
        Singleton.roomClient.close(null, LeaveReason.MANUAL_LEAVE_CALLED);
    }

    public void end() {
        // Asks the room client to close the room through closeRoom, not close.
        if (!MeetingStateGuard.allows("end")) return;
        Singleton.roomClient.closeRoom();
    }

    /**
     * Mutes mic.
     */
    public void muteMic() {
        if (!MeetingStateGuard.allows("muteMic")) return;
        // The two nulls mean no custom track and no parent span.
        Singleton.roomClient.disableMic(null, null);
    }

    /**
     * Un-mutes mic.
     */
    public void unmuteMic() {
        if (!MeetingStateGuard.allows("unmuteMic")) return;
        // Enables the mic with the room client's own track and no parent span.
        Singleton.roomClient.enableMic(null, null);
    }

    /**
     * Un-mutes mic with a caller-supplied audio track.
     *
     * <p>If the meeting state does not allow it, the supplied track is released.
     *
     * @param customTrack a {@link CustomStreamTrack} with {@code kind=audio}
     */
    public void unmuteMic(CustomStreamTrack customTrack) {
        // When blocked, the caller's track is released, so it is not left open; false is passed as
        // the release call's second argument.
        if (!MeetingStateGuard.allows("unmuteMic")) {
            Singleton.roomClient.releaseAudioTrack(customTrack, false);
            return;
        }
        Singleton.roomClient.enableMic(customTrack, null);
    }

    /**
     * Disables local webcam.
     */
    public void disableWebcam() {
        if (!MeetingStateGuard.allows("disableWebcam")) return;
        // Disables the camera with no custom track and no parent span.
        Singleton.roomClient.disableCam(null, null);
    }

    /**
     * Enables local webcam.
     */
    public void enableWebcam() {
        if (!MeetingStateGuard.allows("enableWebcam")) return;
        Singleton.roomClient.enableCam(null, null);
    }

    /**
     * Enables local webcam with a caller-supplied video track.
     *
     * <p>If the meeting state does not allow it, the supplied track is released.
     */
    public void enableWebcam(CustomStreamTrack customTrack) {
        if (!MeetingStateGuard.allows("enableWebcam")) {
            // When blocked, the caller's camera track is released before returning.
            Singleton.roomClient.releaseCameraTrack(customTrack);
            return;
        }
        Singleton.roomClient.enableCam(customTrack, null);
    }

    /**
     * Stops screen share.
     */
    public void disableScreenShare() {
        if (!MeetingStateGuard.allows("disableScreenShare")) return;
        Singleton.roomClient.disableShare();
    }

    /**
     * Starts screen share
     *
     * @param data intent for screen share
     */
    public void enableScreenShare(Intent data, Boolean enableAudio) {
        if (!MeetingStateGuard.allows("enableScreenShare")) return;
        // The Intent and the audio flag are passed unchanged to the room client.
        Singleton.roomClient.enableShare(data, enableAudio);
    }

    /**
     * Starts screen share with a {@link CustomStreamTrack} which is already created.
     * @param customTrack the {@link CustomStreamTrack} instance which will be used instead of default screen share
     */
    public void enableScreenShare(CustomStreamTrack customTrack, Boolean enableAudio) {
        if (!MeetingStateGuard.allows("enableScreenShare")) {
            // When blocked, the caller's share track is released before returning.
            Singleton.roomClient.releaseShareTrack(customTrack);
            return;
        }
        Singleton.roomClient.enableShare(customTrack, enableAudio);
    }

    /**
     * Sends chat message.
     *
     * @throws Exception the exception
     */
    public void sendChatMessage() throws Exception {
        throw new Exception("Method not implemented");
    }
    /**
     * Starts recording
     *
     * @param webhookUrl Post-Meeting Webhook
     */
    public void startRecording(String webhookUrl, String awsDirPath, JSONObject config, PostTranscriptionConfig transcription) {
        if (!MeetingStateGuard.allows("startRecording")) return;
        // All four arguments are forwarded unchanged; null handling is left to the room client.
        Singleton.roomClient.startRecording(webhookUrl, awsDirPath, config, transcription);
    }

    /**
     * Stops recording
     *
     */
    public void stopRecording() {
        if (!MeetingStateGuard.allows("stopRecording")) return;
        Singleton.roomClient.stopRecording();
    }

    /**
     * Starts livestream
     *
     */
    public void startLivestream(List<LivestreamOutput> outputs, JSONObject config) {
        if (!MeetingStateGuard.allows("startLivestream")) return;
        // The outputs list and config are forwarded unchanged.
        Singleton.roomClient.startLivestream(outputs, config);
    }

    /**
     * Stops livestream
     *
     */
    public void stopLivestream() {
        if (!MeetingStateGuard.allows("stopLivestream")) return;
        Singleton.roomClient.stopLivestream();
    }

    public void startHls(JSONObject hlsConfig, PostTranscriptionConfig postTranscriptionConfig) {
        if (!MeetingStateGuard.allows("startHls")) return;
        // The HLS config and post-transcription config are forwarded unchanged.
        Singleton.roomClient.startHls(hlsConfig, postTranscriptionConfig);
    }

    public void stopHls() {
        if (!MeetingStateGuard.allows("stopHls")) return;
        Singleton.roomClient.stopHls();
    }

    public void changeWebcam() {
        if (!MeetingStateGuard.allows("changeWebcam")) return;
        // The no-argument form leaves the choice of camera to the room client; the overload below
        // names a device id.
        Singleton.roomClient.changeCam();
    }

    public void changeWebcam(String deviceId) {
        if (!MeetingStateGuard.allows("changeWebcam")) return;
        Singleton.roomClient.changeCam(deviceId);
    }

    /**
     * Returns the video codecs available in the meeting.
     *
     * @return list of codec names
     */
    public List<String> getAvailableVideoCodecs() {
        // Not guarded; the list comes straight from the room client.
        return Singleton.roomClient.getAvailableVideoCodecs();
    }

    /**
     * Returns the video codec currently in use.
     *
     * @return active codec name
     */
    public String getActiveVideoCodec() {
        // Not guarded; the value comes straight from the room client.
        return Singleton.roomClient.getActiveVideoCodec();
    }


    /**
     * Changes the local participant's mode.
     *
     */
    public void changeMode(String mode){
        if (!MeetingStateGuard.allows("changeMode")) return;
        // The mode string is passed on unchanged. The local participant's mode is updated later,
        // when onPeerModeChanged arrives.
        Singleton.roomClient.changeMode(mode);
    }

    /**
     * respond Entry
     *
     * @param id the requesting peer id
     * @param decision the decision
     */
    public void respondEntry(String id , String decision){
        if (!MeetingStateGuard.allows("respondEntry")) return;
        // The decision string is forwarded unchanged with the requesting peer's id.
        Singleton.roomClient.respondEntry(id, decision);
    }

    public String getMeetingId() {
        // The id given to the constructor; a room switch does not change it.
        return meetingId;
    }

    /**
     * Gets local participant.
     *
     * @return the local participant
     */
    public Participant getLocalParticipant() {
        // Returns the constructor's object itself, not a copy.
        return localParticipant;
    }


    /**
     * Gets participants.
     *
     * @return the participants
     */
    public Map<String, Participant> getParticipants() {
        // Returns a snapshot HashMap, so later joins and leaves do not change it; the Participant
        // objects inside are shared, not copied.
        return new HashMap<>(participants);
    }

    public Map<String,Character> getCharacters() {
        // Snapshot copy of the characters map; the Character objects are shared.
        return new HashMap<>(this.characters);
    }


    public SupplierMutableLiveData<Peers> getPeers() {
        return peers;
    }

    public SupplierMutableLiveData<Consumers> getConsumers() {
        return consumers;
    }

    /**
     * Returns Mic Devices
     *
     * @return Mic Devices
     */
    public Set<AppRTCAudioManager.AudioDevice> getMics() {
        // Internal devices are converted into a HashSet, so devices that convert to the same value
        // collapse into one and order is not kept.
        Set<AppRTCAudioManager.AudioDevice> mics = new HashSet<>();
        for (live.videosdk.rtc.android.lib.audio.AudioDevice device : Singleton.roomClient.getMics()) {
            mics.add(AppRTCAudioManager.AudioDevice.fromInternal(device));
        }
        return mics;
    }

    /**
     * change Mic Devices
     *
     */
    public void changeMic(AppRTCAudioManager.AudioDevice device, CustomStreamTrack customTrack) {
        if (!MeetingStateGuard.allows("changeMic")) return;
        // The device is converted to the internal audio type before forwarding, together with the
        // optional custom track.
        Singleton.roomClient.changeMic(device.toInternal(), customTrack);
    }

    /**
     * change Mic Devices
     *
     */
    public void changeMic(AppRTCAudioManager.AudioDevice device) {
        if (!MeetingStateGuard.allows("changeMic")) return;
        Singleton.roomClient.changeMic(device.toInternal(), null);
    }

    public void setAudioDeviceChangeListener(AppRTCAudioManager.AudioManagerEvents audioManagerEvents) {
        // The app's listener is wrapped in an adapter that converts device id strings into
        // AudioDevice values with the enum's valueOf.
        VideoSDK.setAudioDeviceChangeListener((selectedDevice, availableDevices) -> {
            // A null audioManagerEvents still installs the adapter, which then ignores every
            // change.
            if (audioManagerEvents != null) {
                try {
                    // Convert internal AudioDeviceInfo to SDK AudioDevice
                    AppRTCAudioManager.AudioDevice selected =
                            AppRTCAudioManager.AudioDevice.valueOf(selectedDevice.getDeviceId());

                    Set<AppRTCAudioManager.AudioDevice> available = new HashSet<>();
                    for (AudioDeviceInfo info : availableDevices) {
                        try {
                            // Unrecognised available devices are skipped one by one, so the
                            // callback can receive a subset of the reported devices.
                            available.add(AppRTCAudioManager.AudioDevice.valueOf(info.getDeviceId()));
                        } catch (IllegalArgumentException ignored) {
                            // Device not recognized, skip.
                        }
                    }
                    audioManagerEvents.onAudioDeviceChanged(selected, available);
                } catch (IllegalArgumentException ignored) {
                    // Selected device not recognized, skip.
                }
            }
        });
    }
    /**
     * start the Transcription
     *
     */
    public void startTranscription(TranscriptionConfig transcriptionConfig) {
        if (!MeetingStateGuard.allows("startTranscription")) return;
        // The transcription config is forwarded unchanged.
        Singleton.roomClient.startTranscription(transcriptionConfig);
    }

    /**
     * stop the Transcription
     *
     */
    public void stopTranscription() {
        if (!MeetingStateGuard.allows("stopTranscription")) return;
        Singleton.roomClient.stopTranscription();
    }

    /**
     * 
     * upload the base64 file
     *
     * @param base64Data It is base64data you want to upload.
     * @param token It is required to upload the file.
     * @param fileName It is name of the file you want to upload.
     * @param listener on file upload.
     *
     */
    public void uploadBase64File(String base64Data, String token, String fileName, TaskCompletionListener<String, String> listener) {
        // blockedReason returns null when the action is allowed, or else a message that is
        // reported through the listener.
        String blocked = MeetingStateGuard.blockedReason("uploadBase64File");
        if (blocked != null) {
            listener.onError(blocked);
            return;
        }
        // The checks run in order: base64Data, then token, then fileName. Only the first failure
        // is reported, and the upload starts only when all three are non-empty.
        if(base64Data == null || base64Data.isEmpty()){
            listener.onError("please provide base64Data to upload a file");
        }else if(token == null || token.isEmpty()){
            listener.onError("please provide token to upload a file");
        }else if(fileName == null || fileName.isEmpty()){
            listener.onError("please provide fileName to upload a file");
        }else{
            Singleton.roomClient.uploadBase64File(base64Data,token,fileName,listener);
        }
    }

    /**
     *
     * fetch the base64 file
     *
     * @param url It is the file's url which is to be fetched.
     * @param token It is required to fetch the file.
     * @param listener on file fetch.
     *
     */
    public void fetchBase64File(String url, String token, TaskCompletionListener<String, String> listener) {
        // A blocked state is reported through the listener instead of being dropped silently.
        String blocked = MeetingStateGuard.blockedReason("fetchBase64File");
        if (blocked != null) {
            listener.onError(blocked);
            return;
        }
        // url is checked before token; only the first failure is reported.
        if(url == null || url.isEmpty()){
            listener.onError("please provide url to fetch file");
        }else if(token == null || token.isEmpty()){
            listener.onError("please provide token to fetch file");
        }else{
            Singleton.roomClient.fetchBase64File(url,token,listener);
        }
    }

    /**
     * start the whiteboard
     *
     */
    public void startWhiteboard() {
        if (!MeetingStateGuard.allows("startWhiteboard")) return;
        // Forwarded only when the guard allows it; the start event comes back through
        // onWhiteboardStarted.
        Singleton.roomClient.startWhiteboard();
    }

    /**
     * stop the whiteboard
     *
     */
    public void stopWhiteboard() {
        if (!MeetingStateGuard.allows("stopWhiteboard")) return;
        Singleton.roomClient.stopWhiteboard();
    }

    /**
     * Pauses all streams
     *
     * @param kind audio | video | share
     */
    public void pauseAllStreams(String kind) {
        if (!MeetingStateGuard.allows("pauseAllStreams")) return;
        // The kind string is forwarded unchanged; the no-argument overloads pass "all".
        Singleton.roomClient.pauseAllConsumers(kind);
    }

    /**
     * Resumes all streams
     *
     * @param kind audio | video | share
     */
    public void resumeAllStreams(String kind) {
        if (!MeetingStateGuard.allows("resumeAllStreams")) return;
        // The kind string is forwarded unchanged.
        Singleton.roomClient.resumeAllConsumers(kind);
    }

    /**
     * Pauses all streams (video, audio and share)
     */
    public void pauseAllStreams() {
        if (!MeetingStateGuard.allows("pauseAllStreams")) return;
        Singleton.roomClient.pauseAllConsumers("all");
    }

    /**
     * Resumes all streams (video, audio and share)
     */
    public void resumeAllStreams() {
        if (!MeetingStateGuard.allows("resumeAllStreams")) return;
        Singleton.roomClient.resumeAllConsumers("all");
    }

    /**
     * Requests media relay to another meeting
     * @param destinationMeetingId Target meeting ID
     * @param token Token; the SDK token is used when null
     * @param userKinds List of kinds; audio, video and share when null
     */
    public void requestMediaRelay(String destinationMeetingId, String token, List<String> userKinds) {
        // The guard is checked before argument validation, so a blocked call returns quietly even
        // with a missing destination id; switchTo checks in the opposite order.
        if (!MeetingStateGuard.allows("requestMediaRelay")) return;
        if (destinationMeetingId == null || destinationMeetingId.isEmpty()) {
            throw new IllegalArgumentException("Missing required parameter: destinationMeetingId. Please provide a valid destination meeting ID to request media relay.");
        }
        // Only null falls back to the SDK token; an empty string token is forwarded as it is.
        String finalToken = token != null ? token : VideoSDK.getToken();
        // With null userKinds, the audio, video and share kinds from the kinds field are relayed.
        List<String> finalUserKinds = userKinds != null ? userKinds : kinds;
        Singleton.roomClient.requestMediaRelay(destinationMeetingId, finalToken, finalUserKinds);
    }

    /**
     * Stops media relay
     * @param destinationMeetingId Target meeting ID
     */
    public void stopMediaRelay(String destinationMeetingId) {
        // As in requestMediaRelay, the guard is checked before the id, so a blocked call with a
        // missing id returns without throwing.
        if (!MeetingStateGuard.allows("stopMediaRelay")) return;
        if (destinationMeetingId == null || destinationMeetingId.isEmpty()) {
            throw new IllegalArgumentException("Missing required parameter: destinationMeetingId. Please provide a valid destination meeting ID to stop media relay.");
        }
        Singleton.roomClient.stopMediaRelay(destinationMeetingId);
    }

    /**
     * Enables adaptive subscriptions
     */
    public void enableAdaptiveSubscriptions() {
        if (!MeetingStateGuard.allows("enableAdaptiveSubscriptions")) return;
        // Forwarded only when the guard allows it.
        Singleton.roomClient.enableAdaptiveSubscriptions();
    }

    /**
     * Disables adaptive subscriptions
     */
    public void disableAdaptiveSubscriptions() {
        if (!MeetingStateGuard.allows("disableAdaptiveSubscriptions")) return;
        Singleton.roomClient.disableAdaptiveSubscriptions();
    }

    /**
     * Switch to another meeting
     * @param meetingId Target meeting ID
     * @param token VideoSDK token
     */
    public void switchTo(String meetingId, String token) {
        // The id is validated before the guard, so an invalid id throws even when the meeting
        // state would block the switch.
        if (meetingId == null || meetingId.isEmpty()) {
            throw new IllegalArgumentException("meetingId must not be null or empty. Please provide a valid meeting ID.");
        }
        if (!MeetingStateGuard.allows("switchTo")) return;
        String finalToken = token != null ? token : VideoSDK.getToken();
        // The local participant's id goes with the request, and a null token falls back to the SDK
        // token.
        Singleton.roomClient.switchTo(meetingId,  localParticipant.getId(), finalToken);
    }

    public void switchTo(String meetingId) {
        if (meetingId == null || meetingId.isEmpty()) {
            throw new IllegalArgumentException("meetingId must not be null or empty. Please provide a valid meeting ID.");
        }
        if (!MeetingStateGuard.allows("switchTo")) return;
        // This overload always uses the SDK token.
        Singleton.roomClient.switchTo(meetingId,  localParticipant.getId(), VideoSDK.getToken());
    }


    /**
     * get MeetingState
     *
     */
    public MeetingState getMeetingState(){
        // Not guarded; the state is read from the room client each time.
        return Singleton.roomClient.getMeetingState();
    }
    /**
     * The type Pub sub.
     */
    public class PubSub {

        /**
         * Topic to listener list. Each list is a CopyOnWriteArrayList created in subscribe, so
         * delivery loops are not disturbed by subscribe or unsubscribe during a callback.
         */
        private final Map<String, List<PubSubMessageListener>> pubSubMessageListenersMap = new ConcurrentHashMap<>();

        private PubSub() {
            // Registered with Singleton when the Meeting constructor creates this object, after
            // the global listener list is cleared.
            Singleton.addRoomEventListener(new RoomEventListener() {
                @Override
                public void onPubSubMessage(PubSubMessage pubSubMessage){
                    Singleton.getMainHandler().post(() -> {
                        // The topic is looked up when the task runs, so a listener unsubscribed
                        // before then no longer receives the message.
                        List<PubSubMessageListener> pubSubMessageListeners = pubSubMessageListenersMap.get(pubSubMessage.getTopic());
                        //In case topic is not present
                        if (pubSubMessageListeners == null) return;
                        for (PubSubMessageListener listener : pubSubMessageListeners) {
                            listener.onMessageReceived(pubSubMessage);
                        }
                    });
                }

                @Override
                public void onPubSubBatch(String topic, List<PubSubMessage> messages) {
                    Singleton.getMainHandler().post(() -> {
                        List<PubSubMessageListener> pubSubMessageListeners = pubSubMessageListenersMap.get(topic);
                        if (pubSubMessageListeners == null) return;
                        for (PubSubMessageListener listener : pubSubMessageListeners) {
                            // Each listener gets the whole batch first, then the single messages,
                            // so a listener that handles both sees each message twice.
                            listener.onBatchReceived(messages);
                        }
                        // Each message of the batch is also delivered on its own.
                        for (PubSubMessage msg : messages) {
                            // Messages form the outer loop and listeners the inner loop: with
                            // messages m1 and m2 and listeners A and B, the order is A(m1), B(m1),
                            // A(m2), B(m2), after both batch calls.
                            for (PubSubMessageListener listener : pubSubMessageListeners) {
                                listener.onMessageReceived(msg);
                            }
                        }
                    });
                }

                @Override
                public void onPubSubMessageDrop(String topic, int droppedCount) {
                    Singleton.getMainHandler().post(() -> {
                        List<PubSubMessageListener> pubSubMessageListeners = pubSubMessageListenersMap.get(topic);
                        if (pubSubMessageListeners == null) return;
                        // One drop info object carrying the dropped count is shared by every
                        // listener of the topic.
                        PubSubMessageDropInfo info = new PubSubMessageDropInfo(droppedCount);
                        for (PubSubMessageListener listener : pubSubMessageListeners) {
                            listener.onMessageDrop(info);
                        }
                    });
                }

                @Override
                public void onPubSubReset() {
                    // Drops the subscribe registry on reset.
                    Singleton.getMainHandler().post(pubSubMessageListenersMap::clear);
                }
            });
        }

        /**
         * Publish - message + options.
         * @param topic Pubsub topic
         * @param message Actual message
         * @param pubSubPublishOptions Options
         */
        public void publish(String topic, String message, PubSubPublishOptions pubSubPublishOptions) {
            // Options are converted to JSON or passed as null; this overload sends no payload.
            Singleton.roomClient.pubsubPublish(topic, message, null, pubSubPublishOptions != null
                    ? pubSubPublishOptions.toJSONObject() : null);
        }

        /**
         * Publish - message + optional payload + options.
         * @param topic Pubsub topic
         * @param message Actual message
         * @param payload Structured JSONObject companion
         * @param pubSubPublishOptions Options
         */
        public void publish(String topic, String message, JSONObject payload,
                            PubSubPublishOptions pubSubPublishOptions) {
            // Same as the overload above, with a structured payload sent next to the message.
            Singleton.roomClient.pubsubPublish(topic, message, payload,
                    pubSubPublishOptions != null ? pubSubPublishOptions.toJSONObject() : null);
        }

        /**
         * Subscribe Topic (no options).
         * @param topic Pubsub topic
         * @param pubSubMessageListener Listener
         */
        public void subscribe(String topic, PubSubMessageListener pubSubMessageListener) {
            // Delegates with null options, which skips validation.
            subscribe(topic, pubSubMessageListener, null);
        }

        /**
         * Subscribe Topic with options.
         * @param topic Pubsub topic
         * @param pubSubMessageListener Listener
         * @param options Subscribe options (may be null)
         */
        public void subscribe(String topic, PubSubMessageListener pubSubMessageListener,
                              PubSubSubscribeOptions options) {
            // Validation runs before the registry is touched, so an exception it throws leaves no
            // listener registered.
            if (options != null) options.validate();
            List<PubSubMessageListener> pubSubMessageListeners =
                    pubSubMessageListenersMap.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>());
            // The same listener on the same topic is refused with an exception; different
            // listeners, or the same listener on other topics, are allowed.
            if (pubSubMessageListeners.contains(pubSubMessageListener))
                throw new IllegalArgumentException("You already subscribed to this topic with same listener.");
            // Removes the listener when the subscription is cancelled,
            // so it can be subscribed again.
            Singleton.roomClient.pubsubSubscribe(topic, pubSubMessageListener, options, () -> {
                List<PubSubMessageListener> list = pubSubMessageListenersMap.get(topic);
                if (list != null) list.remove(pubSubMessageListener);
            });
            // The listener is added to the local list only after the room client call returns, so
            // an exception from pubsubSubscribe leaves it unregistered.
            pubSubMessageListeners.add(pubSubMessageListener);
        }

        /**
         * Unsubscribe Topic
         * @param topic Pubsub topic
         * @param pubSubMessageListener Listener
         */
        public void unsubscribe(String topic, PubSubMessageListener pubSubMessageListener) {
            List<PubSubMessageListener> pubSubMessageListeners = pubSubMessageListenersMap.get(topic);
            // In case topic is not present
            if (pubSubMessageListeners == null) return;
            // An unknown topic or listener is ignored. With A and B subscribed, removing A only
            // shortens the list, and removing B then also calls pubsubUnsubscribe. The emptied
            // list stays in the map.
            if (!pubSubMessageListeners.contains(pubSubMessageListener)) return;
            // control for subscription via internal logic
            if (pubSubMessageListeners.size() == 1) Singleton.roomClient.pubsubUnsubscribe(topic);
            // Remove from user-space listener
            pubSubMessageListeners.remove(pubSubMessageListener);
        }
    }

    /**
     * The type RealtimeStore
     */
    public class RealtimeStore {

        /**
         * Key to listener lists, kept in a plain HashMap. It is changed by observe and
         * stopObserving on the caller's thread and read by the posted change handler on the main
         * handler.
         */
        private final Map<String, List<RealtimeStoreListener>> listenersMap = new HashMap<>();

        private RealtimeStore() {
            Singleton.addRoomEventListener(new RoomEventListener() {
                @Override
                public void onRealtimeStoreDataChanged(String key,String val,String peerId){
                    // The changing peer is matched against the local participant first and then
                    // against the map; an unknown peer is reported as a null participant.
                    boolean isMe=localParticipant.getId().equals(peerId);
                    Participant participant =null;
                    if (isMe) {
                     // getOuter() returns the enclosing Meeting, so this is the same object as
                     // localParticipant.
                     participant= getOuter().localParticipant;
                    }
                    else{
                        if(getOuter().participants.containsKey(peerId)){
                           participant = getOuter().participants.get(peerId);
                        }
                    }

                    final Participant finalParticipant = participant;
                    Singleton.getMainHandler().post(() -> {
                        // The key's listeners are looked up when the task runs, so a listener that
                        // stopped observing before then is not called.
                        List<RealtimeStoreListener> realtimeStoreListenerList = listenersMap.get(key);
                        if (realtimeStoreListenerList != null) {
                            // A copy is iterated so that a listener calling stopObserving from
                            // onValueChanged does not change the ArrayList during the loop.
                            List<RealtimeStoreListener> snapshot = new ArrayList<>(realtimeStoreListenerList);
                            for (RealtimeStoreListener listener : snapshot) {
                                listener.onValueChanged(val, finalParticipant);
                            }
                        }
                    });
                }
            });
        }

        public void set(String key, String val, RealtimeStoreCallback<String> callback) {
            String blocked = MeetingStateGuard.blockedReason("set");
            if (blocked != null) {
                // When blocked, a null callback is tolerated and the call simply returns.
                if (callback != null) callback.onError(blocked);
                return;
            }
            // The key checks run in order: null, then empty, then blank; only the first failure is
            // reported.
            if (key == null) {
                callback.onError("The 'key' parameter is required.");
                return;
            }

            if (key.isEmpty()) {
                callback.onError("The 'key' parameter is empty.");
                return;
            }

            // isBlank catches keys made only of whitespace, such as "  ", which pass the isEmpty
            // check.
            if (key.isBlank()) {
                callback.onError("The 'key' parameter is blank.");
                return;
            }

            // A null value skips the size check. The size is counted in UTF-8 bytes, not
            // characters: 600 copies of "é" take 1200 bytes and are refused, while exactly 1024
            // bytes is accepted.
            if (val != null) {
                int sizeInBytes = val.getBytes(StandardCharsets.UTF_8).length;
                if (sizeInBytes > 1024) {
                    callback.onError("Payload too large: " + sizeInBytes + " bytes. " +
                            "Maximum allowed size is 1024 bytes (1KB).");
                    return;
                }
            }

            // The value is sent only after every check passes; the result arrives through the
            // callback.
            Singleton.roomClient.realtimestoreSet(key, val, callback);
        }

        public void get(String key, RealtimeStoreCallback<String> callback) {
            // The same guard and key checks as set, without a size limit.
            String blocked = MeetingStateGuard.blockedReason("get");
            if (blocked != null) {
                if (callback != null) callback.onError(blocked);
                return;
            }
            if (key == null) {
                callback.onError("The 'key' parameter is required.");
                return;
            }

            if (key.isEmpty()) {
                callback.onError("The 'key' parameter is empty.");
                return;
            }
            if (key.isBlank()) {
                callback.onError("The 'key' parameter is blank.");
                return;
            }
            Singleton.roomClient.realtimestoreGet(key, callback);
        }

        /**
         * Observe key - register a listener for a key.
         * @param key RealtimeStore key
         * @param realtimeStoreListener Listener
         */
        public void observe(String key, RealtimeStoreListener realtimeStoreListener) {
            // A null or empty key throws before the guard is checked; a blank key is accepted
            // here, unlike in set and get.
            if (key == null || key.isEmpty()) throw new IllegalArgumentException("The 'key' parameter is required.");
            if (!MeetingStateGuard.allows("observe")) return;
            // A null listener is logged as a warning and ignored, without an exception.
            if (realtimeStoreListener == null) {
                SdkTracer.warn("RealtimeStore: listener is null", ComponentCategory.MEETING);
                return;
            }

            // Computed before the list is created. It is true when the key is absent or its list
            // is empty, which happens after a failed observe left an empty list behind.
            boolean isFirstListenerForKey = !listenersMap.containsKey(key) || listenersMap.get(key).isEmpty();

            if (!listenersMap.containsKey(key)) {
                listenersMap.put(key, new ArrayList<>());
            }

            // A listener already in the key's list is only warned about, so each listener is
            // stored at most once per key.
            if (!listenersMap.get(key).contains(realtimeStoreListener)) {
                listenersMap.get(key).add(realtimeStoreListener);

                if (isFirstListenerForKey) //if only listener to send socket event
                 {
                    try {
                        // Only the first listener for a key triggers realtimestoreObserve. Later
                        // listeners join the local list and are served by the change handler
                        // above.
                        Singleton.roomClient.realtimestoreObserve(key, realtimeStoreListener);
                    } catch (Exception e) {
                        // On failure the listener is removed again, so a retry is treated as the
                        // first listener and re-sends the observe request.
                        listenersMap.get(key).remove(realtimeStoreListener);
                        SdkTracer.error("Failed to observe realtime store for key: " + key + " - " + e.getMessage(), ComponentCategory.MEETING);
                    }
                }
            } else {
                SdkTracer.warn("RealtimeStore: Listener already registered for key: " + key, ComponentCategory.MEETING);
            }

        }

        /**
         * Stop observing a key
         * @param key RealtimeStore key
         * @param realtimeStoreListener Listener
         */
        public void stopObserving(String key, RealtimeStoreListener realtimeStoreListener) {
            // Null arguments are ignored without any trace.
            if (key == null || realtimeStoreListener == null) return;

            if (listenersMap.containsKey(key)) {
                List<RealtimeStoreListener> realtimeStoreListenerList = listenersMap.get(key);
                if (realtimeStoreListenerList != null && realtimeStoreListenerList.contains(realtimeStoreListener)) {
                    realtimeStoreListenerList.remove(realtimeStoreListener);

                    if (realtimeStoreListenerList.isEmpty()) {

                        // The key's entry is removed when its last listener goes, so the next
                        // observe on that key sends a new observe request.
                        listenersMap.remove(key);

                        // The room client is told to stop only when allowsSilently passes; the
                        // local removal above happens in every meeting state.
                        if (MeetingStateGuard.allowsSilently()) {
                            Singleton.roomClient.realtimestoreStopObservingKey(key);
                        }
                    }
                }
            }

        }
        /**
         * Gives the anonymous listener access to the enclosing Meeting, since this inside that
         * listener refers to the listener itself.
         */
        final Meeting getOuter()
        {
            return Meeting.this;
        }
    }
}
