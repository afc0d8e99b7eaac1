// Stand-in for the voice SDK's CharacterEventHandler (AI characters), a feature the app never uses:
// every callback is a no-op for subclasses to override.
package live.videosdk.rtc.android.character;

import org.json.JSONObject;

public class CharacterEventHandler {
    public void onInitCharacter(Character character) {
    }

    public void onCharacterJoined(Character character) {
    }

    public void onCharacterLeft() {
    }

    public void onCharacterJoinedRes(String response) {
    }

    public void onCharacterStateChanged(String state) {
    }

    public void onCharacterMessage(JSONObject message) {
    }

    public void onUserMessage(JSONObject message) {
    }
}
