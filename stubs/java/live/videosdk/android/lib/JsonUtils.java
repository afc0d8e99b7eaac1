// Stand-in for the stats library's JsonUtils: org.json puts without checked exceptions.
package live.videosdk.android.lib;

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
}
