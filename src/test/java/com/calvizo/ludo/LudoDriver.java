package com.calvizo.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the Ludo tests share: the way from the app's start to the Ludo lobby, the screens it opens,
 * and other players on sockets of their own.
 */
final class LudoDriver {
    private LudoDriver() {}

    private static final List<Socket> rivals = new ArrayList<>();

    /**
     * Each test signs in someone else, and the app's sockets authenticate only when they connect,
     * so every test closes them all.
     */
    static void closeSockets() {
        for (Socket s : rivals) s.close();
        rivals.clear();
        LudoSocket.shared().close();
        ConnectionManager.get().shutdown();
    }

    /** Another player, on a socket of its own, as that player's app would be. */
    static final class Rival {
        final String id;
        final Socket socket;
        final Map<String, JSONObject> last = new ConcurrentHashMap<>();

        Rival(String name) throws Exception {
            JSONObject login = TestServer.post("/api/auth/login", new JSONObject().put("name", name));
            id = login.getJSONObject("user").getString("id");
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(TestServer.start(), options);
            for (String event : new String[]{"ludo:state", "ludo:match_found", "ludo:invite", "ludo:invite_sent",
                    "ludo:tournament_match", "ludo:chat", "room:gift"}) {
                socket.on(event, args -> last.put(event, (JSONObject) args[0]));
            }
            // Sent before connecting, so it is the first thing the server hears from this socket.
            socket.emit("auth", new JSONObject().put("token", login.getString("token")));
            socket.connect();
            rivals.add(socket);
        }

        void emit(String event, Object... keysAndValues) throws Exception {
            JSONObject body = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            socket.emit(event, body);
        }

        JSONObject await(String event, Predicate<JSONObject> match) throws Exception {
            LudoDriver.await(() -> last.containsKey(event) && match.test(last.get(event)));
            return last.get(event);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits with the main looper's clock running, since the sockets report after short delays. */
    static void await(BooleanSupplier done) throws InterruptedException {
        TestApp.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the app starts, passing over the system's permission dialogs. */
    static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        await(() -> {
            do next[0] = shadowOf(app()).getNextStartedActivity();
            while (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
            return next[0] != null;
        });
        return next[0];
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    static boolean shows(Activity a, String text) {
        return TestApp.text(root(a), text) != null;
    }

    static void click(Activity a, String text) {
        TestApp.text(root(a), text).performClick();
    }

    /** The Ludo matches or tournaments ("matches", "tournaments") that the server stand-in holds. */
    static JSONArray stored(String kind) {
        return TestServer.get("/test/state").optJSONObject("ludo").optJSONArray(kind);
    }

    static JSONObject storedMatch(String id) {
        JSONArray all = stored("matches");
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("id").equals(id)) return all.optJSONObject(i);
        return null;
    }

    /** Signs in, starts the app and opens the Ludo lobby from the Home tab's Ludo button. */
    static LudoLobbyActivity lobby(String name) throws Exception {
        TestApp.signIn(name);
        Activity main = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        TestApp.find(root(main), View.class, v -> "Home".equals(String.valueOf(v.getContentDescription()))).performClick();
        Activity home = open(started());
        TestApp.find(root(home), View.class, v -> "Ludo".equals(String.valueOf(v.getContentDescription())) && v.hasOnClickListeners())
                .performClick();
        return open(started());
    }
}
