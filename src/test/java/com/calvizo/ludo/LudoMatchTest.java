/*
 * Drives Ludo matches end to end under Robolectric against the test server. Each test reaches a
 * match through the lobby: a quick match with one bot, a private room that a socket rival joins,
 * or a Royal Battle filled with bots. It then queues the dice the server will roll and plays
 * through the match screen's own controls. The stored match's seq counter tracks progress: roll
 * and turn compare it before and after each action, so every step waits for the server's answer.
 * The helpers share matchId, match and controller, which play sets, so play must run before any of
 * them.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.LudoDriver.app;
import static com.calvizo.ludo.LudoDriver.await;
import static com.calvizo.ludo.LudoDriver.click;
import static com.calvizo.ludo.LudoDriver.lobby;
import static com.calvizo.ludo.LudoDriver.open;
import static com.calvizo.ludo.LudoDriver.root;
import static com.calvizo.ludo.LudoDriver.shows;
import static com.calvizo.ludo.LudoDriver.started;
import static com.calvizo.ludo.LudoDriver.storedMatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
public class LudoMatchTest {
    /**
     * Each screen built by play is kept here so the teardown can destroy it.
     */
    private final List<ActivityController<LudoMatchActivity>> screens = new ArrayList<>();
    private ActivityController<LudoMatchActivity> controller;
    private LudoMatchActivity match;
    private String matchId;

    /** Each match screen is closed, so its voice leaves the SDK's one meeting before the next test. */
    @After
    public void close() {
        // Screens already destroyed are skipped; the others are driven through pause, stop and
        // destroy in that order.
        for (ActivityController<LudoMatchActivity> c : screens) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        LudoDriver.closeSockets();
    }

    /**
     * Opens the match that the app hands off to, with the dice the server gives next. Robolectric runs
     * no JavaScript, so the board page never reports ready and the screen's own controls take over.
     */
    private void play(Intent handOff, int... dice) throws Exception {
        // The match id from the hand-off intent keys every later lookup in the stored state,
        // through seq, me and storedMatch.
        matchId = handOff.getStringExtra("ludo_match_id");
        // The dice are queued before the screen is built, so the server's first roll for this
        // match is dice[0]; roomMatch passes none.
        TestServer.post("/test/ludo-dice", new JSONObject().put("matchId", matchId).put("dice", new JSONArray(dice)));
        // The microphone permission is granted before setup, so it is already held when the screen
        // starts.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(LudoMatchActivity.class, handOff).setup();
        screens.add(controller);
        match = controller.get();
        // Moves the main looper's clock four seconds ahead, so tasks the screen posted with a
        // delay in that span run before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The match counts as started only once ROLL is visible and the banner names the player's
        // turn, so every caller begins on the player's own roll.
        await(() -> TestApp.text(root(match), "ROLL").isShown() && shows(match, "YOUR TURN · ROLL THE DICE"));
    }

    /** Quick match, PLAY WITH BOTS: one bot, and the player moves first. */
    private void botMatch(String name, int... dice) throws Exception {
        click(lobby(name), "QUICK MATCH");
        // QUICK MATCH only records the start of the queue screen, so it is built here from that
        // intent.
        Activity queue = open(started());
        // PLAY WITH BOTS is tapped only once the shared socket is connected, so the request can
        // reach the server.
        await(() -> LudoSocket.shared().isConnected());
        click(queue, "PLAY WITH BOTS");
        play(started(), dice);
    }

    /** A private room that another player joins by its code before the host starts it. */
    private LudoDriver.Rival roomMatch(String name, String rivalName) throws Exception {
        LudoLobbyActivity lobby = lobby(name);
        click(lobby, "CREATE ROOM");
        // CREATE ROOM shows a dialog, and its PRIVATE ROOM entry leads to the setup screen.
        TestApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PRIVATE ROOM").performClick();
        LudoSetupActivity setup = open(started());
        // A one-element array lets the polling lambda keep the room it finds; hosted returns null
        // until the server stores the room, and await keeps polling until then.
        JSONObject[] room = new JSONObject[1];
        await(() -> (room[0] = hosted()) != null);
        LudoDriver.Rival rival = new LudoDriver.Rival(rivalName);
        // The rival joins through its own socket with the room's code, which is what makes START
        // MATCH appear for the host.
        rival.emit("ludo:join", "code", room[0].optString("code"), "name", rivalName, "avatar", "");
        await(() -> shows(setup, "START MATCH"));
        click(setup, "START MATCH");
        play(started());
        return rival;
    }

    /** The room that the signed-in player hosts and nobody has started yet. */
    private static JSONObject hosted() {
        // Scans the stored matches in order and returns the first one in status lobby whose host
        // is the signed-in user, or null when there is none.
        JSONArray all = LudoDriver.stored("matches");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            if (m.optString("hostUid").equals(Session.userId()) && "lobby".equals(m.optString("status"))) return m;
        }
        return null;
    }

    private View pawn(int n) {
        // A pawn is found by its content description "Pawn n"; the tests count n from 1.
        return TestApp.find(root(match), View.class, v -> ("Pawn " + n).equals(v.getContentDescription()));
    }

    /** The view on screen with this description. */
    private View labelled(String description) {
        // Only a shown view counts; String.valueOf turns the description into a String so equals
        // can match it, and a view with no description gives "null".
        return TestApp.find(root(match), View.class, v -> v.isShown() && description.equals(String.valueOf(v.getContentDescription())));
    }

    private JSONObject me() {
        // Returns the signed-in user's entry among the stored match's players, or null; in its
        // pawns array -1 marks a pawn still in the yard, as the assertions show.
        JSONArray players = storedMatch(matchId).optJSONArray("players");
        for (int i = 0; i < players.length(); i++) if (players.optJSONObject(i).optString("uid").equals(Session.userId())) return players.optJSONObject(i);
        return null;
    }

    private long seq() {
        // Each rise of the stored seq marks one server action; three rolls in a row raise it by 3.
        return storedMatch(matchId).optLong("seq");
    }

    /** Rolls with the screen's ROLL once the screen offers it, and waits for the pawns to move. */
    private void roll() throws Exception {
        // The baseline is read only after ROLL is enabled, so it is taken on the player's own
        // turn.
        await(() -> TestApp.text(root(match), "ROLL").isEnabled());
        long before = seq();
        click(match, "ROLL");
        // Waits for the roll's answer and for pawn 1 to be enabled, so a move can be chosen next.
        await(() -> seq() > before && pawn(1).isEnabled());
    }

    /** Rolls, then taps the pawn and waits for the server's answer. */
    private void turn(int pawn) throws Exception {
        roll();
        // The seq after the roll becomes the new baseline, so the wait below ends on the move's
        // answer and not the roll's.
        long rolled = seq();
        pawn(pawn).performClick();
        await(() -> seq() > rolled);
    }

    @Test
    public void aMatchAgainstABotIsPlayedToItsResultWithTheScreensControls() throws Exception {
        // Each pawn leaves the yard on a six, runs on sixes to square 54 and reaches home with a two;
        // a six and a pawn reaching home both roll again, so the bot never gets a turn.
        int[] dice = new int[44];
        // When i % 11 == 10 the die is a two: indices 0–9 are sixes, 10 is a two, and likewise 21,
        // 32 and 43. Each pawn thus gets ten sixes and then one two, 11 dice apiece and 44 for
        // four pawns.
        for (int i = 0; i < 44; i++) dice[i] = i % 11 == 10 ? 2 : 6;
        botMatch("Match Winner", dice);
        // Eleven turns per pawn use its eleven dice in order: pawn 1 takes dice 0–10, pawn 2 dice
        // 11–21, and so on.
        for (int n = 1; n <= 4; n++) for (int step = 0; step < 11; step++) turn(n);

        await(() -> shows(match, "YOU WIN!"));
        assertTrue(shows(match, "1st   Match Winner · YOU"));
        assertTrue(shows(match, "2nd   Bot Ruby · BOT"));
        JSONObject stored = storedMatch(matchId);
        assertEquals("finished", stored.getString("status"));
        assertEquals(Session.userId(), stored.getString("winnerUid"));
        // Every pawn ends on 56: out to 0 on the first six, nine more sixes to 54, then the two.
        assertEquals("[56,56,56,56]", me().getJSONArray("pawns").toString());
        // The finished match no longer counts as active for the activity's static check.
        assertFalse(LudoMatchActivity.hasActiveMatch());
        click(match, "BACK TO LOBBY");
        assertTrue(match.isFinishing());
    }

    @Test
    public void aPawnInTheYardNeedsASixAndTheServerSaysSo() throws Exception {
        // Dice 6 then 2: the six takes pawn 1 out to square 0 and earns the roll that gives the 2.
        botMatch("Match Yard", 6, 2);
        turn(1);
        roll();
        // With a 2, only pawn 1, already out, is offered; pawn 2 is still in the yard.
        assertTrue(pawn(1).isSelected());
        assertFalse(pawn(2).isSelected());
        // Tapping the yard pawn anyway is refused by the server with a toast, and nothing moves.
        pawn(2).performClick();
        await(() -> "a six is needed to leave the yard".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[0,-1,-1,-1]", me().getJSONArray("pawns").toString());
        // The phase stays move, so the 2 is still to be played.
        assertEquals("move", storedMatch(matchId).getString("phase"));
    }

    @Test
    public void aCaptureSendsThePawnBackToItsYardAndRollsAgain() throws Exception {
        // Blue out and one on; the bot (red, starting 13 squares on) out and one on, to square 14;
        // then blue 6, 6 (over red's safe start) and 1 lands on it.
        botMatch("Match Hunter", 6, 1, 6, 1, 6, 6, 1);
        // Turn 1 plays the 6 (pawn to 0) and turn 2 the 1 (to 1); the bot then uses its 6 and 1;
        // turns 3 to 5 play 6, 6 and 1, taking pawn 1 from 1 to 14.
        turn(1);
        turn(1);
        turn(1);
        turn(1);
        turn(1);

        await(() -> shows(match, "YOU CAPTURED BOT RUBY'S PAWN"));
        JSONObject stored = storedMatch(matchId);
        assertEquals("[14,-1,-1,-1]", me().getJSONArray("pawns").toString());
        // Player index 1 is the bot, and its captured pawn is back at -1 with the others.
        assertEquals("[-1,-1,-1,-1]", stored.getJSONArray("players").getJSONObject(1).getJSONArray("pawns").toString());
        // The capture grants another roll: the turn stays with the player and the phase is roll.
        assertEquals(Session.userId(), stored.getString("turnUid"));
        assertEquals("roll", stored.getString("phase"));
    }

    /** Taps the dock's POWER chip and the listed play with this label. */
    private void power(String label) {
        // The chip is found by its text prefix, since its label carries a count, such as POWER 2
        // once a card is used.
        TestApp.find(root(match), TextView.class, t -> t.isShown() && t.getText().toString().startsWith("POWER ")).performClick();
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // The label must match a listed item exactly; indexOf gives its position in the dialog's
        // list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(label));
    }

    @Test
    public void aRoyalPlayerFreezesARivalTakesBackAMoveAndCannotPlayACardTwice() throws Exception {
        click(lobby("Match Royal"), "SELECT GAME MODE");
        // The modes screen is built from the recorded start; ROYAL BATTLE's text sits two levels
        // inside the card that takes the click.
        Activity modes = open(started());
        ((View) TestApp.text(root(modes), "ROYAL BATTLE").getParent().getParent()).performClick();
        LudoSetupActivity setup = open(started());
        // The setup screen is ready once it shows WAITING FOR HOST.
        await(() -> shows(setup, "WAITING FOR HOST"));
        click(setup, "FILL WITH BOTS: OFF");
        click(setup, "START WITH BOTS");
        // Nobody can use a three; then a six for blue.
        play(started(), 3, 3, 3, 6);
        // Player index 1 is Bot Ruby, the freeze target; her uid is kept for the direct socket
        // call below.
        String ruby = storedMatch(matchId).getJSONArray("players").getJSONObject(1).getString("uid");

        power("FREEZE · BOT RUBY");
        // The freeze shows at once, and the chip drops to POWER 2, one card spent.
        await(() -> shows(match, "Frozen · turn skipped") && shows(match, "POWER 2"));
        long before = seq();
        click(match, "ROLL");
        // Blue, then Jade and Onyx roll: Ruby's turn passes her by.
        await(() -> seq() == before + 3 && shows(match, "YOUR TURN · ROLL THE DICE"));
        // Ruby's frozen count is back to 0 once her turn has been skipped.
        assertEquals(0, storedMatch(matchId).getJSONArray("players").getJSONObject(1).getInt("frozen"));
        // The same freeze is sent straight over the socket rather than through the dialog, so the
        // server's refusal of a reused card is what gets checked.
        LudoSocket.shared().power(matchId, "freeze", -1, ruby, -1);
        await(() -> "that card is already used".equals(ShadowToast.getTextOfLatestToast()));

        turn(1);
        // The queued six takes pawn 1 out onto a square that the banner calls safe.
        await(() -> shows(match, "YOU MOVED 1 TO A SAFE SQUARE"));
        assertEquals("[0,-1,-1,-1]", me().getJSONArray("pawns").toString());
        power("UNDO MY LAST MOVE");
        await(() -> shows(match, "YOU TOOK BACK A MOVE"));
        // Undo puts the pawn back in the yard and leaves the phase at move, so the six can be
        // played again.
        assertEquals("[-1,-1,-1,-1]", me().getJSONArray("pawns").toString());
        assertEquals("move", storedMatch(matchId).getString("phase"));
    }

    @Test
    public void aChatLineReachesTheOtherPlayerAndAnAnswerComesBack() throws Exception {
        LudoDriver.Rival rival = roomMatch("Match Talker", "Match Listener");
        // CHAT opens the chat panel, and Good luck is a line tapped inside it.
        click(match, "CHAT");
        click(match, "Good luck");
        // The rival takes the first ludo:chat event it hears.
        JSONObject line = rival.await("ludo:chat", c -> true);
        assertEquals("Good luck", line.getString("text"));
        assertEquals("Match Talker", line.getString("name"));

        // × closes the panel, so the rival's answer raises the CHAT 1 badge instead of showing.
        click(match, "×");
        rival.emit("ludo:chat", "matchId", matchId, "text", "Thanks, you too");
        await(() -> shows(match, "CHAT 1"));
        click(match, "CHAT 1");
        await(() -> shows(match, "Thanks, you too"));
        // The stored chat holds both lines, the player's and the rival's.
        assertEquals(2, storedMatch(matchId).getJSONArray("chat").length());
    }

    @Test
    public void aGiftToAnotherPlayerShowsOnTheirSeatAndTheComboSendsItAgain() throws Exception {
        LudoDriver.Rival rival = roomMatch("Karim", "Match Gift Taker");
        // Coins before any gift, read from the server state, so the total cost can be checked at
        // the end.
        long coins = wallet();
        labelled("Send gift").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestApp.find(sheet, TextView.class, t -> t.getText().toString().contains("Heart")).performClick();
        // One Heart at 10 coins goes to the rival, as the toUid below confirms.
        TestApp.text(sheet, "SEND · 10 coins").performClick();

        // The seat's tally shows the 10 coins received.
        await(() -> shows(match, "💎 10"));
        JSONObject shown = rival.await("room:gift", g -> true);
        assertEquals(rival.id, shown.getString("toUid"));
        GiftCombo combo = TestApp.find(root(match), GiftCombo.class, c -> true);
        // A DOWN and an UP on the combo make one tap, which sends the same gift again: the tally
        // reaches 20 and the wallet falls by 2 × 10.
        combo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        combo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        await(() -> shows(match, "💎 20"));
        assertEquals(coins - 20, wallet());
    }

    private long wallet() throws Exception {
        // Reads the signed-in user's coins from the server state, or -1 if the user is not listed.
        JSONArray users = TestServer.get("/test/state").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("id").equals(Session.userId())) return users.getJSONObject(i).getLong("coins");
        return -1;
    }

    @Test
    public void voiceStartsWithPlayAndTheDockAndTheSeatSwitchIt() throws Exception {
        // Mic and speaker are stored as on before the match, so voice starts live with the mic on.
        LudoAudioPrefs.setMicOn(app(), true);
        LudoAudioPrefs.setSpeakerOn(app(), true);
        botMatch("Match Voice");
        await(() -> shows(match, "VOICE LIVE  ·  MIC ON"));
        assertTrue(LudoMatchActivity.hasActiveMatch());
        // The dock's Speaker button flips the stored preference at once.
        labelled("Speaker").performClick();
        assertFalse(LudoAudioPrefs.speakerOn(app()));

        // The microphone button inside the player's own seat, found by the seat's uid, turns the
        // mic off; the dock's microphone button then turns it back on.
        LudoSeatView mine = TestApp.find(root(match), LudoSeatView.class, s -> Session.userId().equals(s.uid()));
        TestApp.find(mine, View.class, v -> "Microphone".equals(v.getContentDescription())).performClick();
        await(() -> shows(match, "VOICE LIVE  ·  MIC OFF"));
        TestApp.find(root(match), LudoDockButton.class, b -> "Microphone".equals(b.getContentDescription())).performClick();
        await(() -> shows(match, "VOICE LIVE  ·  MIC ON"));
    }

    @Test
    public void aMinimizedMatchGoesOnAndItsBubbleRestoresOrLeavesIt() throws Exception {
        botMatch("Match Minimizer", 6);
        labelled("Minimize").performClick();
        // Minimize starts the lobby and leaves the match running in the mini player.
        Intent lobby = started();
        assertEquals(LudoLobbyActivity.class.getName(), lobby.getComponent().getClassName());
        assertTrue(LudoMiniPlayer.get().isActive());

        // The lobby is built from the recorded start; its bubble stands for the minimized match.
        Activity below = open(lobby);
        TestApp.find(root(below), View.class, v -> "Minimized Ludo match. Tap to reopen.".equals(v.getContentDescription())).performClick();
        Intent back = started();
        assertEquals(matchId, back.getStringExtra("ludo_match_id"));
        // REORDER_TO_FRONT asks for the running match screen to be reused, so newIntent delivers
        // the intent to that same screen, as the system would.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        controller.newIntent(back);
        // Restoring the match ends the mini player.
        assertFalse(LudoMiniPlayer.get().isActive());
        // A move after restoring shows the match went on while it was minimized.
        turn(1);
        assertEquals("[0,-1,-1,-1]", me().getJSONArray("pawns").toString());

        labelled("Minimize").performClick();
        Activity again = open(started());
        // Leave match on the bubble finishes the match on the server and closes the match screen.
        TestApp.find(root(again), View.class, v -> "Leave match".equals(v.getContentDescription())).performClick();
        await(() -> "finished".equals(storedMatch(matchId).optString("status")));
        assertTrue(match.isFinishing());
    }
}
