/*
 * Robolectric tests that drive the PK battle flows against the test server. They cover inviting
 * from the lobby or from a live room, auto matching, incoming invite dialogs, gift-driven scores
 * and leaving a battle. Each test signs the app's user in through TestApp and plays any opponent
 * as a Rival that calls the server's HTTP API directly. Outcomes are checked in the pk section of
 * /test/state as well as on screen. Every screen is built by open() from the intent the previous
 * screen started. PK screens are recorded so close() can tear them down and shut the shared
 * ConnectionManager down after each test.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.dialog;
import static com.calvizo.ludo.LudoDriver.app;
import static com.calvizo.ludo.LudoDriver.await;
import static com.calvizo.ludo.LudoDriver.root;
import static com.calvizo.ludo.LudoDriver.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PkTest {
    /**
     * Controllers of the PK activities built by open(). close() pauses, stops and destroys them
     * after the test.
     */
    private final List<ActivityController<?>> pkScreens = new ArrayList<>();

    /** The PK screens hold sockets of their own; the app's socket signed in as this test's user. */
    @After
    public void close() {
        for (ActivityController<?> c : pkScreens) {
            // Any RuntimeException from one teardown is swallowed, so the remaining screens are
            // still closed and the connection shutdown below still runs.
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        // Shut down only after the screens are gone, so the next test's sign-in is not served by
        // this test's connection.
        ConnectionManager.get().shutdown();
    }

    /** The other player, signed in over HTTP as that player's app would be. */
    private static final class Rival {
        final JSONObject user;
        final String id;

        /**
         * Logs in by name through /api/auth/login and keeps the returned user object. The id is
         * read from that object so tests can address follows and invites to this player.
         */
        Rival(String name) throws Exception {
            user = TestServer.post("/api/auth/login", new JSONObject().put("name", name)).getJSONObject("user");
            id = user.getString("id");
        }

        /**
         * Sends an authenticated request as this player by handing the stored user to
         * MessagesTest.as. The body is null for the GET calls made here.
         */
        JSONObject call(String method, String path, JSONObject body) throws Exception {
            return MessagesTest.as(user, method, path, body);
        }
    }

    /**
     * Loads the activity class named by the intent's component, so the intent must name an
     * explicit component. setup() takes the activity through create, start and resume. Classes
     * whose simple name starts with "Pk" are recorded for close().
     */
    private <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        if (cls.getSimpleName().startsWith("Pk")) pkScreens.add(c);
        return c.get();
    }

    /**
     * True when any view under root carries the text, that is, when TestApp.text finds a view
     * rather than returning null.
     */
    private static boolean shows(View root, String text) {
        return TestApp.text(root, text) != null;
    }

    /** Taps the text's nearest clickable container, where these screens put their listeners. */
    private static void tap(View root, String text) {
        View v = TestApp.text(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View described(Activity a, String description) {
        // String.valueOf turns a missing content description into "null". Views without a
        // description therefore match only the description "null", and the view must also be
        // clickable.
        return TestApp.find(root(a), View.class, v -> description.contentEquals(String.valueOf(v.getContentDescription())) && v.hasOnClickListeners());
    }

    /** Starts the app, opens Home and taps the header's PK link; returns the home screen. */
    private Activity home() throws Exception {
        // Launches the package's launcher activity and clicks its Home control. started() then
        // yields the intent that click fired.
        Activity main = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        described(main, "Home").performClick();
        return open(started());
    }

    private PkLobbyActivity lobbyFrom(Activity home) throws Exception {
        // Asserts that the next started intent targets PkLobbyActivity before building the lobby
        // from it.
        described(home, "PK Battle").performClick();
        Intent lobby = started();
        assertEquals(PkLobbyActivity.class.getName(), lobby.getComponent().getClassName());
        return open(lobby);
    }

    private static boolean dialogShows(String text) {
        // Only the latest dialog is examined, so an older dialog still open behind a newer one is
        // not seen.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && shows(d.getWindow().getDecorView(), text);
    }

    private static JSONObject pk() {
        // The pk section of the server's state snapshot: its invites, matches and auto-match
        // queue, as read by these tests.
        return TestServer.get("/test/state").optJSONObject("pk");
    }

    /** The invite or match that the stand-in stored under this id, or an empty object. */
    private static JSONObject stored(String kind, String id) {
        JSONArray all = pk().optJSONArray(kind);
        // Returns the first entry with a matching id. The empty-object fallback lets await loops
        // call optString before the entry exists.
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("id").equals(id)) return all.optJSONObject(i);
        return new JSONObject();
    }

    /**
     * Mutual follows make the invitee show up in the lobby before any search. The directory search
     * then finds the same user, and clicking the result row sends the invite. An invite sent from
     * the lobby carries an empty roomId. When the guest accepts with durationSec 300, the guest is
     * given role B. The reopened lobby then offers to resume the battle, and its started intent
     * must carry the accepted match id.
     */
    @Test
    public void inviteAFriendFoundInTheLobbyWhoAcceptsAndTheLobbyResumesTheBattle() throws Exception {
        JSONObject me = TestApp.signIn("PkInviter");
        Rival guest = new Rival("PkInvitee");
        TestServer.post("/test/follow", new JSONObject().put("userId", me.getString("id")).put("targetId", guest.id));
        TestServer.post("/test/follow", new JSONObject().put("userId", guest.id).put("targetId", me.getString("id")));
        PkLobbyActivity lobby = lobbyFrom(home());
        await(() -> shows(root(lobby), "PkInvitee"));

        // The directory search finds the same user; inviting sends them the invite and closes the lobby.
        TestApp.find(root(lobby), EditText.class, e -> true).setText("PkInvitee");
        tap(root(lobby), "SEARCH");
        // Waits for the "Searching…" placeholder to go, so the result rows exist before one is
        // clicked. The row is the TextView's grandparent, which holds the click listener.
        await(() -> !shows(root(lobby), "Searching…"));
        ((View) TestApp.find(root(lobby), TextView.class, t -> !(t instanceof EditText) && "PkInvitee".contentEquals(t.getText()))
                .getParent().getParent()).performClick();
        await(lobby::isFinishing);
        assertEquals("PK invite sent to PkInvitee", ShadowToast.getTextOfLatestToast());
        JSONObject invite = guest.call("GET", "/api/pk/invites", null).getJSONArray("incoming").getJSONObject(0);
        assertEquals("PkInviter", invite.getJSONObject("from").getString("name"));
        assertEquals("", invite.getString("roomId"));

        // Acceptance happens over HTTP as the guest. The server marks the stored invite accepted
        // and returns the new match id along with the guest's state.
        JSONObject accepted = guest.call("POST", "/api/pk/invites/" + invite.getString("id") + "/accept", new JSONObject().put("durationSec", 300));
        assertEquals("accepted", stored("invites", invite.getString("id")).getString("status"));
        String matchId = accepted.getString("matchId");
        assertEquals("B", accepted.getJSONObject("state").getString("myRole"));

        // The inviter finds the running battle in the lobby and goes back into it.
        PkLobbyActivity again = open(new Intent(app(), PkLobbyActivity.class));
        await(() -> shows(root(again), "RESUME ACTIVE PK BATTLE"));
        tap(root(again), "RESUME ACTIVE PK BATTLE");
        Intent battle = started();
        assertEquals(matchId, battle.getStringExtra(PkBattleActivity.EXTRA_MATCH_ID));
        PkBattleActivity screen = open(battle);
        await(() -> shows(root(screen), "PkInviter") && shows(root(screen), "PkInvitee"));
    }

    /**
     * The lobby is opened from a live room here, so the invite is tied to that room. The search
     * text "pkroomguest" is lowercase yet finds "PkRoomGuest". Once the guest accepts, the app
     * itself starts the battle for the match id from the guest's response, with no further tap.
     */
    @Test
    public void anInviteSentFromTheRoomOpensTheBattleInTheInvitersRoomWhenAccepted() throws Exception {
        String me = TestApp.signIn("PkRoomInviter").getString("id");
        Rival guest = new Rival("PkRoomGuest");
        // The app's socket may still be signed in as an earlier test's user; this start connects afresh.
        ConnectionManager.get().shutdown();
        Activity party = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        await(() -> shows(root(party), "Late Talk"));
        tap(root(party), "Late Talk");
        LiveRoomActivity room = open(started());
        // Waits until the server counts at least one socket connection for this user before the
        // invite flow begins.
        await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(me) > 0);

        described(room, "PK").performClick();
        PkLobbyActivity lobby = open(started());
        TestApp.find(root(lobby), EditText.class, e -> true).setText("pkroomguest");
        tap(root(lobby), "SEARCH");
        await(() -> shows(root(lobby), "PkRoomGuest"));
        tap(root(lobby), "PkRoomGuest");
        await(lobby::isFinishing);
        String invite = guest.call("GET", "/api/pk/invites", null).getJSONArray("incoming").getJSONObject(0).getString("id");
        String matchId = guest.call("POST", "/api/pk/invites/" + invite + "/accept", new JSONObject()).getString("matchId");
        // No tap happens between the accept and this check; the battle intent must already have
        // been started by the app.
        assertEquals(matchId, started().getStringExtra(PkBattleActivity.EXTRA_MATCH_ID));
        described(room, "Leave room").performClick();
    }

    /**
     * Joining the queue and cancelling from the waiting dialog must empty the queue. After a
     * second join, another player calling /api/pk/auto is matched at once. The waiting player is
     * stored as aId, and the queue is left empty.
     */
    @Test
    public void autoMatchWaitsCancelsAndPairsTwoPlayers() throws Exception {
        String me = TestApp.signIn("PkAutoFirst").getString("id");
        PkLobbyActivity lobby = lobbyFrom(home());
        tap(root(lobby), "AUTO MATCH · MY COUNTRY");
        // The queue is searched as JSON text for the user id, which holds whether entries are
        // plain ids or objects containing the id.
        await(() -> pk().optJSONArray("queue").toString().contains(me));
        tap(dialog(), "CANCEL");
        await(() -> pk().optJSONArray("queue").length() == 0);

        tap(root(lobby), "AUTO MATCH · MY COUNTRY");
        await(() -> pk().optJSONArray("queue").toString().contains(me));
        JSONObject other = new Rival("PkAutoSecond").call("POST", "/api/pk/auto", new JSONObject());
        assertTrue(other.getBoolean("matched"));
        // The waiting player's poll of the active battle finds the match and opens it.
        Intent battle = started();
        assertEquals(other.getString("matchId"), battle.getStringExtra(PkBattleActivity.EXTRA_MATCH_ID));
        assertEquals(me, stored("matches", other.getString("matchId")).getString("aId"));
        assertEquals(0, pk().getJSONArray("queue").length());
    }

    /**
     * A rejected invite closes the first invite. Omar's room invite then starts an eight-second
     * battle in which Karim is bId, so side A is Omar. Karim's gift raises scoreA to 10, and
     * Omar's crown to Karim puts 500 on side B, giving a 500 − 10 = 490 lead. When time runs out,
     * Karim wins with endReason time_up.
     */
    @Test
    public void aRejectedInviteThenABattleWhoseScoreFollowsTheGifts() throws Exception {
        String me = TestApp.signIn("Karim").getString("id");
        // The home screen is opened only so the app's socket connects; the invite dialog needs
        // that connection.
        home();
        await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(me) > 0);

        // Invites arrive on the app's socket as a dialog over the current screen.
        Rival decliner = new Rival("PkDecliner");
        String declined = decliner.call("POST", "/api/pk/invite", new JSONObject().put("toUserId", me).put("roomId", ""))
                .getJSONObject("invite").getString("id");
        await(() -> dialogShows("PkDecliner invited you"));
        tap(dialog(), "LEAVE");
        await(() -> "rejected".equals(stored("invites", declined).optString("status")));

        // Omar invites from his room to an eight-second battle; joining takes Karim to that room,
        // which opens the battle it is handed.
        Rival omar = new Rival("Omar");
        omar.call("POST", "/api/pk/invite", new JSONObject().put("toUserId", me).put("roomId", "r2").put("durationSec", 8));
        // Both the inviter line and the room line must show before JOIN PK is tapped.
        await(() -> dialogShows("Omar invited you") && dialogShows("ID 100002 · Room PK"));
        tap(dialog(), "JOIN PK");
        Intent room = started();
        assertEquals(LiveRoomActivity.class.getName(), room.getComponent().getClassName());
        // Joining starts the inviter's room, passing the room as JSON in roomJson and the match id
        // in pkMatchId.
        assertEquals("Music Lounge", new JSONObject(room.getStringExtra("roomJson")).getString("title"));
        String matchId = room.getStringExtra("pkMatchId");
        assertEquals(me, stored("matches", matchId).getString("bId"));
        PkBattleActivity screen = open(new Intent(app(), PkBattleActivity.class).putExtra(PkBattleActivity.EXTRA_MATCH_ID, matchId));
        View root = root(screen);
        // Waits until the server marks the match active and the screen shows the opponent, with
        // the "PK BATTLE" text no longer present.
        await(() -> "active".equals(stored("matches", matchId).optString("status")) && shows(root, "Omar") && !shows(root, "PK BATTLE"));

        // Karim's gift goes to his opponent; Omar's bigger gift to Karim puts Karim ahead.
        tap(root, "SEND GIFT");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog gifts = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second gift in the list; sending it takes scoreA to 10.
        shadowOf(gifts).clickOnItem(1);
        await(() -> stored("matches", matchId).optLong("scoreA") == 10);
        // Omar's crown goes through the ordinary gift endpoint, not a PK call, so the battle score
        // follows regular gifts between the two players.
        assertTrue(omar.call("POST", "/api/gifts/send", new JSONObject().put("receiverId", me)
                .put("giftId", "crown").put("qty", 1)).getBoolean("ok"));
        await(() -> shows(root, "10") && shows(root, "500") && shows(root, "\uD83D\uDC51 Top gifter: Omar · 500"));
        assertTrue(shows(root, "Karim +490 ahead"));

        // No action is taken here; the eight-second duration runs out and the screen shows the
        // result.
        await(() -> shows(root, "VICTORY"));
        JSONObject done = stored("matches", matchId);
        assertEquals(me, done.getString("winnerId"));
        assertEquals("time_up", done.getString("endReason"));
        assertNotNull(TestApp.text(root, "10  —  500"));
    }

    /**
     * Two invites handed to PkInviteCenter are shown one at a time. Closing the first brings up
     * the second, and closing the second leaves no invite dialog open.
     */
    @Test
    public void aCancelledInviteMakesWayForTheNextOne() throws Exception {
        String me = TestApp.signIn("PkTwiceInvited").getString("id");
        home();
        JSONObject to = new JSONObject().put("toUserId", me).put("roomId", "");
        JSONObject first = new Rival("PkFirstAsker").call("POST", "/api/pk/invite", to).getJSONObject("invite");
        JSONObject second = new Rival("PkSecondAsker").call("POST", "/api/pk/invite", to).getJSONObject("invite");
        // Handed over as pk:invite_received does, so both are queued whether or not the socket brought them yet.
        PkInviteCenter.onInvite(first);
        PkInviteCenter.onInvite(second);
        await(() -> dialogShows("PkFirstAsker invited you"));
        // What the app does on pk:invite_cancelled for the first invite.
        PkInviteCenter.onClosed(first.getString("id"));
        await(() -> dialogShows("PkSecondAsker invited you"));
        PkInviteCenter.onClosed(second.getString("id"));
        await(() -> !dialogShows("PkSecondAsker invited you"));
    }

    /**
     * The stayer waits in the auto queue first, so the quitter's auto match pairs at once and
     * makes the quitter bId. Confirming the leave dialog completes the match, with the stayer as
     * winner and endReason abandoned.
     */
    @Test
    public void abandoningGivesTheBattleToTheOpponent() throws Exception {
        String me = TestApp.signIn("PkQuitter").getString("id");
        Rival stayer = new Rival("PkStayer");
        assertTrue(stayer.call("POST", "/api/pk/auto", new JSONObject()).getBoolean("waiting"));
        PkLobbyActivity lobby = lobbyFrom(home());
        tap(root(lobby), "AUTO MATCH · MY COUNTRY");
        Intent battle = started();
        PkBattleActivity screen = open(battle);
        await(() -> shows(root(screen), "PkStayer"));

        described(screen, "Leave PK").performClick();
        // Taps the positive button of the leave confirmation, the step that actually abandons the
        // battle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        JSONObject match = stored("matches", battle.getStringExtra(PkBattleActivity.EXTRA_MATCH_ID));
        assertEquals(me, match.getString("bId"));
        assertEquals("completed", match.getString("status"));
        assertEquals(stayer.id, match.getString("winnerId"));
        assertEquals("abandoned", match.getString("endReason"));
    }
}
