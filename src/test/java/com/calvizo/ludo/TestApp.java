package com.calvizo.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the job tests share: a signed-in user on the server stand-in, waiting, and finding views. */
final class TestApp {
    private TestApp() {}

    /** Signs in on the stand-in as the sign-in screen does and keeps the session; returns the user. */
    static JSONObject signIn(String name) throws Exception {
        TestServer.start();
        JSONObject r = TestServer.post("/api/auth/login", new JSONObject().put("name", name));
        Session.save(RuntimeEnvironment.getApplication(), r.getString("token"), r.getJSONObject("user"));
        return r.getJSONObject("user");
    }

    /** Runs the main looper until the condition holds, so worker threads can post their results. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test((T) root)) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The TextView whose text is exactly this. */
    static TextView text(View root, String text) {
        return find(root, TextView.class, t -> text.contentEquals(t.getText()));
    }
}
