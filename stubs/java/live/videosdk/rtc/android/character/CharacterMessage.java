// Stand-in for the voice SDK's CharacterMessage (AI characters), a feature the app never uses.
package live.videosdk.rtc.android.character;

import org.json.JSONObject;

public class CharacterMessage {
    public static CharacterMessage fromJSONObject(JSONObject json) {
        return new CharacterMessage();
    }
}
