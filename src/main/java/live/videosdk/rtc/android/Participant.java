/*
 * Acts on one meeting member by passing requests to the shared RoomClient in Singleton, keyed by
 * this participant's id. Most actions first ask MeetingStateGuard whether the meeting state allows
 * them and return quietly if it does not. The object keeps a map of its current streams by stream
 * id and a pin state with "cam" and "share" flags. Stream additions and removals, stream state,
 * E2EE and agent events are fanned out to the registered ParticipantEventListeners on the main
 * thread through Singleton's handler. Only the first constructor registers the internal
 * RoomEventListener that forwards consumer pause and resume events.
 */
package live.videosdk.rtc.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.agent.AgentState;
import live.videosdk.rtc.android.lib.Async;
import live.videosdk.rtc.android.lib.JsonUtils;
import live.videosdk.rtc.android.lib.RoomEventListener;
import live.videosdk.rtc.android.lib.StreamState;
import live.videosdk.rtc.android.lib.e2ee.E2EEState;
import live.videosdk.rtc.android.lib.tracing.ComponentCategory;
import live.videosdk.rtc.android.lib.tracing.SdkTracer;
import live.videosdk.rtc.android.listeners.ParticipantEventListener;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Participant {
  private final String id;
  private final String displayName;
  private final boolean isLocal;
  private String mode;
  /**
   * Starts as "high"; setQuality compares against it to skip a request that would change nothing.
   */
  private String quality = "high";

  /**
   * Always holds both flags, each false at construction; pin and unpin change them and send the
   * whole object.
   */
  private JSONObject pinState = new JSONObject();

  /**
   * Keyed by stream id, as set by addStream and read by deleteStream and the stats getters.
   */
  private final Map<String, Stream> streams = new HashMap<>();
  private JSONObject metaData;

  /**
   * Each posted loop walks a snapshot of this list, so listeners can be added or removed while a
   * callback is running.
   */
  private final List<ParticipantEventListener> eventListeners = new CopyOnWriteArrayList<>();
  /**
   * Passes the consumer id and kind through unchanged to every listener of this participant,
   * posted to the main thread.
   */
  private final RoomEventListener roomEventListener = new RoomEventListener() {

    @Override
    public void onConsumerResumedSubManager(String consumerId, String kind) {
      Singleton.getMainHandler().post(() -> {
        for (ParticipantEventListener eventListener : eventListeners) {
          eventListener.onStreamResumed(consumerId, kind);
        }
      });
    }

    @Override
    public void onConsumerPausedSubManager(String consumerId, String kind) {
      Singleton.getMainHandler().post(() -> {
        for (ParticipantEventListener eventListener : eventListeners) {
          eventListener.onStreamPaused(consumerId, kind);
        }
      });

    }
  };

  public Participant(String id, String displayName, boolean isLocal, String mode, JSONObject metaData) {
    this.id = id;
    this.displayName = displayName;
    this.isLocal = isLocal;
    this.mode = mode;
    JsonUtils.jsonPut(this.pinState, "cam", false);
    JsonUtils.jsonPut(this.pinState, "share", false);
    this.metaData = metaData;
    Singleton.addRoomEventListener(roomEventListener);
  }

  /**
   * Missing string fields become "" through optString, and metaData is null when absent. isLocal
   * is always false, and no room listener is registered, so this instance gets no pause or resume
   * callbacks.
   */
  public Participant(JSONObject participatantJson) {
    this.id = participatantJson.optString("id");
    this.displayName = participatantJson.optString("displayName");
    this.isLocal = false;
    this.mode = participatantJson.optString("mode");
    JsonUtils.jsonPut(pinState, "cam", false);
    JsonUtils.jsonPut(pinState, "share", false);
    this.metaData = participatantJson.optJSONObject("metaData");
  }

  public void addEventListener(ParticipantEventListener eventListener) {
    eventListeners.add(eventListener);
  }

  public void removeEventListener(ParticipantEventListener eventListener) {
    eventListeners.remove(eventListener);
  }

  public void removeAllListeners() {
    eventListeners.clear();
  }

  /**
   * Each listener is called once per stream whose kind equals kind: with two video streams a
   * listener gets two callbacks, and with no matching stream it gets none.
   */
  public void e2eeListener(E2EEState state, String kind) {
    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : eventListeners) {
        for (Stream stream : streams.values()) {
          if (stream.getKind().equals(kind)) {
            eventListener.onE2eeStateChanged(state, stream);
          }
        }
      }
    });
  }

  void onStreamStateChanged(StreamState streamState, String streamId, String participantId) {
    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : eventListeners) {
        eventListener.onStreamStateChanged(streamState, streamId, participantId);
      }
    });
  }

  public void enableMic() {
    if (!MeetingStateGuard.allows("enableMic"))
      return;
    Singleton.roomClient.enablePeerMic(this.id);
  }

  public void disableMic() {
    if (!MeetingStateGuard.allows("disableMic"))
      return;
    Singleton.roomClient.disablePeerMic(this.id);
  }

  public void enableWebcam() {
    if (!MeetingStateGuard.allows("enableWebcam"))
      return;
    Singleton.roomClient.enablePeerWebcam(this.id);
  }

  public void disableWebcam() {
    if (!MeetingStateGuard.allows("disableWebcam"))
      return;
    Singleton.roomClient.disablePeerWebcam(this.id);
  }

  public void setQuality(String quality) {
    if (!MeetingStateGuard.allows("setQuality"))
      return;
    // Returns early for the local participant, so its stored quality stays at "high". For a remote
    // one, the new value is stored and then applied to each video stream's consumer.
    if (this.quality.equals(quality) || isLocal()) {
      return;
    }
    this.quality = quality;
    for (Stream stream : this.streams.values()) {
      if (stream.getKind().equals("video")) {
        Singleton.roomClient.setConsumerQuality(stream.getId(), quality);
      }
    }
  }

  public void setViewPort(int width, int height) {
    if (!MeetingStateGuard.allows("setViewPort"))
      return;
    for (Stream stream : this.streams.values()) {
      if (stream.getKind().equals("video")) {
        // Passes height before width, the reverse of this method's own parameters.
        Singleton.roomClient.setViewPort(stream.getId(), height, width);
      }
    }
  }

  public String getMode() {
    SdkTracer.internal("getMode()", ComponentCategory.PARTICIPANT);
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  /**
   * Copies only the keys present in the argument and leaves the other flag as it was. A
   * non-boolean value throws JSONException, which is traced and printed, and any flag written
   * before it stays set.
   */
  private void setPinState(JSONObject pinState) {
    try {
      if (pinState.has("cam")) {
        JsonUtils.jsonPut(this.pinState, "cam", pinState.getBoolean("cam"));
      }

      if (pinState.has("share")) {
        JsonUtils.jsonPut(this.pinState, "share", pinState.getBoolean("share"));
      }
    } catch (JSONException e) {
      SdkTracer.error("Error in setPinState(): " + e.getMessage(), ComponentCategory.PARTICIPANT);
      e.printStackTrace();
    }
  }

  public void remove() {
    if (!MeetingStateGuard.allows("remove"))
      return;
    Singleton.roomClient.removePeer(this.id);
  }

  protected void addStream(Stream stream) {
    // put replaces any stream with the same id. Listeners are notified after the map is updated,
    // on the main thread.
    this.streams.put(stream.getId(), stream);

    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : this.eventListeners) {
        eventListener.onStreamEnabled(stream);
      }
    });
  }

  protected void fireAgentStateChanged(AgentState state) {
    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : this.eventListeners) {
        eventListener.onAgentStateChanged(state);
      }
    });
  }

  protected void fireAgentTranscriptionReceived(TranscriptionSegment segment, Participant participant) {
    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : this.eventListeners) {
        eventListener.onAgentTranscriptionReceived(segment, participant);
      }
    });
  }

  protected void fireAgentMetrics(JSONObject metrics) {
    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : this.eventListeners) {
        eventListener.onAgentMetrics(metrics);
      }
    });
  }

  protected Stream deleteStream(String streamId) {
    Stream stream = this.streams.get(streamId);
    // An unknown id returns null and notifies no one.
    if (stream == null) {
      return null;
    }
    this.streams.remove(streamId);

    Singleton.getMainHandler().post(() -> {
      for (ParticipantEventListener eventListener : this.eventListeners) {
        eventListener.onStreamDisabled(stream);
      }
    });
    return stream;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getQuality() {
    return quality;
  }

  public boolean isLocal() {
    return isLocal;
  }

  /**
   * @return false for regular participants.
   */
  public boolean isAgent() {
    return false;
  }

  public Map<String, Stream> getStreams() {
    // Returns the map itself, not a copy, so changes a caller makes affect this participant.
    return streams;
  }

  @Async
  public JSONArray getVideoStats() {
    try {
      if (isLocal()) {
        // The local participant gets the room-level stats returned as they are.
        return Singleton.roomClient.getVideoRemoteStats();
      } else {
        // A remote participant uses the first video stream in HashMap iteration order. Its stats
        // are wrapped in a one-element array, so other video streams are not reported.
        for (Map.Entry<String, Stream> entry : streams.entrySet()) {
          Stream stream = entry.getValue();
          if (stream.getKind().equalsIgnoreCase("video")) {
            JSONObject response = Singleton.roomClient.getConsumerRemoteStats(entry.getKey());
            JSONArray videoStats = new JSONArray();
            videoStats.put(response);
            return videoStats;
          }
        }
      }
    } catch (Exception e) {
      SdkTracer.internal("Error in getVideoStats(): " + e.getMessage(), ComponentCategory.PARTICIPANT);
      e.printStackTrace();
    }
    // Reached both when no stream of the kind exists and after a caught exception; both cases give
    // null.
    return null;
  }

  @Async
  public JSONObject getShareStats() {
    try {
      if (isLocal()) {
        return Singleton.roomClient.getShareRemoteStats();
      } else {
        for (Map.Entry<String, Stream> entry : streams.entrySet()) {
          Stream stream = entry.getValue();
          if (stream.getKind().equalsIgnoreCase("share")) {
            return Singleton.roomClient.getConsumerRemoteStats(entry.getKey());
          }
        }
      }
    } catch (Exception e) {
      SdkTracer.internal("Error in getShareStats(): " + e.getMessage(), ComponentCategory.PARTICIPANT);
      e.printStackTrace();
    }
    return null;
  }

  @Async
  public JSONObject getAudioStats() {
    try {
      if (isLocal()) {
        return Singleton.roomClient.getAudioRemoteStats();
      } else {
        for (Map.Entry<String, Stream> entry : streams.entrySet()) {
          Stream stream = entry.getValue();
          if (stream.getKind().equalsIgnoreCase("audio")) {
            return Singleton.roomClient.getConsumerRemoteStats(entry.getKey());
          }
        }
      }
    } catch (Exception e) {
      SdkTracer.internal("Error in getAudioStats(): " + e.getMessage(), ComponentCategory.PARTICIPANT);
      e.printStackTrace();
    }
    return null;
  }

  @Async
  public void pin(String pinType) {
    if (!MeetingStateGuard.allows("pin"))
      return;
    // A null type means both flags. An unknown type is traced and throws Error before anything
    // changes or is sent.
    if (pinType == null) {
      pinType = "SHARE_AND_CAM";
    }

    JSONObject changePinState = new JSONObject();

    switch (pinType) {
      case "SHARE_AND_CAM":
        JsonUtils.jsonPut(changePinState, "cam", true);
        JsonUtils.jsonPut(changePinState, "share", true);
        setPinState(changePinState);
        break;
      case "CAM":
        JsonUtils.jsonPut(changePinState, "cam", true);
        setPinState(changePinState);
        break;
      case "SHARE":
        JsonUtils.jsonPut(changePinState, "share", true);
        setPinState(changePinState);
        break;
      default:
        SdkTracer.error("error in pin(): Unknown pin type " + pinType, ComponentCategory.PARTICIPANT);
        throw new Error("Unknown pin type");
    }

    // Sends the full merged state, not just the changed flag. For example, pin("CAM") on
    // {cam:false, share:true} sends {cam:true, share:true}.
    JSONObject data = new JSONObject();
    JsonUtils.jsonPut(data, "peerId", this.id);
    JsonUtils.jsonPut(data, "state", this.pinState);
    Singleton.roomClient.pinStateChange(data);
  }

  @Async
  public void unpin(String pinType) {
    if (!MeetingStateGuard.allows("unpin"))
      return;
    // Mirrors pin but clears the flags. For example, unpin("SHARE") on {cam:true, share:true}
    // sends {cam:true, share:false}.
    if (pinType == null) {
      pinType = "SHARE_AND_CAM";
    }

    JSONObject changePinState = new JSONObject();

    switch (pinType) {
      case "SHARE_AND_CAM":
        JsonUtils.jsonPut(changePinState, "cam", false);
        JsonUtils.jsonPut(changePinState, "share", false);
        setPinState(changePinState);
        break;
      case "CAM":
        JsonUtils.jsonPut(changePinState, "cam", false);
        setPinState(changePinState);
        break;
      case "SHARE":
        JsonUtils.jsonPut(changePinState, "share", false);
        setPinState(changePinState);
        break;
      default:
        SdkTracer.error("error in unPin(): Unknown unpin type " + pinType, ComponentCategory.PARTICIPANT);
        throw new Error("Unknown unpin type");
    }

    JSONObject data = new JSONObject();
    JsonUtils.jsonPut(data, "peerId", this.id);
    JsonUtils.jsonPut(data, "state", this.pinState);
    Singleton.roomClient.pinStateChange(data);
  }

  public JSONObject getMetaData() {
    return this.metaData;
  }

  public void captureImage(int height, int width, TaskCompletionListener<String, String> taskCompletionListener) {
    // A blocked meeting state is reported through the listener's onError. The local-only and
    // webcam checks below throw Error instead of calling the listener.
    String captureGuard = MeetingStateGuard.blockedReason("captureImage");
    if (captureGuard != null) {
      taskCompletionListener.onError(captureGuard);
      return;
    }
    if (isLocal) {
      if (!Singleton.roomClient.isWebcamEnabled())
        throw new Error("Camera must be on to capture an image");
      Singleton.roomClient.captureImage(height, width, taskCompletionListener);
    } else
      throw new Error("You can only capture a image of LocalParticipant");
  }

  public void captureImage(TaskCompletionListener<String, String> taskCompletionListener) {
    String captureGuard = MeetingStateGuard.blockedReason("captureImage");
    if (captureGuard != null) {
      taskCompletionListener.onError(captureGuard);
      return;
    }
    if (isLocal) {
      if (!Singleton.roomClient.isWebcamEnabled())
        throw new Error("Camera must be on to capture an image");
      // Passes 0 for both height and width; the sized overload above passes the caller's values.
      Singleton.roomClient.captureImage(0, 0, taskCompletionListener);
    } else
      throw new Error("You can only capture a image of LocalParticipant");
  }

}
