/*
 * Builds JSON error objects from the VideoSDKError table, either for one code, as a name-to-code
 * map of every known error, or by merging a server notification with the known defaults for its
 * code.
 */
package live.videosdk.rtc.android.lib;

import org.json.JSONObject;

public class Errors {

    public static JSONObject getErrors(Integer errorCode) {
        VideoSDKError known = VideoSDKError.fromCode(errorCode);
        // Null is returned for a code the table does not know, and also for a null code if
        // fromCode returns null for it.
        return known != null ? known.toJson() : null;
    }

    public static JSONObject getErrorCodes() {
        JSONObject errors = new JSONObject();
        for (VideoSDKError error : VideoSDKError.values()) {
            JsonUtils.jsonPut(errors, error.getName(), error.getCode());
        }
        return errors;
    }

    public static JSONObject fromServerError(JSONObject notification) {
        // A nested "data" object is preferred when present; otherwise the notification itself
        // holds the fields.
        JSONObject src = notification.optJSONObject("data") != null
                ? notification.optJSONObject("data")
                : notification;
        // A missing or non-numeric code reads as 0.
        int code = src.optInt("code");
        VideoSDKError known = VideoSDKError.fromCode(code);
        // isNull is also true for an absent key, so a missing name or message is treated as null.
        String name = src.isNull("name") ? null : src.optString("name");
        String message = src.isNull("message") ? null : src.optString("message");

        if (name == null && known != null) {
            name = known.getName();
        }
        // An empty server message is replaced too, while an empty name is kept as it is.
        if ((message == null || message.isEmpty()) && known != null) {
            message = known.getMessage();
        }

        JSONObject error = new JSONObject();
        // The code is always written; name and message appear only when there is a value from the
        // server or a known default.
        JsonUtils.jsonPut(error, "code", code);
        if (name != null) {
            JsonUtils.jsonPut(error, "name", name);
        }
        if (message != null) {
            JsonUtils.jsonPut(error, "message", message);
        }
        return error;
    }
}
