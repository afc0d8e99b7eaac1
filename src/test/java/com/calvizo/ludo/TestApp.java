package com.calvizo.ludo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What the job tests share: a signed-in user on the server stand-in, waiting, and finding views. */
final class TestApp {
    private TestApp() {}

    /**
     * Robolectric's network has no capabilities until a test gives it some: this makes the host
     * report a validated internet connection, as a phone's system does, through the app's callbacks.
     */
    static void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        Network net = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(net, caps);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(net, caps);
        // NetworkMonitor registers its callback once per JVM, on the first test's application; later
        // tests have new applications, so the state is handed to the monitor as that callback would.
        if (NetworkMonitor.isReady()) NetworkMonitor.get().update(on);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the stand-in as the sign-in screen does and keeps the session; returns the user. */
    static JSONObject signIn(String name) throws Exception {
        TestServer.start();
        online(true);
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

    /** Holds the screen's single worker until the latch opens, so its answers come after what the test does first. */
    static CountDownLatch hold(Activity screen) throws Exception {
        Field io = screen.getClass().getDeclaredField("io");
        io.setAccessible(true);
        CountDownLatch open = new CountDownLatch(1);
        ((ExecutorService) io.get(screen)).execute(() -> {
            try { open.await(15, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        });
        return open;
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
