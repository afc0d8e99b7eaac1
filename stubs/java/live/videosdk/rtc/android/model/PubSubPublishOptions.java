// Stand-in for the voice SDK's PubSubPublishOptions, for the PubSub feature the app never uses.
package live.videosdk.rtc.android.model;

import org.json.JSONObject;

public class PubSubPublishOptions {
    public JSONObject toJSONObject() {
        return new JSONObject();
    }
}
