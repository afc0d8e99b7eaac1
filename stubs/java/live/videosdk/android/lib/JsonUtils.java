// Stand-in for the stats library's JsonUtils: org.json puts without checked exceptions.
package live.videosdk.android.lib;

import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /** The same put as the voice SDK's JsonUtils. */
    public static void jsonPut(JSONObject json, String key, Object value) {
        live.videosdk.rtc.android.lib.JsonUtils.jsonPut(json, key, value);
    }
}
