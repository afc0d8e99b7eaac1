package com.calvizo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    private static Activity open(Intent intent) throws Exception {
        assertNotNull("no activity was started", intent);
        // Resolves the class named by the intent's component, so any screen the app started can be
        // built; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is on
        // screen with its views laid out.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The launcher activity of the manifest, started as the home screen starts it. */
    private static Activity launch() throws Exception {
        // getLaunchIntentForPackage picks the manifest's MAIN/LAUNCHER activity, so the test
        // starts where a tap on the icon would, whatever that activity forwards to.
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The next screen the app started, passing over the system's notification permission dialog. */
    private static Intent nextStarted() {
        Intent i;
        // Each call pops one intent from Robolectric's queue of started activities;
        // permission-request intents are skipped, and null means the queue is empty.
        do i = shadowOf(app()).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    private static View tab(Activity a, String label) {
        // Tabs are matched by content description, not text, so the label must equal it exactly;
        // the first match in depth-first order is returned, or null.
        return TestApp.find(a.getWindow().getDecorView(), View.class, v -> label.equals(String.valueOf(v.getContentDescription())));
    }

    /**
     * A fresh process that nobody signed in to has neither a session nor a socket; the statics of
     * earlier tests in this JVM hold both, so they are dropped here.
     */
    private static void loggedOutStart() {
        // start launches node only on its first call in the JVM; later calls just return the
        // recorded base URL.
        TestServer.start();
        TestApp.online(true);
        Session.clear(app());
        ConnectionManager.get().shutdown();
    }

    /** Types the name on the sign-in screen and continues; returns the Party tab that opens. */
    private static MainActivity signInOnScreen(Activity auth, String name) throws Exception {
        View root = auth.getWindow().getDecorView();
        // Takes the first EditText found depth-first as the name field.
        TestApp.find(root, EditText.class, e -> true).setText(name);
        TestApp.text(root, "CONTINUE").performClick();
        // Waiting for the sign-in screen to finish lets its reply reach the main looper before the
        // next started intent is read.
        TestApp.await(auth::isFinishing);
        // The cast throws if sign-in opens any screen other than MainActivity.
        return (MainActivity) open(nextStarted());
    }

    @Test
    public void startSignInAndThePartyTabListsTheRooms() throws Exception {
        loggedOutStart();
        Activity launcher = launch();
        // With no session, the launcher finishes at once and hands over to the sign-in screen.
        assertTrue(launcher.isFinishing());
        Activity auth = open(nextStarted());
        assertTrue(auth instanceof AuthActivity);

        // The user count is read before the empty submit so the test can show that a blank name
        // never reached the server.
        int usersBefore = TestServer.get("/test/state").getJSONArray("users").length();
        View root = auth.getWindow().getDecorView();
        TestApp.text(root, "CONTINUE").performClick();
        assertTrue(TestApp.text(root, "Please enter a name.").isShown());
        assertFalse(auth.isFinishing());
        assertEquals(usersBefore, TestServer.get("/test/state").getJSONArray("users").length());

        MainActivity main = signInOnScreen(auth, "Shell Rooms User");
        assertEquals("Shell Rooms User", Session.name());
        JSONArray rooms = TestServer.get("/test/state").getJSONArray("rooms");
        RecyclerView list = TestApp.find(main.getWindow().getDecorView(), RecyclerView.class, r -> true);
        TestApp.await(() -> list.getAdapter().getItemCount() == rooms.length());
        for (int i = 0; i < rooms.length(); i++) {
            // RecyclerView binds only rows near the viewport, so each position is scrolled to and
            // the looper idled once (await on true returns after one idle) before its title is
            // looked up.
            list.scrollToPosition(i);
            TestApp.await(() -> true);
            assertNotNull(TestApp.text(list, rooms.getJSONObject(i).getString("title")));
        }
    }

    @Test
    public void theTabsCarryTheSignedInUser() throws Exception {
        // signIn has saved a session, so the launcher opens MainActivity directly instead of the
        // sign-in screen.
        JSONObject me = TestApp.signIn("Shell Tabs User");
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(tab(main, "Party").isSelected());
        tab(main, "Party").performClick();
        // Party is already the current tab, so tapping it again starts nothing.
        assertNull(nextStarted());

        tab(main, "Home").performClick();
        Activity home = open(nextStarted());
        assertTrue(home instanceof HomeActivity);
        assertFalse(home.isFinishing());

        tab(home, "Messages").performClick();
        Activity messages = open(nextStarted());
        assertTrue(messages instanceof MessagesActivity);
        assertFalse(messages.isFinishing());

        tab(messages, "Profile").performClick();
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The own profile is opened with no userId extra; the session id checked below is the
        // signed-in user's.
        assertFalse(profile.hasExtra("userId"));
        assertEquals(me.getString("id"), Session.userId());
    }

    @Test
    public void aNotificationIsListedAndItsTapOpensItsTarget() throws Exception {
        JSONObject follower = TestApp.signIn("Shell Follower");
        // The second sign-in leaves its session saved, so the inbox opened below is this user's,
        // and the notice is addressed to them.
        JSONObject me = TestApp.signIn("Shell Inbox User");
        TestServer.post("/test/notify", new JSONObject().put("userId", me.getString("id")).put("type", "video_follow")
                .put("title", "Shell Follower followed you").put("data", new JSONObject().put("userId", follower.getString("id"))));

        Activity inbox = open(new Intent(app(), NotificationActivity.class));
        View root = inbox.getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(root, "Shell Follower followed you") != null);
        ((View) TestApp.text(root, "Shell Follower followed you").getParent()).performClick();
        Intent target = nextStarted();
        assertEquals(ProfileActivity.class.getName(), target.getComponent().getClassName());
        // The data.userId of the notice is carried into the profile intent's userId extra.
        assertEquals(follower.getString("id"), target.getStringExtra("userId"));
    }

    @Test
    public void aNotificationWithoutAScreenOfItsOwnStaysInTheInbox() throws Exception {
        JSONObject me = TestApp.signIn("Shell Plain Inbox User");
        TestServer.post("/test/notify", new JSONObject().put("userId", me.getString("id")).put("type", "system")
                .put("title", "Welcome to Wara"));

        Activity inbox = open(new Intent(app(), NotificationActivity.class));
        View root = inbox.getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(root, "Welcome to Wara") != null);
        ((View) TestApp.text(root, "Welcome to Wara").getParent()).performClick();
        // A system notice has no target screen: its tap starts nothing and the inbox stays open.
        assertNull(nextStarted());
        assertFalse(inbox.isFinishing());
    }

    @Test
    public void accountBannedEventOpensTheBanScreen() throws Exception {
        loggedOutStart();
        launch();
        signInOnScreen(open(nextStarted()), "Shell Banned User");
        String uid = Session.userId();
        TestApp.await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(uid) > 0);

        TestServer.post("/test/emit", new JSONObject().put("userId", uid).put("event", "account:banned")
                .put("payload", new JSONObject().put("reason", "Spamming rooms")));
        // A one-element array lets the lambda keep the intent it pulled, since nextStarted removes
        // each intent it returns.
        Intent[] started = new Intent[1];
        TestApp.await(() -> (started[0] = nextStarted()) != null);
        Activity banned = open(started[0]);
        assertTrue(banned instanceof BannedActivity);
        assertNotNull(TestApp.text(banned.getWindow().getDecorView(), "Reason: Spamming rooms"));
    }

    @Test
    public void offlineOverlayShowsAndRetryClearsItOnceOnline() throws Exception {
        TestApp.signIn("Shell Offline User");
        View root = launch().getWindow().getDecorView();
        assertNull(TestApp.text(root, "No Internet Connection"));

        // online(false) idles the main looper itself, so the overlay is already shown on the next
        // line.
        TestApp.online(false);
        assertTrue(TestApp.text(root, "No Internet Connection").isShown());
        TextView retry = TestApp.text(root, "RETRY");
        retry.performClick();
        // The monitor still reports offline, so RETRY only shows a toast and the overlay stays.
        assertEquals("Still offline", ShadowToast.getTextOfLatestToast());
        assertNotNull(TestApp.text(root, "No Internet Connection"));

        // The monitor tells its listeners through the main looper, so RETRY pressed as the network
        // returns, before they hear of it, finds the monitor online and clears the overlay itself.
        NetworkMonitor.get().update(true);
        retry.performClick();
        assertNull(TestApp.text(root, "No Internet Connection"));
        TestApp.online(true);

        // Without RETRY, the app clears the overlay itself once it hears that the network is back.
        TestApp.online(false);
        assertNotNull(TestApp.text(root, "No Internet Connection"));
        // online(true) idles the main looper, so the listeners' posted update has run before the
        // check.
        TestApp.online(true);
        assertNull(TestApp.text(root, "No Internet Connection"));
    }
}
