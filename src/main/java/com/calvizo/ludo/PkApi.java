/*
 * Thin static helpers over ApiClient that parse every reply into a JSONObject, turning a null or
 * empty body into an empty object, plus shortcuts for the PK endpoints and player field readers
 * with defaults.
 */
package com.calvizo.ludo;

import android.net.Uri;

import org.json.JSONObject;

final class PkApi {
    private PkApi() {}

    static JSONObject get(String path) throws Exception {
        String raw = ApiClient.get(path);
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    static JSONObject post(String path, JSONObject body) throws Exception {
        String raw = ApiClient.post(path, body);
        return new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
    }

    static JSONObject state(String matchId) throws Exception {
        // The match id is URL-encoded, so a slash or space stays inside one path segment.
        return new JSONObject(ApiClient.getStrict("/api/pk/state/" + Uri.encode(matchId)));
    }

    static JSONObject active() throws Exception {
        return get("/api/pk/active");
    }

    static String name(JSONObject player) {
        // Returns Player when the object is null or has no name.
        return player != null ? player.optString("name", "Player") : "Player";
    }

    static String avatar(JSONObject player) {
        return player != null ? player.optString("avatarUrl", "") : "";
    }
}
