// Stand-in for the voice SDK's UserMessage (AI characters), a feature the app never uses.
package live.videosdk.rtc.android.character;

import org.json.JSONObject;

public class UserMessage {
    public static UserMessage fromJSONObject(JSONObject json) {
        return new UserMessage();
    }
}
