package com.calvizo.ludo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * Starts the backend stand-in (stubs/server/server.js) once per JVM and points the app at it
 * through the "wara.server" system property, which ServerConfig reads. Tests call get and post to
 * reach the /test/ hooks, which need no sign-in.
 */
public final class TestServer {
    private TestServer() {}

    /**
     * Returns the base URL, starting node on the first call. The system property, not a static
     * field, records that the server runs, because Robolectric may load this class again in each
     * sandbox's class loader while the JVM and its properties stay the same.
     */
    public static synchronized String start() {
        String running = System.getProperty("wara.server");
        if (running != null && !running.isEmpty()) return running;
        try {
            ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js");
            pb.environment().put("PORT", "0");
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process node = pb.start();
            Runtime.getRuntime().addShutdownHook(new Thread(node::destroy));
            // The server prints exactly one line once it listens; nothing else comes on stdout.
            BufferedReader out = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("WARA_SERVER_PORT=")) { }
            if (line == null) throw new IllegalStateException("the server stand-in exited before listening");
            String base = "http://127.0.0.1:" + line.substring("WARA_SERVER_PORT=".length()).trim();
            System.setProperty("wara.server", base);
            return base;
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot start node stubs/server/server.js", e);
        }
    }

    public static JSONObject get(String path) {
        return call("GET", path, null);
    }

    public static JSONObject post(String path, JSONObject body) {
        return call("POST", path, body == null ? new JSONObject() : body);
    }

    /** Error statuses still carry a JSON body ({ok:false, error}), so it is returned as well. */
    private static JSONObject call(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            try (InputStream is = in) {
                return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }
}
