/*
 * Turns backend-relative paths into full URLs against ServerConfig.baseUrl(), wraps ApiClient's
 * four HTTP verbs so each response comes back as a JSONObject, and reads display fields from a
 * video JSON object: counts, creator name and id, and stream and thumbnail URLs. Thumbnails load
 * through Glide with a bearer Authorization header taken from Session when a token exists. Every
 * member is a static helper, and the private constructor keeps the class from being instantiated.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.util.Locale;

import org.json.JSONObject;

/** Shared Video Hub network helpers, backend origin support, and media URL handling. */
final class VideoApi {
    private VideoApi() {}

    /**
     * Null or empty input gives "". Anything starting with "http" (which also covers "https"),
     * "file:" or "content:" is returned unchanged. Otherwise a slash is inserted only when
     * missing, so "api/x" and "/api/x" both become baseUrl + "/api/x".
     */
    static String abs(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("http") || url.startsWith("file:") || url.startsWith("content:")) return url;
        return ServerConfig.baseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * A null or empty response body is parsed as "{}", so callers get an empty object instead of a
     * JSON exception; a body that isn't JSON still throws. post, patch and delete below follow the
     * same rule.
     */
    static JSONObject get(String path) throws Exception {
        String raw = ApiClient.get(path);
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        String raw = ApiClient.post(path, body);
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    static JSONObject patch(String path, JSONObject body) throws Exception {
        String raw = ApiClient.patch(path, body);
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    static JSONObject delete(String path) throws Exception {
        String raw = ApiClient.delete(path);
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    /**
     * Rounds to one decimal and drops a trailing ".0": 1500 gives "1.5K" and 2000 gives "2K". The
     * 999950 cutoff sends values that would round to "1000.0K" into the M branch instead, so
     * 999950 gives "1M"; 999950000 does the same between M and B. A null video or missing key
     * counts as 0.
     */
    static String count(JSONObject video, String key) {
        long n = video == null ? 0 : video.optLong(key, 0);
        if (n < 1000) return String.valueOf(n);
        if (n < 999950) return String.format(java.util.Locale.US, "%.1fK", n / 1000.0).replace(".0K", "K");
        if (n < 999950000) return String.format(java.util.Locale.US, "%.1fM", n / 1000000.0).replace(".0M", "M");
        return String.format(java.util.Locale.US, "%.1fB", n / 1000000000.0).replace(".0B", "B");
    }

    static String name(JSONObject video) {
        JSONObject c = video == null ? null : video.optJSONObject("creator");
        // Prefers "name", falls back to "username", and uses the fixed label when the creator
        // object is absent or both keys are missing.
        return c == null ? "WARA User" : c.optString("name", c.optString("username", "WARA User"));
    }

    static String creatorId(JSONObject video) {
        JSONObject c = video == null ? null : video.optJSONObject("creator");
        return c == null ? "" : c.optString("id", "");
    }

    static String stream(JSONObject video) { return stream(video, false); }

    /**
     * Without streamUrl but with an id, the path /api/videos/{id}/stream is built. In Data Saver
     * mode the query joins with "&" when one already exists, so "/api/videos/7/stream" becomes
     * baseUrl + "/api/videos/7/stream?quality=480". Share links and non-backend URLs are left as
     * they are.
     */
    static String stream(JSONObject video, boolean dataSaver) {
        if (video == null) return "";
        String s = video.optString("streamUrl", "");
        if (s.isEmpty() && !video.optString("id", "").isEmpty()) s = "/api/videos/" + video.optString("id") + "/stream";
        String full = abs(s);
        // Data Saver asks the backend for a 480p stream.
        if (dataSaver && full.contains("/api/videos/") && !full.contains("/share/")) {
            String sep = full.contains("?") ? "&" : "?";
            full = full + sep + "quality=480";
        }
        return full;
    }

    /**
     * Without thumbUrl but with an id, the path /api/videos/{id}/thumb is used; a null video gives
     * "".
     */
    static String thumb(JSONObject video) {
        if (video == null) return "";
        String s = video.optString("thumbUrl", "");
        if (s.isEmpty() && !video.optString("id", "").isEmpty()) s = "/api/videos/" + video.optString("id") + "/thumb";
        return abs(s);
    }

    /**
     * Resolves url through abs before loading, while loadChatThumb hands its URL to Glide as given
     * and so needs an absolute one. A null argument or an empty URL makes either call do nothing,
     * and the header is added only when Session.token() is non-null.
     */
    static void loadThumb(Activity activity, ImageView target, String url) {
        if (activity == null || target == null || url == null || url.isEmpty()) return;
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        if (Session.token() != null) headers.addHeader("Authorization", "Bearer " + Session.token());
        Glide.with(activity).load(new GlideUrl(abs(url), headers.build())).centerCrop().into(target);
    }

    static void loadChatThumb(Activity activity, ImageView target, String absoluteUrl) {
        if (activity == null || target == null || absoluteUrl == null || absoluteUrl.isEmpty()) return;
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        if (Session.token() != null) headers.addHeader("Authorization", "Bearer " + Session.token());
        Glide.with(activity).load(new GlideUrl(absoluteUrl, headers.build())).centerCrop().into(target);
    }

    static boolean isVideoMime(String mime) {
        return mime != null && mime.toLowerCase(Locale.ROOT).startsWith("video/");
    }
}
