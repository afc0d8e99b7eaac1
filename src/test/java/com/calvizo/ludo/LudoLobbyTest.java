package com.calvizo.ludo;

import static com.calvizo.ludo.LudoDriver.app;
import static com.calvizo.ludo.LudoDriver.await;
import static com.calvizo.ludo.LudoDriver.click;
import static com.calvizo.ludo.LudoDriver.lobby;
import static com.calvizo.ludo.LudoDriver.open;
import static com.calvizo.ludo.LudoDriver.root;
import static com.calvizo.ludo.LudoDriver.shows;
import static com.calvizo.ludo.LudoDriver.started;
import static com.calvizo.ludo.LudoDriver.stored;
import static com.calvizo.ludo.LudoDriver.storedMatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
public class LudoLobbyTest {
    /**
     * Rival sockets live in LudoDriver's static list across tests, and the app's shared sockets
     * keep the identity they authenticated with when they connected, so every test must end by
     * closing them all before the next sign-in.
     */
    @After
    public void closeSockets() {
        LudoDriver.closeSockets();
    }

    /** The action view beside a row's name: the name's text column is the row's first child. */
    private static View actionOf(Activity a, String name) {
        // The TextView's parent is the text column and its grandparent the row, so child 1 is the
        // view laid out right after that column.
        return ((ViewGroup) TestApp.text(root(a), name).getParent().getParent()).getChildAt(1);
    }

    @Test
    public void aPrivateRoomStartsWithABotAndTheLobbyOffersToResumeIt() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Room Host");
        click(lobby, "CREATE ROOM");
        // The create-room choice is a dialog in a window of its own, so its option is searched for
        // under the dialog's decor view rather than the lobby's.
        TestApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PRIVATE ROOM").performClick();
        LudoSetupActivity setup = open(started());
        // The room's title comes back over the socket, so the setup screen is only checked once it
        // has arrived.
        await(() -> shows(setup, "PRIVATE ROOM  ·  SHARE THE CODE TO INVITE"));
        assertTrue(shows(setup, "WAITING FOR HOST"));
        click(setup, "FILL WITH BOTS: OFF");
        click(setup, "START WITH BOTS");

        // started() skips system permission requests, so this is the match screen itself.
        Intent match = started();
        assertEquals(LudoMatchActivity.class.getName(), match.getComponent().getClassName());
        // The match id extra is the key into the stored matches, and the code extra must agree
        // with the stored code.
        JSONObject stored = storedMatch(match.getStringExtra("ludo_match_id"));
        assertEquals("playing", stored.getString("status"));
        assertEquals(stored.getString("code"), match.getStringExtra("ludo_code"));
        JSONArray players = stored.getJSONArray("players");
        // Exactly two players are expected: the host first, then one bot.
        assertEquals(2, players.length());
        assertEquals("Ludo Room Host", players.getJSONObject(0).getString("name"));
        assertTrue(players.getJSONObject(1).getBoolean("bot"));

        // A fresh lobby, opened while the stored match is still playing, is expected to offer
        // resuming it.
        LudoLobbyActivity again = open(new Intent(app(), LudoLobbyActivity.class));
        await(() -> shows(again, "RESUME MATCH"));
        // A new user's level badge reads level 1.
        assertEquals("Ludo level 1", TestApp.find(root(again), LudoRoyalUi.LevelBadge.class, b -> true).getContentDescription());
        click(again, "RESUME MATCH");
        Intent resumed = started();
        assertEquals(LudoMatchActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(stored.getString("id"), resumed.getStringExtra("ludo_match_id"));
    }

    @Test
    public void aWrongCodeIsRefusedAndAnInvitedFriendJoinsByTheRoomCode() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Guest");
        LudoDriver.Rival host = new LudoDriver.Rival("Ludo Guest Host");
        // The rival hosts a two-seat private classic room; emit pairs its arguments as key, value.
        host.emit("ludo:create", "players", 2, "name", "Ludo Guest Host", "avatar", "", "visibility", "private", "mode", "classic");
        // The first state the host receives describes the new room, with its id and code.
        JSONObject room = host.await("ludo:state", s -> true);

