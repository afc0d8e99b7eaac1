/*
 * Collects the settings for starting or resuming a character interaction and serialises them to
 * JSON. Instances come only from the static factories. resumeInteraction sets just the interaction
 * id, while newInteraction sets the character id and optionally an interaction id. Setters fill in
 * the remaining fields before toJson writes them out.
 */
package live.videosdk.rtc.android.character;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharacterConfig {

  protected String characterId;
  protected String displayName;
  protected CharacterMode characterMode;
  protected String interactionId;
  protected JSONObject metaData;
  protected String[] knowledgeBases;
  String role;
  String language;

  public static CharacterConfig resumeInteraction(String interactionId) {
    CharacterConfig config = new CharacterConfig();
    config.interactionId = interactionId;
    return config;
  }

  public static CharacterConfig newInteraction(String characterId) {
    CharacterConfig config = new CharacterConfig();
    config.characterId = characterId;
    return config;
  }

  public static CharacterConfig newInteraction(String characterId, String interactionId) {
    CharacterConfig config = new CharacterConfig();
    config.characterId = characterId;
    config.interactionId = interactionId;
    return config;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setCharacterMode(CharacterMode characterMode) {
    this.characterMode = characterMode;
  }

  public void setKnowledgeBases(String[] knowledgeBases) {
    this.knowledgeBases = knowledgeBases;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public void setMetaData(JSONObject metaData) {
    this.metaData = metaData;
  }

  public String getCharacterId() {
    return characterId;
  }

  public String getDisplayName() {
    return displayName;
  }

  public CharacterMode getCharacterMode() {
    return characterMode;
  }

  public String getInteractionId() {
    return interactionId;
  }

  public JSONObject getMetaData() {
    return metaData;
  }

  public String[] getKnowledgeBases() {
    return knowledgeBases;
  }

  public String getRole() {
    return role;
  }

  public String getLanguage() {
    return language;
  }

  /**
   * Package-private, so code outside this package must use one of the factories.
   */
  CharacterConfig() {}

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      // org.json's put with a null value removes the key, so unset string fields, metaData and a
      // null mode are left out rather than written as null.
      json.put("characterId", this.characterId);
      json.put("displayName", this.displayName);
      json.put(
        "characterMode",
        this.characterMode != null ? this.characterMode.toString().toLowerCase() : null);
      json.put("interactionId", this.interactionId);
      json.put("metaData", this.metaData);
      json.put("language", this.language);
      json.put("role", this.role);

      if (this.knowledgeBases != null) {
        JSONArray kbArray = new JSONArray();
        for (String kb : this.knowledgeBases) {
          kbArray.put(kb);
        }
        json.put("knowledgeBases", kbArray);
      } else {
        // Unlike the other fields, knowledgeBases is always present: an explicit JSON null when
        // unset, so readers can tell it was not given.
        json.put("knowledgeBases", JSONObject.NULL);
      }
    } catch (JSONException ignored) {}

    return json;
  }
}
