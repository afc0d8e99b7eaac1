// Stand-in for the voice SDK's JsonUtils: org.json puts and parses without checked exceptions.
package live.videosdk.rtc.android.lib;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /** A key org.json refuses, such as a null key or a NaN value, is left out. */
    public static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** Text that is not a JSON object gives an empty object, so callers can read it with opt*. */
    public static JSONObject toJsonObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