        // The lobby's first EditText is the room-code field, and the test relies on no room having
        // code 000000.
        TestApp.find(root(lobby), EditText.class, e -> true).setText("000000");
        click(lobby, "JOIN");
        LudoSetupActivity wrong = open(started());
        await(() -> "room not found".equals(ShadowToast.getTextOfLatestToast()));
        // The failed join must leave the room holding only its host.
        assertEquals(1, storedMatch(room.getString("id")).getJSONArray("players").length());
        wrong.onBackPressed();

        // The invite reaches the app through its ConnectionManager connection, so that connection
        // must be up before the host sends it.
        await(() -> ConnectionManager.get().isConnected());
        host.emit("ludo:invite", "matchId", room.getString("id"), "friendId", Session.userId());
        // The server confirms the invite to the host with the invited user's name.
        assertEquals("Ludo Guest", host.await("ludo:invite_sent", s -> true).getString("toName"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button of the invite dialog accepts it, which starts the setup screen with
        // the room's code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent join = started();
        assertEquals(room.getString("code"), join.getStringExtra("ludo_code"));

        LudoSetupActivity setup = open(join);
        await(() -> shows(setup, "Waiting for the host to start · 2 of 2"));
        // The host sees the guest in the second slot once its state lists two players.
        JSONObject seen = host.await("ludo:state", s -> s.optJSONArray("players").length() == 2);
        assertEquals("Ludo Guest", seen.getJSONArray("players").getJSONObject(1).getString("name"));
    }

    @Test
    public void twoPlayersFromTheQueueAreMatchedReadyAndHandedToTheirMatch() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Queue One");
        click(lobby, "QUICK MATCH");
        LudoMatchmakingActivity queue = open(started());
        // The quick-match screen's socket has to be connected before the queue button sends
        // anything.
        await(() -> LudoSocket.shared().isConnected());
        click(queue, "FIND REAL PLAYERS");
        LudoDriver.Rival other = new LudoDriver.Rival("Ludo Queue Two");
        // The rival asks for the same mode and size as the app user, so the server can pair the
        // two.
        other.emit("ludo:queue:join", "mode", "classic", "players", 2, "fresh", true);

        JSONObject found = other.await("ludo:match_found", s -> true);
        await(() -> shows(queue, "MATCH FOUND"));
        click(queue, "I'M READY");
        // Both sides must be ready: the app through its button, the rival through ludo:ready with
        // the found match id.
        other.emit("ludo:ready", "matchId", found.getString("matchId"));
        await(() -> shows(queue, "ALL PLAYERS READY"));

        // Once every player is ready, the queue screen hands over to the match screen with the
        // same id and code.
        Intent match = started();
        assertEquals(LudoMatchActivity.class.getName(), match.getComponent().getClassName());
        assertEquals(found.getString("matchId"), match.getStringExtra("ludo_match_id"));
        assertEquals(found.getString("code"), match.getStringExtra("ludo_code"));
        assertEquals("playing", storedMatch(found.getString("matchId")).getString("status"));
    }

    @Test
    public void aTournamentOfFourPlaysItsSemiFinalsAndFinalToItsChampion() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Cup One");
        click(lobby, "SELECT GAME MODE");
        Activity modes = open(started());
        ((View) TestApp.text(root(modes), "TOURNAMENT").getParent().getParent()).performClick();
        // The controller is kept so the tournament screen can be paused and resumed later.
        ActivityController<LudoTournamentActivity> cupScreen = Robolectric.buildActivity(LudoTournamentActivity.class, started()).setup();
        LudoTournamentActivity cup = cupScreen.get();
        await(() -> LudoSocket.shared().isConnected());
        click(cup, "CREATE TOURNAMENT");
        await(() -> shows(cup, "WAITING FOR PLAYERS"));
        // The new tournament is the last one stored; its code is what the rivals join with.
        JSONArray all = stored("tournaments");
        String code = all.getJSONObject(all.length() - 1).getString("code");

        List<LudoDriver.Rival> others = new ArrayList<>();
        // The PLAYERS count includes the app user, so after the first, second and third rival it
        // should read 2/4, 3/4 and 4/4.
        for (String name : new String[]{"Ludo Cup Two", "Ludo Cup Three", "Ludo Cup Four"}) {
            LudoDriver.Rival r = new LudoDriver.Rival(name);
            r.emit("ludo:tournament_join", "code", code);
            r.emit("ludo:tournament_ready", "ready", true);
            others.add(r);
            await(() -> shows(cup, "PLAYERS " + (others.size() + 1) + "/4"));
        }
        // The other players' badges read READY as well; the button is the one to tap.
        TestApp.find(root(cup), LudoButton.class, b -> "READY".contentEquals(b.getText())).performClick();

