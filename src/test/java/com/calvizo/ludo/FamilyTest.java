/*
 * Exercises families from the Family tab of the Messages screen through search, the member list
 * and the family chat: a public family is created and joined, a private one has requests approved
 * and refused, chat lines travel live between members, and a join answered after its screen is
 * gone. Account setup, extra members and seed messages go over HTTP with `as`, while the steps
 * under test tap the app's screens, built with the helpers MessagesTest provides. Each result is
 * checked on screen and in stored state read with `stored`. The live chat test opens a second
 * Socket.IO connection for the owner so that both sides of a message can be observed at once.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.described;
import static com.calvizo.ludo.MessagesTest.as;
import static com.calvizo.ludo.MessagesTest.awaitSocket;
import static com.calvizo.ludo.MessagesTest.open;
import static com.calvizo.ludo.MessagesTest.opened;
import static com.calvizo.ludo.MessagesTest.root;
import static com.calvizo.ludo.MessagesTest.row;
import static com.calvizo.ludo.MessagesTest.signIn;
import static com.calvizo.ludo.MessagesTest.stored;
import static com.calvizo.ludo.TestApp.await;
import static com.calvizo.ludo.TestApp.find;
import static com.calvizo.ludo.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    private static String tokenOf(JSONObject user) throws Exception {
        // The token comes from the server's test route for a given user id, so a socket can
        // authenticate as a user the app is not signed in as.
        return TestServer.post("/test/token", new JSONObject().put("userId", user.getString("id"))).getString("token");
    }

    private static String newFamily(JSONObject owner, String name, String privacy) throws Exception {
        // Returns only the new family's id, which later requests and stored lookups key on.
        return as(owner, "POST", "/api/families", new JSONObject().put("name", name).put("privacy", privacy)).getJSONObject("family").getString("id");
    }

    /** The Messages screen on its family tab, once both lists have loaded. */
    private static View familyTab(Activity messages) throws Exception {
        View r = root(messages);
        ((View) text(r, "Family").getParent()).performClick();
        await(() -> text(r, "Loading...") == null);
        return r;
    }

    private static View search(String q) throws Exception {
        // The search screen is the one the previous tap started; the query is typed into its only
        // text field.
        View s = root(open(opened(FamilySearchActivity.class)));
        find(s, EditText.class, e -> true).setText(q);
        text(s, "Search").performClick();
        // RESULTS appears once an answer has come, so callers can read rows straight away.
        await(() -> text(s, "RESULTS") != null);
        return s;
    }

    @Test
    public void aFamilyCreatedFromTheFamilyTabIsFoundAndJoinedByAnother() throws Exception {
        JSONObject owner = signIn("FamOwnerAya");
        View main = root(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The Messages entry is found by its content description, as the bottom bar has no visible
        // label to match.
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
        // A lowercase query finds "FamTest Falcons", so the search does not depend on case.
        View s = search("falcons");
        text(row(s, "FamTest Falcons"), "Join").performClick();
        // A public family admits at once, so the row turns to Member with no owner step.
        await(() -> text(s, "✓ Member") != null);
        assertEquals("Joined family", ShadowToast.getTextOfLatestToast());

        View again = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        assertNotNull(text(row(again, "FamTest Falcons"), "MEMBER"));
        // The row in the search results opens the member list for that family.
        row(s, "FamTest Falcons").performClick();
        View members = root(open(opened(FamilyMembersActivity.class)));
        await(() -> text(members, "MEMBERS · 2") != null);
        assertNotNull(text(row(members, "FamOwnerAya"), "OWNER"));
        assertNotNull(text(row(members, "FamJoinerBilal"), "MEMBER"));
        JSONObject falcons = stored("families", "name", "FamTest Falcons").getJSONObject(0);
        assertEquals("public", falcons.getString("privacy"));
        // memberIds keeps join order: the owner at index 0, the joiner at index 1.
        assertEquals(owner.getString("id"), falcons.getJSONArray("memberIds").getString(0));
        assertEquals(joiner.getString("id"), falcons.getJSONArray("memberIds").getString(1));
    }

    @Test
    public void theOwnerApprovesOneRequestToAPrivateFamilyAndRefusesAnother() throws Exception {
        // Dina asks before the family exists under any name the app shows, over HTTP, so two
        // requests are waiting when the owner opens the list.
        JSONObject other = signIn("FamAskerDina");
        JSONObject owner = signIn("FamOwnerKamal");
        String fid = newFamily(owner, "FamTest Cedars", "private");
        // Joining a private family files a request rather than a membership.
        as(other, "POST", "/api/families/" + fid + "/join", new JSONObject());

        JSONObject asker = signIn("FamAskerFaris");
        View tab = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        text(tab, "🔍  SEARCH").performClick();
        View s = search("cedars");
        text(row(s, "FamTest Cedars"), "Join").performClick();
        // A private family answers with Pending instead of Member.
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
        // Approving one request leaves one, and the approved asker appears as a member.
        await(() -> text(m, "JOIN REQUESTS · 1") != null);
        assertNotNull(text(row(m, "FamAskerFaris"), "MEMBER"));
        text(row(m, "FamAskerDina"), "Refuse").performClick();
        // Refusing removes the asker's row entirely.
        await(() -> text(m, "FamAskerDina") == null);
        assertEquals("Request refused", ShadowToast.getTextOfLatestToast());

        JSONArray ids = stored("families", "id", fid).getJSONObject(0).getJSONArray("memberIds");
        // Two members remain: the owner and Faris at index 1, with Dina left out.
        assertEquals(2, ids.length());
        assertEquals(asker.getString("id"), ids.getString(1));
        // Both the approved and the refused request are gone from storage, not only marked.
        assertEquals(0, stored("familyRequests", "familyId", fid).length());
    }

    @Test
    public void aFamilyChatLineReachesTheOtherMemberLive() throws Exception {
        JSONObject owner = signIn("FamChatOwner");
        JSONObject me = signIn("FamChatMember");
        String fid = newFamily(owner, "FamTest Lanterns", "public");
        as(me, "POST", "/api/families/" + fid + "/join", new JSONObject());
        // This earlier message lets the chat test check that history loads when the screen opens.
        as(owner, "POST", "/api/families/" + fid + "/messages", new JSONObject().put("content", "Welcome, lanterns"));

        // The owner's app, on a socket of its own.
        AtomicReference<JSONObject> heard = new AtomicReference<>();
        IO.Options options = new IO.Options();
        // forceNew makes the client open its own connection instead of sharing one with other
        // sockets to the same server.
        options.forceNew = true;
        Socket ownerSocket = IO.socket(TestServer.start(), options);
        // The listener is set before connecting so a message that arrives early is not lost.
        ownerSocket.on("family:message", args -> heard.set((JSONObject) args[0]));
        // The Socket.IO client holds this emit until the connection opens, which is why it can
        // precede connect.
        ownerSocket.emit("auth", new JSONObject().put("token", tokenOf(owner)));
        ownerSocket.connect();
        try {
            View tab = familyTab(Robolectric.buildActivity(MessagesActivity.class).setup().get());
            described(row(tab, "FamTest Lanterns"), "Open family chat").performClick();
            View chat = root(open(opened(FamilyChatActivity.class)));
            await(() -> text(chat, "Welcome, lanterns") != null);

            awaitSocket(owner);
            find(chat, EditText.class, e -> true).setText("Evening all");
            described(chat, "Send").performClick();
            // Both conditions are needed: the owner's socket heard the line, and the sender's own
            // chat shows it.
            await(() -> heard.get() != null && text(chat, "Evening all") != null);
            assertEquals(fid, heard.get().getString("familyId"));
            assertEquals("Evening all", heard.get().getString("content"));
            // The broadcast names the sender as the member who typed it, not the family owner.
            assertEquals("FamChatMember", heard.get().getString("senderName"));

            awaitSocket(me);
            // Sent over HTTP by the owner, this line must reach the open chat without any reload.
            as(owner, "POST", "/api/families/" + fid + "/messages", new JSONObject().put("content", "Lights at nine"));
            await(() -> text(chat, "Lights at nine") != null);
        } finally {
            // Closing in finally releases the owner's connection even when an assertion fails.
            ownerSocket.close();
        }
    }

    @Test
    public void aJoinAnsweredAfterTheSearchClosedReloadsNothing() throws Exception {
        JSONObject owner = signIn("FamGoneOwner");
        String fid = newFamily(owner, "FamTest Herons", "public");
        signIn("FamGoneJoiner");
        // The controller is kept so the screen can be driven through pause, stop and destroy
        // later.
        ActivityController<FamilySearchActivity> search = Robolectric.buildActivity(FamilySearchActivity.class).setup();
        View s = root(search.get());
        await(() -> text(s, "FamTest Herons") != null);
        text(row(s, "FamTest Herons"), "Join").performClick();
        // The main looper stays still, so the answer waits there until the screen is gone.
        while (stored("families", "id", fid).getJSONObject(0).getJSONArray("memberIds").length() < 2) Thread.sleep(20);
        // The screen is destroyed while its answer still waits on the main looper.
        search.pause().stop().destroy();
        // The toast is the answer's visible effect after the screen is gone.
        await(() -> "Joined family".equals(ShadowToast.getTextOfLatestToast()));
    }
}
