package com.calvizo.ludo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking JSON calls to the backend; callers run them on worker threads. The plain methods
 * return the body, error answers included, so callers can read {"ok":false,"error":..}, and null
 * when no answer arrived. The strict ones throw ApiException instead.
 */
public final class ApiClient {
    private ApiClient() {}

    /** A failed strict call: code is the HTTP status, -1 on a timeout, -2 when the server was not reached. */
    public static class ApiException extends Exception {
        public final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public static String get(String path) { return quiet("GET", path, null, true); }

    /** The same request without the bearer token, for data that anyone may read. */
    public static String getPublic(String path) { return quiet("GET", path, null, false); }

    public static String post(String path, JSONObject body) { return quiet("POST", path, body, true); }

    public static String patch(String path, JSONObject body) { return quiet("PATCH", path, body, true); }

    public static String delete(String path) { return quiet("DELETE", path, null, true); }

    /** Answers in the order of the paths, with null for each request that got no answer. */
    public static String[] getMany(String... paths) {
        String[] out = new String[paths.length];
        for (int i = 0; i < paths.length; i++) out[i] = get(paths[i]);
        return out;
    }

    public static String getStrict(String path) throws ApiException { return strict("GET", path, null); }

    public static String postStrict(String path, JSONObject body) throws ApiException {
        return strict("POST", path, body);
    }

    /** Toasts are often raised from worker threads, so the toast is always posted to the main looper. */
    public static void toast(Context c, String message) {
        Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }

    public static Drawable roundCard(int color, int radiusPx) {
        return Lux.solid(color, radiusPx, 0, 0);
    }

    private static String quiet(String method, String path, JSONObject body, boolean auth) {
        try {
            return send(method, path, body, auth).body;
        } catch (Exception e) {
            // Network and runtime failures alike mean "no answer" to these callers.
            return null;
        }
    }

    private static String strict(String method, String path, JSONObject body) throws ApiException {
        Reply r;
        try {
            r = send(method, path, body, true);
        } catch (SocketTimeoutException e) {
            throw new ApiException(-1, "Connection timed out");
        } catch (Exception e) {
            throw new ApiException(-2, "Could not reach the server");
        }
        if (r.status >= 200 && r.status < 300) return r.body;
        String error = null;
        try {
            error = new JSONObject(r.body).optString("error", null);
        } catch (Exception ignored) {
            // A body that is not JSON carries no error text; callers fall back to their own.
        }
        throw new ApiException(r.status, error == null || error.isEmpty() ? null : error);
    }

    private static Reply send(String method, String path, JSONObject body, boolean auth) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.baseUrl() + path).openConnection();
        try {
            try {
                c.setRequestMethod(method);
            } catch (ProtocolException e) {
                // The JVM's HttpURLConnection (used under Robolectric) rejects PATCH, while
                // Android's accepts it; the method then travels in the override header instead.
                c.setRequestMethod("POST");
                c.setRequestProperty("X-HTTP-Method-Override", method);
            }
            // Bodies can carry base64 media of several MiB, hence the long read timeout.
            c.setConnectTimeout(15000);
            c.setReadTimeout(120000);
            c.setRequestProperty("Accept", "application/json");
            String token = Session.token();
            if (auth && token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Reply(status, in == null ? "" : read(in));
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = s.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toString(StandardCharsets.UTF_8.name());
        }
    }
}