        // The bracket pairs players in joining order; a duel ends here when one side leaves it.
        Intent semi = started();
        // others.get(0) joined second, so it faces the app user in the first semi-final.
        String semi1 = others.get(0).await("ludo:tournament_match", s -> true).getString("matchId");
        assertEquals(semi1, semi.getStringExtra("ludo_match_id"));
        // Cup Two leaves, ending the first semi-final with the app user through.
        others.get(0).emit("ludo:leave", "matchId", semi1);
        // others.get(2), Cup Four, is paired with Cup Three in the second semi-final; by leaving
        // it sends Cup Three to the final.
        String semi2 = others.get(2).await("ludo:tournament_match", s -> true).getString("matchId");
        others.get(2).emit("ludo:leave", "matchId", semi2);

        Intent fin = started();
        // Cup Three's last event may still be its semi-final, so only a match id other than semi2
        // counts as the final.
        String finalId = others.get(1).await("ludo:tournament_match", s -> !s.optString("matchId").equals(semi2)).getString("matchId");
        assertEquals(finalId, fin.getStringExtra("ludo_match_id"));
        assertTrue(shows(cup, "FINAL LIVE"));
        // The final's screen holds the socket when the final ends; the tournament screen learns of it on coming back.
        LudoMatchActivity finalScreen = open(fin);
        // Cup Three leaves the final, which makes the app user champion.
        others.get(1).emit("ludo:leave", "matchId", finalId);
        await(() -> shows(finalScreen, "YOU WIN!"));
        click(finalScreen, "BACK TO LOBBY");
        // Pausing and resuming is what makes the tournament screen fetch the finished result.
        cupScreen.pause().resume();

        await(() -> shows(cup, "CHAMPION"));
        assertTrue(shows(cup, "Ludo Cup One"));
        // The bracket is expected to show a WINNER line for Cup Three, the second semi-final's
        // winner.
        assertTrue(shows(cup, "WINNER: Ludo Cup Three"));
        // Index all.length() - 1 still points at this tournament, since no other was created after
        // it.
        assertEquals("Ludo Cup One", stored("tournaments").getJSONObject(all.length() - 1).getString("championName"));

