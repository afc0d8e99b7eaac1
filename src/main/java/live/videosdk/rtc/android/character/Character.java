/*
 * Represents an AI character as a meeting participant, keeping its identity, mode, state and
 * stream map and relaying server events to its own listeners. A character built from a
 * CharacterConfig registers an event handler with Singleton, which fills in interactionId, mode
 * and state when the join response arrives. One built from peer JSON reads those values directly
 * and registers no handler. join, leave, sendMessage and interrupt pass through MeetingStateGuard
 * before calling the room client; the last three address the character by interactionId.
 * Participant operations that do not apply throw UnsupportedOperationException.
 */
package live.videosdk.rtc.android.character;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import live.videosdk.rtc.android.MeetingStateGuard;
import live.videosdk.rtc.android.Participant;
import live.videosdk.rtc.android.Singleton;
import live.videosdk.rtc.android.Stream;
import live.videosdk.rtc.android.lib.MeetingMode;
import live.videosdk.rtc.android.listeners.TaskCompletionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Character extends Participant {

  String characterId;
  String displayName;
  CharacterMode characterMode;
  String[] knowledgeBases;
  String interactionId;

  JSONObject metaData;
  CharacterConfig config;
  String role;
  String language;
  CharacterState state;

  private final List<CharacterEventListener> eventListeners = new CopyOnWriteArrayList<>();
  /**
   * Keyed by stream id; addStream fills it, deleteStream empties it, and getStreams hands out this
   * same map.
   */
  private final Map<String, Stream> streams = new HashMap<>();

  public Character(CharacterConfig characterConfig) {
    super(
      characterConfig.characterId,
      characterConfig.displayName,
      false,
      MeetingMode.SEND_AND_RECV.toString(),
      null);
    this.characterId = characterConfig.characterId;
    this.displayName = characterConfig.displayName;
    this.characterMode = characterConfig.characterMode;
    this.interactionId = characterConfig.interactionId;
    this.metaData = characterConfig.metaData;
    this.config = characterConfig;
    this.knowledgeBases = characterConfig.knowledgeBases;
    this.role = characterConfig.role;
    this.language = characterConfig.language;

    // Only this constructor registers the Singleton handler; a character built from peer JSON gets
    // no join, state or message events through it.
    addCharacterEventHandler();
  }

  public Character(JSONObject peer) {
    super(
      peer.optString("characterId"),
      peer.optString("displayName"),
      false,
      MeetingMode.SEND_AND_RECV.toString(),
      null);
    this.characterId = peer.optString("characterId");
    this.displayName = peer.optString("displayName");
    this.interactionId = peer.optString("interactionId");

    String characterModeStr = peer.optString("characterMode");
    // optString yields an empty string for a missing key, and valueOf throws
    // IllegalArgumentException on that or any unknown name; the mode is upper-cased with the root
    // locale but the state is used exactly as given.
    this.characterMode = CharacterMode.valueOf(characterModeStr.toUpperCase(java.util.Locale.ROOT));
    String characterStateStr = peer.optString("state");
    this.state = CharacterState.valueOf(characterStateStr);
    this.metaData = peer.optJSONObject("metaData");
    this.role = peer.optString("role");
    this.language = peer.optString("language");

    try {
      // Without a knowledgeBases key the array stays null; a JSONException is swallowed, leaving
      // any entries not yet read as null.
      if (peer.has("knowledgeBases")) {
        JSONArray kbArray = peer.getJSONArray("knowledgeBases");
        this.knowledgeBases = new String[kbArray.length()];

        for (int i = 0; i < kbArray.length(); i++) {
          this.knowledgeBases[i] = kbArray.getString(i);
        }
      }
    } catch (JSONException ignored) {}
  }

  private void addCharacterEventHandler() {

    Singleton.addCharacterEventHandler(
      new CharacterEventHandler() {

        @Override
        public void onCharacterJoinedRes(String res) {
          try {
            JSONObject jsonObject = new JSONObject(res);

            // getString throws on a missing key and the catch ignores it, so a response lacking a
            // later field leaves earlier fields updated and skips onInitCharacter.
            Character.this.interactionId = jsonObject.getString("interactionId");
            Character.this.characterId = jsonObject.getString("characterId");

            String characterModeStr = jsonObject.getString("characterMode");
            Character.this.characterMode = CharacterMode.valueOf(characterModeStr.toUpperCase(java.util.Locale.ROOT));
            Character.this.displayName = jsonObject.getString("displayName");
            String characterStateStr = (String) jsonObject.get("state");
            Character.this.state = CharacterState.valueOf(characterStateStr);

            // onInitCharacter goes to every handler in Singleton's list, not just this one, each
            // receiving this character.
            for (CharacterEventHandler listener : Singleton.getCharacterEventHandlers()) {
              listener.onInitCharacter(Character.this);
            }

          } catch (JSONException ignored) {}
        }

        @Override
        public void onCharacterJoined(Character character) {
          // These callbacks run on whatever thread invokes the handler; unlike the stream events
          // they are not posted to the main handler.
          for (CharacterEventListener listener : eventListeners) {
            listener.onCharacterJoined(character);
          }
        }

        @Override
        public void onCharacterLeft() {
          for (CharacterEventListener listener : eventListeners) {
            listener.onCharacterLeft();
          }
        }

        @Override
        public void onCharacterStateChanged(String stateChange) {
          // The state string must match a CharacterState constant exactly; an unknown name throws
          // IllegalArgumentException.
          for (CharacterEventListener listener : eventListeners) {
            listener.onCharacterStateChanged(CharacterState.valueOf(stateChange));
          }
          // Assigned after notifying, so getState() inside a listener still returns the previous
          // state.
          Character.this.state = CharacterState.valueOf(stateChange);
        }

        @Override
        public void onCharacterMessage(JSONObject message) {
          for (CharacterEventListener listener : eventListeners) {
            // Each listener gets its own CharacterMessage parsed from the same JSON object.
            listener.onCharacterMessage(CharacterMessage.fromJSONObject(message));
          }
        }

        @Override
        public void onUserMessage(JSONObject message) {
          for (CharacterEventListener listener : eventListeners) {
            listener.onUserMessage(UserMessage.fromJSONObject(message));
          }
        }
      });
  }

  /**
   * The list is copy-on-write, so adding or removing listeners from inside a callback is safe.
   */
  public void addEventListener(CharacterEventListener listener) {
    eventListeners.add(listener);
  }

  // Method to remove an event listener
  public void removeEventListener(CharacterEventListener listener) {
    eventListeners.remove(listener);
  }

  @Override
  public void removeAllListeners() {
    // Clears only this character's listeners; the handler registered with Singleton stays in
    // place.
    eventListeners.clear();
  }

  @Override
  public void addStream(Stream stream) {
    // A stream whose id is already in the map replaces the earlier entry, and listeners still get
    // onStreamEnabled for it.
    streams.put(stream.getId(), stream);

    // Listener calls are posted to the main handler, so they run after this method returns, while
    // the map change is visible at once.
    Singleton.getMainHandler()
      .post(
        () -> {
          for (CharacterEventListener listener : eventListeners) {
            listener.onStreamEnabled(stream);
          }
        });
  }

  @Override
  public Stream deleteStream(String streamId) {
    Stream stream = streams.get(streamId);
    // Unknown ids return null without notifying listeners.
    if (stream == null) {
      return null;
    }

    streams.remove(streamId);

    Singleton.getMainHandler()
      .post(
        () -> {
          for (CharacterEventListener listener : eventListeners) {
            listener.onStreamDisabled(stream);
          }
        });

    return stream;
  }

  public void join() {
    if (!MeetingStateGuard.allows("join")) {
      return;
    }
    // Sends the stored config; for a character built from peer JSON this field was never set and
    // is null.
    Singleton.roomClient.joinCharacter(this.config);
  }

  public void leave() {
    if (!MeetingStateGuard.allows("leave")) {
      return;
    }
    // interactionId comes from the config, the peer JSON or the join response; if none of them set
    // it, null is passed.
    Singleton.roomClient.removeCharacter(this.interactionId);
  }

  public void sendMessage(String message) {
    if (!MeetingStateGuard.allows("sendMessage")) {
      return;
    }
    Singleton.roomClient.sendCharacterMessage(this.interactionId, message);
  }

  public void interrupt() {
    if (!MeetingStateGuard.allows("interrupt")) {
      return;
    }
    Singleton.roomClient.interruptCharacter(this.interactionId);
  }

  @Override
  public Map<String, Stream> getStreams() {
    // Returns the map itself, so callers see, and can change, the live entries.
    return streams;
  }

  public String getCharacterId() {
    return characterId;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public CharacterMode getCharacterMode() {
    return characterMode;
  }

  public String[] getKnowledgeBases() {
    return knowledgeBases;
  }

  public String getInteractionId() {
    return interactionId;
  }

  @Override
  public JSONObject getMetaData() {
    return metaData;
  }

  public String getRole() {
    return role;
  }

  public String getLanguage() {
    return language;
  }

  public CharacterState getState() {
    return state;
  }

  @Override
  public void pin(String type) {
    throw new UnsupportedOperationException("The pin() method is not supported for the character.");
  }

  @Override
  public void unpin(String type) {
    throw new UnsupportedOperationException("The unpin() method is not supported for the character.");
  }

  @Override
  public void enableMic() {
    throw new UnsupportedOperationException("The enableMic() method is not supported for the character.");
  }

  @Override
  public void disableMic() {
    throw new UnsupportedOperationException("The disableMic() method is not supported for the character.");
  }

  @Override
  public void enableWebcam() {
    throw new UnsupportedOperationException("The enableWebcam() method is not supported for the character.");
  }

  @Override
  public void disableWebcam() {
    throw new UnsupportedOperationException("The disableWebcam() method is not supported for the character.");
  }

  @Override
  public void setQuality(String quality) {
    throw new UnsupportedOperationException("The setQuality() method is not supported for the character.");
  }

  @Override
  public String getQuality() {
    throw new UnsupportedOperationException("The getQuality() method is not supported for the character.");
  }

  @Override
  public void setViewPort(int width, int height) {
    throw new UnsupportedOperationException("The setViewPort() method is not supported for the character.");
  }

  @Override
  public void setMode(String mode) {
    throw new UnsupportedOperationException("The setMode() method is not supported for the character.");
  }

  @Override
  public String getMode() {
    throw new UnsupportedOperationException("The getMode() method is not supported for the character.");
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("The remove() method is not supported for the character.");
  }

  @Override
  public String getId() {
    // Callers must use getCharacterId for the character's id.
    throw new UnsupportedOperationException("The getId() method is not supported for the character.");
  }

  @Override
  public boolean isLocal() {
    throw new UnsupportedOperationException("The isLocal() method is not supported for the character.");
  }

  @Override
  public JSONArray getVideoStats() {
    throw new UnsupportedOperationException("The getVideoStats() method is not supported for the character.");
  }

  @Override
  public JSONObject getShareStats() {
    throw new UnsupportedOperationException("The getShareStats() method is not supported for the character.");
  }

  @Override
  public JSONObject getAudioStats() {
    throw new UnsupportedOperationException("The getAudioStats() method is not supported for the character.");
  }

  @Override
  public void captureImage(TaskCompletionListener<String, String> listener) {
    throw new UnsupportedOperationException("The captureImage() method is not supported for the character.");
  }

  @Override
  public void captureImage(
    int height, int width, TaskCompletionListener<String, String> listener) {
    throw new UnsupportedOperationException("The captureImage() method is not supported for the character.");
  }
}
