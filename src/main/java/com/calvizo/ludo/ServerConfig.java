package com.calvizo.ludo;

import android.content.Context;

/** Where the backend lives. Every HTTP call, image URL and socket connection starts from baseUrl(). */
public final class ServerConfig {
    private ServerConfig() {}

    /**
     * Called once from the Application. Nothing needs reading here, because baseUrl() looks the
     * override up on every call and so follows a change made while the app runs.
     */
    public static void init(Context context) {
    }

    /**
     * The origin without a trailing slash, so callers can append "/api/...". The system property
     * "wara.server" points the app at another server, such as the local stand-in that tests and
     * the start command run; without it the built-in default applies.
     */
    public static String baseUrl() {
        String url = System.getProperty("wara.server");
        if (url == null || url.trim().isEmpty()) url = WaraConfig.DEFAULT_SERVER_URL;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }
}
