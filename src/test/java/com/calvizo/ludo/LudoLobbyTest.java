package com.calvizo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LudoLobbyTest {
    private final List<Socket> rivals = new ArrayList<>();

    /** Each test signs in someone else, and the app's sockets authenticate only when they connect. */
    @After
    public void closeSockets() {
        for (Socket s : rivals) s.close();
        LudoSocket.shared().close();
        ConnectionManager.get().shutdown();
    }

    /** Another player, on a socket of its own, as that player's app would be. */
    private final class Rival {
        final String id;
        final Socket socket;
        final Map<String, JSONObject> last = new ConcurrentHashMap<>();

        Rival(String name) throws Exception {
            JSONObject login = TestServer.post("/api/auth/login", new JSONObject().put("name", name));
            id = login.getJSONObject("user").getString("id");
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(TestServer.start(), options);
            for (String event : new String[]{"ludo:state", "ludo:match_found", "ludo:invite", "ludo:invite_sent", "ludo:tournament_match"}) {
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
            LudoLobbyTest.await(() -> last.containsKey(event) && match.test(last.get(event)));
            return last.get(event);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits with the main looper's clock running, since the sockets report after short delays. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        TestApp.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    private static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the app starts, passing over the system's notification permission dialog. */
    private static Intent started() throws Exception {
        Intent[] next = new Intent[1];
        await(() -> {
            do next[0] = shadowOf(app()).getNextStartedActivity();
            while (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
            return next[0] != null;
        });
        return next[0];
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static boolean shows(Activity a, String text) {
        return TestApp.text(root(a), text) != null;
    }

    private static void click(Activity a, String text) {
        TestApp.text(root(a), text).performClick();
    }

    /** Signs in, starts the app and opens the Ludo lobby from the Home tab's Ludo button. */
    private static LudoLobbyActivity lobby(String name) throws Exception {
        TestApp.signIn(name);
        Activity main = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        TestApp.find(root(main), View.class, v -> "Home".equals(String.valueOf(v.getContentDescription()))).performClick();
        Activity home = open(started());
        TestApp.find(root(home), View.class, v -> "Ludo".equals(String.valueOf(v.getContentDescription())) && v.hasOnClickListeners())
                .performClick();
        return open(started());
    }

    /** The action view beside a row's name: the name's text column is the row's first child. */
    private static View actionOf(Activity a, String name) {
        return ((ViewGroup) TestApp.text(root(a), name).getParent().getParent()).getChildAt(1);
    }

    private static JSONArray stored(String kind) throws Exception {
        return TestServer.get("/test/state").getJSONObject("ludo").getJSONArray(kind);
    }

    private static JSONObject storedMatch(String id) throws Exception {
        JSONArray all = stored("matches");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    @Test
    public void aPrivateRoomStartsWithABotAndTheLobbyOffersToResumeIt() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Room Host");
        click(lobby, "CREATE ROOM");
        TestApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PRIVATE ROOM").performClick();
        LudoSetupActivity setup = open(started());
        await(() -> shows(setup, "PRIVATE ROOM  ·  SHARE THE CODE TO INVITE"));
        assertTrue(shows(setup, "WAITING FOR HOST"));
        click(setup, "FILL WITH BOTS: OFF");
        click(setup, "START WITH BOTS");

        Intent match = started();
        assertEquals(LudoMatchActivity.class.getName(), match.getComponent().getClassName());
        JSONObject stored = storedMatch(match.getStringExtra("ludo_match_id"));
        assertEquals("playing", stored.getString("status"));
        assertEquals(stored.getString("code"), match.getStringExtra("ludo_code"));
        JSONArray players = stored.getJSONArray("players");
        assertEquals(2, players.length());
        assertEquals("Ludo Room Host", players.getJSONObject(0).getString("name"));
        assertTrue(players.getJSONObject(1).getBoolean("bot"));

        LudoLobbyActivity again = open(new Intent(app(), LudoLobbyActivity.class));
        await(() -> shows(again, "RESUME MATCH"));
        assertEquals("Ludo level 1", TestApp.find(root(again), LudoRoyalUi.LevelBadge.class, b -> true).getContentDescription());
        click(again, "RESUME MATCH");
        Intent resumed = started();
        assertEquals(LudoMatchActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(stored.getString("id"), resumed.getStringExtra("ludo_match_id"));
    }

    @Test
    public void aWrongCodeIsRefusedAndAnInvitedFriendJoinsByTheRoomCode() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Guest");
        Rival host = new Rival("Ludo Guest Host");
        host.emit("ludo:create", "players", 2, "name", "Ludo Guest Host", "avatar", "", "visibility", "private", "mode", "classic");
        JSONObject room = host.await("ludo:state", s -> true);

        TestApp.find(root(lobby), EditText.class, e -> true).setText("000000");
        click(lobby, "JOIN");
        LudoSetupActivity wrong = open(started());
        await(() -> "room not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, storedMatch(room.getString("id")).getJSONArray("players").length());
        wrong.onBackPressed();

        await(() -> ConnectionManager.get().isConnected());
        host.emit("ludo:invite", "matchId", room.getString("id"), "friendId", Session.userId());
        assertEquals("Ludo Guest", host.await("ludo:invite_sent", s -> true).getString("toName"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent join = started();
        assertEquals(room.getString("code"), join.getStringExtra("ludo_code"));

        LudoSetupActivity setup = open(join);
        await(() -> shows(setup, "Waiting for the host to start · 2 of 2"));
        JSONObject seen = host.await("ludo:state", s -> s.optJSONArray("players").length() == 2);
        assertEquals("Ludo Guest", seen.getJSONArray("players").getJSONObject(1).getString("name"));
    }

    @Test
    public void twoPlayersFromTheQueueAreMatchedReadyAndHandedToTheirMatch() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Queue One");
        click(lobby, "QUICK MATCH");
        LudoMatchmakingActivity queue = open(started());
        await(() -> LudoSocket.shared().isConnected());
        click(queue, "FIND REAL PLAYERS");
        Rival other = new Rival("Ludo Queue Two");
        other.emit("ludo:queue:join", "mode", "classic", "players", 2, "fresh", true);

        JSONObject found = other.await("ludo:match_found", s -> true);
        await(() -> shows(queue, "MATCH FOUND"));
        click(queue, "I'M READY");
        other.emit("ludo:ready", "matchId", found.getString("matchId"));
        await(() -> shows(queue, "ALL PLAYERS READY"));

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
        LudoTournamentActivity cup = open(started());
        await(() -> LudoSocket.shared().isConnected());
        click(cup, "CREATE TOURNAMENT");
        await(() -> shows(cup, "WAITING FOR PLAYERS"));
        JSONArray all = stored("tournaments");
        String code = all.getJSONObject(all.length() - 1).getString("code");

        List<Rival> others = new ArrayList<>();
        for (String name : new String[]{"Ludo Cup Two", "Ludo Cup Three", "Ludo Cup Four"}) {
            Rival r = new Rival(name);
            r.emit("ludo:tournament_join", "code", code);
            r.emit("ludo:tournament_ready", "ready", true);
            others.add(r);
            await(() -> shows(cup, "PLAYERS " + (others.size() + 1) + "/4"));
        }
        // The other players' badges read READY as well; the button is the one to tap.
        TestApp.find(root(cup), LudoButton.class, b -> "READY".contentEquals(b.getText())).performClick();

        // The bracket pairs players in joining order; a duel ends here when one side leaves it.
        Intent semi = started();
        String semi1 = others.get(0).await("ludo:tournament_match", s -> true).getString("matchId");
        assertEquals(semi1, semi.getStringExtra("ludo_match_id"));
        others.get(0).emit("ludo:leave", "matchId", semi1);
        String semi2 = others.get(2).await("ludo:tournament_match", s -> true).getString("matchId");
        others.get(2).emit("ludo:leave", "matchId", semi2);

        Intent fin = started();
        String finalId = others.get(1).await("ludo:tournament_match", s -> !s.optString("matchId").equals(semi2)).getString("matchId");
        assertEquals(finalId, fin.getStringExtra("ludo_match_id"));
        assertTrue(shows(cup, "FINAL LIVE"));
        others.get(1).emit("ludo:leave", "matchId", finalId);

        await(() -> shows(cup, "CHAMPION"));
        assertTrue(shows(cup, "Ludo Cup One"));
        assertTrue(shows(cup, "WINNER: Ludo Cup Three"));
        assertEquals("Ludo Cup One", stored("tournaments").getJSONObject(all.length() - 1).getString("championName"));

        click(lobby, "MY LUDO - HISTORY & ACHIEVEMENTS");
        Activity profile = open(started());
        await(() -> shows(profile, "MATCH HISTORY"));
        assertTrue(shows(profile, "100%"));
        assertEquals("UNLOCKED", ((TextView) actionOf(profile, "CHAMPION")).getText().toString());
    }

    @Test
    public void aPublicRoomIsListedInTheBrowserAndJoinedFromIt() throws Exception {
        LudoLobbyActivity lobby = lobby("Ludo Browser");
        Rival host = new Rival("Ludo Table Host");
        host.emit("ludo:create", "players", 2, "name", "Ludo Table Host", "avatar", "", "visibility", "public", "mode", "classic");
        JSONObject room = host.await("ludo:state", s -> true);
        click(lobby, "BROWSE PUBLIC ROOMS");
        Activity rooms = open(started());
        await(() -> shows(rooms, "LUDO TABLE HOST'S TABLE"));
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
        Rival friend = new Rival("Ludo Pal Friend");
        friend.socket.emit("presence:on");
        JSONObject fan = TestServer.post("/api/auth/login", new JSONObject().put("name", "Ludo Pal Fan")).getJSONObject("user");
        TestServer.post("/test/follow", new JSONObject().put("userId", friend.id).put("targetId", me));
        TestServer.post("/test/follow", new JSONObject().put("userId", me).put("targetId", friend.id));
        TestServer.post("/test/follow", new JSONObject().put("userId", fan.getString("id")).put("targetId", me));

        click(lobby, "FRIENDS & REQUESTS");
        Activity friends = open(started());
        await(() -> shows(friends, "WANTS TO BE FRIENDS"));
        actionOf(friends, "Ludo Pal Fan").performClick();
        await(() -> !shows(friends, "WANTS TO BE FRIENDS") && shows(friends, "Ludo Pal Fan"));
        assertTrue(TestServer.get("/test/state").getJSONObject("follows").getJSONArray(me).toString().contains(fan.getString("id")));

        actionOf(friends, "Ludo Pal Friend").performClick();
        JSONObject invite = friend.await("ludo:invite", s -> true);
        assertEquals("Ludo Pal", invite.getString("fromName"));
        Intent setup = started();
        assertEquals(invite.getString("matchId"), setup.getStringExtra("ludo_match_id"));
        LudoSetupActivity room = open(setup);
        await(() -> shows(room, invite.optString("code")) && shows(room, "1 of 2 players · waiting in the room"));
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
        JSONObject profile = TestServer.get("/test/state").getJSONObject("ludo").getJSONObject("profiles").getJSONObject(Session.userId());
        assertEquals(20, profile.getInt("xp"));
        assertEquals(1, profile.getInt("streak"));
    }
}
