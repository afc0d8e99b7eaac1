package com.calvizo.ludo;

import static com.calvizo.ludo.TestApp.await;
import static com.calvizo.ludo.TestApp.find;
import static com.calvizo.ludo.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    private static String tokenOf(JSONObject user) throws Exception {
        return TestServer.post("/test/token", new JSONObject().put("userId", user.getString("id"))).getString("token");
    }

    /** Calls the stand-in as this user's own app would. */
    private static JSONObject as(JSONObject user, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Bearer " + tokenOf(user));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new String((c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), "UTF-8"));
    }

    private static String newFamily(JSONObject owner, String name, String privacy) throws Exception {
        return as(owner, "/api/families", new JSONObject().put("name", name).put("privacy", privacy)).getJSONObject("family").getString("id");
    }

    /** Signs the user in with a fresh app socket, as a new start of the app does. */
    private static JSONObject signIn(String name) throws Exception {
        JSONObject me = TestApp.signIn(name);
        ConnectionManager.get().shutdown();
        return me;
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The next screen started, passing over the system's permission dialog; it must be this one. */
    private static Intent opened(Class<?> screen) {
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The Messages screen on its family tab, once both lists have loaded. */
    private static View familyTab(Activity messages) throws Exception {
        View r = root(messages);
        ((View) text(r, "Family").getParent()).performClick();
        await(() -> text(r, "Loading...") == null);
        return r;
    }

    /** The row whose title is this name: the name sits in a column of the row. */
    private static View row(View root, String name) {
        return (View) text(root, name).getParent().getParent();
    }

    private static View described(View root, String label) {
        return find(root, View.class, v -> label.contentEquals(String.valueOf(v.getContentDescription())));
    }

    private static View search(String q) throws Exception {
        View s = root(open(opened(FamilySearchActivity.class)));
        find(s, EditText.class, e -> true).setText(q);
        text(s, "Search").performClick();
        await(() -> text(s, "RESULTS") != null);
        return s;
    }

    /** What the stand-in stores under this key of its state whose field has this value. */
    private static JSONArray stored(String key, String field, String value) {
        JSONArray all = TestServer.get("/test/state").optJSONArray(key), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (value.equals(all.optJSONObject(i).optString(field))) out.put(all.optJSONObject(i));
        return out;
    }

    @Test
    public void aFamilyCreatedFromTheFamilyTabIsFoundAndJoinedByAnother() throws Exception {
        JSONObject owner = signIn("FamOwnerAya");
        View main = root(Robolectric.buildActivity(MainActivity.class).setup().get());
        described(main, "Messages").performClick();
        View tab = familyTab(open(opened(MessagesActivity.class)));
        text(tab, "＋  CREATE FAMILY").performClick();
        Activity create = open(opened(CreateFamilyActivity.class));
        find(root(create), EditText.class, e -> "Family name".contentEquals(e.getHint())).setText("FamTest Falcons");
        text(root(create), "CREATE FAMILY").performClick();
        await(create::isFinishing);

        JSONObject joiner = signIn("FamJoinerBilal");
        View mine = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        text(mine, "🔍  SEARCH").performClick();
        View s = search("falcons");
        text(row(s, "FamTest Falcons"), "Join").performClick();
        await(() -> text(s, "✓ Member") != null);
        assertEquals("Joined family", ShadowToast.getTextOfLatestToast());

        View again = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        assertNotNull(text(row(again, "FamTest Falcons"), "MEMBER"));
        row(s, "FamTest Falcons").performClick();
        View members = root(open(opened(FamilyMembersActivity.class)));
        await(() -> text(members, "MEMBERS · 2") != null);
        assertNotNull(text(row(members, "FamOwnerAya"), "OWNER"));
        assertNotNull(text(row(members, "FamJoinerBilal"), "MEMBER"));
        JSONObject falcons = stored("families", "name", "FamTest Falcons").getJSONObject(0);
        assertEquals("public", falcons.getString("privacy"));
        assertEquals(owner.getString("id"), falcons.getJSONArray("memberIds").getString(0));
        assertEquals(joiner.getString("id"), falcons.getJSONArray("memberIds").getString(1));
    }

    @Test
    public void theOwnerApprovesOneRequestToAPrivateFamilyAndRefusesAnother() throws Exception {
        JSONObject other = signIn("FamAskerDina");
        JSONObject owner = signIn("FamOwnerKamal");
        String fid = newFamily(owner, "FamTest Cedars", "private");
        as(other, "/api/families/" + fid + "/join", new JSONObject());

        JSONObject asker = signIn("FamAskerFaris");
        View tab = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        text(tab, "🔍  SEARCH").performClick();
        View s = search("cedars");
        text(row(s, "FamTest Cedars"), "Join").performClick();
        await(() -> text(s, "⏳ Pending") != null);
        assertEquals("Request sent — awaiting approval", ShadowToast.getTextOfLatestToast());
        View asked = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        assertNotNull(text(asked, "• Request to join \"FamTest Cedars\" is pending approval"));

        signIn("FamOwnerKamal");
        View mine = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        row(mine, "FamTest Cedars").performClick();
        View m = root(open(opened(FamilyMembersActivity.class)));
        await(() -> text(m, "JOIN REQUESTS · 2") != null);
        text(row(m, "FamAskerFaris"), "Approve").performClick();
        await(() -> text(m, "JOIN REQUESTS · 1") != null);
        assertNotNull(text(row(m, "FamAskerFaris"), "MEMBER"));
        text(row(m, "FamAskerDina"), "Refuse").performClick();
        await(() -> text(m, "FamAskerDina") == null);
        assertEquals("Request refused", ShadowToast.getTextOfLatestToast());

        JSONArray ids = stored("families", "id", fid).getJSONObject(0).getJSONArray("memberIds");
        assertEquals(2, ids.length());
        assertEquals(asker.getString("id"), ids.getString(1));
        assertEquals(0, stored("familyRequests", "familyId", fid).length());
    }

    @Test
    public void aFamilyChatLineReachesTheOtherMemberLive() throws Exception {
        JSONObject owner = signIn("FamChatOwner");
        JSONObject me = signIn("FamChatMember");
        String fid = newFamily(owner, "FamTest Lanterns", "public");
        as(me, "/api/families/" + fid + "/join", new JSONObject());
        as(owner, "/api/families/" + fid + "/messages", new JSONObject().put("content", "Welcome, lanterns"));

        // The owner's app, on a socket of its own.
        AtomicReference<JSONObject> heard = new AtomicReference<>();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket ownerSocket = IO.socket(TestServer.start(), options);
        ownerSocket.on("family:message", args -> heard.set((JSONObject) args[0]));
        ownerSocket.emit("auth", new JSONObject().put("token", tokenOf(owner)));
        ownerSocket.connect();
        try {
            View tab = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
            described(row(tab, "FamTest Lanterns"), "Open family chat").performClick();
            View chat = root(open(opened(FamilyChatActivity.class)));
            await(() -> text(chat, "Welcome, lanterns") != null);

            await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(owner.optString("id")) > 0);
            find(chat, EditText.class, e -> true).setText("Evening all");
            described(chat, "Send").performClick();
            await(() -> heard.get() != null && text(chat, "Evening all") != null);
            assertEquals(fid, heard.get().getString("familyId"));
            assertEquals("Evening all", heard.get().getString("content"));
            assertEquals("FamChatMember", heard.get().getString("senderName"));

            await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(me.optString("id")) > 0);
            as(owner, "/api/families/" + fid + "/messages", new JSONObject().put("content", "Lights at nine"));
            await(() -> text(chat, "Lights at nine") != null);
        } finally {
            ownerSocket.close();
        }
    }
}