        click(lobby, "MY LUDO - HISTORY & ACHIEVEMENTS");
        Activity profile = open(started());
        await(() -> shows(profile, "MATCH HISTORY"));
        // The app user won both matches it played, so 100% is expected on the profile.
        assertTrue(shows(profile, "100%"));
        // The CHAMPION achievement row's action text turns to UNLOCKED after the tournament win.
        assertEquals("UNLOCKED", ((TextView) actionOf(profile, "CHAMPION")).getText().toString());
    }

    @Test
    public void aPublicRoomIsListedInTheBrowserAndJoinedFromIt() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Browser");
        LudoDriver.Rival host = new LudoDriver.Rival("Ludo Table Host");
        // Same as a private room but public, so the room browser lists it.
        host.emit("ludo:create", "players", 2, "name", "Ludo Table Host", "avatar", "", "visibility", "public", "mode", "classic");
        JSONObject room = host.await("ludo:state", s -> true);
        click(lobby, "BROWSE PUBLIC ROOMS");
        Activity rooms = open(started());
        // The browser titles a room after its host, in capitals.
        await(() -> shows(rooms, "LUDO TABLE HOST'S TABLE"));
        // The row's action view is the join control, and it carries the room id into setup.
        actionOf(rooms, "LUDO TABLE HOST'S TABLE").performClick();
        Intent join = started();
        assertEquals(room.getString("id"), join.getStringExtra("ludo_match_id"));
        LudoSetupActivity setup = open(join);
        await(() -> shows(setup, "Waiting for the host to start · 2 of 2"));
        assertEquals(2, storedMatch(room.getString("id")).getJSONArray("players").length());
    }

    @Test
    public void aRequestIsAcceptedAndAnOnlineFriendIsInvitedToANewRoom() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Pal");
        String me = Session.userId();
        LudoDriver.Rival friend = new LudoDriver.Rival("Ludo Pal Friend");
        // presence:on marks the rival as online, so it can be invited.
        friend.socket.emit("presence:on");
        JSONObject fan = TestServer.post("/api/auth/login", new JSONObject().put("name", "Ludo Pal Fan")).getJSONObject("user");
        // Follows in both directions make the two friends; the fan's one-way follow shows as a
        // friend request.
        TestServer.post("/test/follow", new JSONObject().put("userId", friend.id).put("targetId", me));
        TestServer.post("/test/follow", new JSONObject().put("userId", me).put("targetId", friend.id));
        TestServer.post("/test/follow", new JSONObject().put("userId", fan.getString("id")).put("targetId", me));

        click(lobby, "FRIENDS & REQUESTS");
        Activity friends = open(started());
        await(() -> shows(friends, "WANTS TO BE FRIENDS"));
        // On a request row the action view accepts it, after which the fan is listed as a friend
        // and the request header disappears.
        actionOf(friends, "Ludo Pal Fan").performClick();
        await(() -> !shows(friends, "WANTS TO BE FRIENDS") && shows(friends, "Ludo Pal Fan"));
        // Accepting records the app user as following the fan.
        assertTrue(TestServer.get("/test/state").getJSONObject("follows").getJSONArray(me).toString().contains(fan.getString("id")));

        // On an online friend's row the action view invites them, which creates a new room and
        // opens it for the app user.
        actionOf(friends, "Ludo Pal Friend").performClick();
        JSONObject invite = friend.await("ludo:invite", s -> true);
        assertEquals("Ludo Pal", invite.getString("fromName"));
        Intent setup = started();
        assertEquals(invite.getString("matchId"), setup.getStringExtra("ludo_match_id"));
        LudoSetupActivity room = open(setup);
        // The new room shows its code and only the app user seated of two.
        await(() -> shows(room, invite.optString("code")) && shows(room, "1 of 2 players · waiting in the room"));
    }

    @Test
    public void aRefusedInviteLeavesItsRoomAndTheNextInviteWorks() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Asker");
        LudoDriver.Rival friend = new LudoDriver.Rival("Ludo Asker Friend");
        friend.socket.emit("presence:on");
        TestServer.post("/test/follow", new JSONObject().put("userId", friend.id).put("targetId", Session.userId()));
        TestServer.post("/test/follow", new JSONObject().put("userId", Session.userId()).put("targetId", friend.id));
        // The server is told to refuse invites to this friend; the test expects this to cover only
        // the first invite.
        TestServer.post("/test/refuse-invite", new JSONObject().put("userId", friend.id));
        // The friends screen marks the friend online only once the server counts them online.
        await(() -> TestServer.get("/test/state").optJSONArray("online").toString().contains(friend.id));
        click(lobby, "FRIENDS & REQUESTS");
        Activity friends = open(started());
        await(() -> shows(friends, "● ONLINE"));

        actionOf(friends, "Ludo Asker Friend").performClick();
        await(() -> "your friend cannot be invited right now".equals(ShadowToast.getTextOfLatestToast()));
        // The refused invite still created a room, the last one stored.
        JSONArray rooms = stored("matches");
        String refused = rooms.getJSONObject(rooms.length() - 1).getString("id");
        actionOf(friends, "Ludo Asker Friend").performClick();
        JSONObject invite = friend.await("ludo:invite", s -> true);
        // The second invite reaches the friend, and the app opens the room it names.
        assertEquals(invite.getString("matchId"), started().getStringExtra("ludo_match_id"));
        // The room of the refused invite ends up cancelled rather than left open.
        assertEquals("cancelled", storedMatch(refused).getString("status"));
    }

    @Test
    public void theDailyRewardIsClaimedFromTheModesScreen() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Daily");
        click(lobby, "SELECT GAME MODE");
        Activity modes = open(started());
        ((View) TestApp.text(root(modes), "DAILY REWARDS").getParent().getParent()).performClick();
        Activity rewards = open(started());
        await(() -> shows(rewards, "CLAIM 20 XP"));
        click(rewards, "CLAIM 20 XP");
        await(() -> shows(rewards, "CLAIMED TODAY"));
        assertEquals("+20 XP", ShadowToast.getTextOfLatestToast());
        // A first claim gives the profile 20 XP and a streak of 1.
        JSONObject profile = TestServer.get("/test/state").getJSONObject("ludo").getJSONObject("profiles").getJSONObject(Session.userId());
        assertEquals(20, profile.getInt("xp"));
        assertEquals(1, profile.getInt("streak"));
    }
}
