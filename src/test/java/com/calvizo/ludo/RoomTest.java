/*
 * Drives the live audio room screen end to end under Robolectric against the test server. Each
 * test signs a user in, enters a room through the Party tab with enter, then acts on views found
 * by their content description. It checks both what the screen shows and the server's /test/state
 * snapshot. The room's Meeting is read by reflection to check the local participant's mode and
 * audio streams. The room field holds the last opened room screen so leaveRoom can tap Leave after
 * each test; the minimize test points it at the reopened screen instead.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import live.videosdk.rtc.android.Meeting;
import live.videosdk.rtc.android.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    /**
     * Set by enter and by the minimize test's reopen; leaveRoom reads it, so a test that builds a
     * room screen any other way must assign it here for that room to be left afterwards.
     */
    private LiveRoomActivity room;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every test leaves its room, so the next one starts outside any room. */
    @After
    public void leaveRoom() {
        // A screen already finishing, as after Minimize or Leave room, is skipped; a null field
        // means no room was entered, as when a test fails before enter returns.
        if (room != null && !room.isFinishing()) tap(room, "Leave room");
    }

    /** The room's meeting is kept by the screen's room session; the local streams are reachable only through it. */
    private static Meeting meetingOf(LiveRoomActivity a) throws Exception {
        // Reads the private field named room, then its meeting field; renaming either in
        // LiveRoomActivity breaks this lookup at run time with NoSuchFieldException rather than at
        // compile time.
        Field f = LiveRoomActivity.class.getDeclaredField("room");
        f.setAccessible(true);
        return ((LiveRoomActivity.Room) f.get(a)).meeting;
    }

    private static boolean sendsAudio(Meeting m) {
        // Only local streams are scanned, so an open mic shows as a stream of kind audio and
        // muting or standing up shows as its absence.
        for (Stream s : m.getLocalParticipant().getStreams().values()) if ("audio".equals(s.getKind())) return true;
        return false;
    }

    private static View described(Activity a, String description) {
        // Searches only the activity's own window, so dialogs are not reached here; String.valueOf
        // turns a missing description into the text null, and a null result when nothing matches
        // is what enter's await polls on.
        return TestApp.find(a.getWindow().getDecorView(), View.class, v -> description.contentEquals(String.valueOf(v.getContentDescription())));
    }

    private static void tap(Activity a, String description) {
        // When no view carries the description, described returns null and the tap fails the test
        // with a NullPointerException at this point.
        described(a, description).performClick();
    }

    private static JSONObject state() {
        // Each call fetches a fresh snapshot, so values read before an action are not updated by
        // it.
        return TestServer.get("/test/state");
    }

    private static JSONObject stateRoom(String id) throws Exception {
        JSONArray rooms = state().getJSONArray("rooms");
        // Linear search by id; an unknown id throws AssertionError so it fails like any other
        // assertion.
        for (int i = 0; i < rooms.length(); i++) if (rooms.getJSONObject(i).getString("id").equals(id)) return rooms.getJSONObject(i);
        throw new AssertionError("no room " + id);
    }

    private static boolean inRoom(String roomId, String uid) {
        // Compares the uid against the room's member array as serialized text, not element by
        // element; a missing roomMembers object or room entry makes the opt call return null and
        // this line throw.
        return state().optJSONObject("roomMembers").optJSONArray(roomId).toString().contains(uid);
    }

    /** True when a text on screen starts with this, as the voice line does before its audio route. */
    private static boolean shows(View root, String start) {
        return TestApp.find(root, TextView.class, t -> t.getText().toString().startsWith(start)) != null;
    }

    /** Opens the Party tab as the launcher does, taps the room's tile and opens the room it starts. */
    private LiveRoomActivity enter(String title) throws Exception {
        // Builds a new launcher screen; its list fills asynchronously, so the tile title is
        // awaited before it is looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = TestApp.find(main.getWindow().getDecorView(), RecyclerView.class, r -> true);
        TestApp.await(() -> TestApp.text(list, title) != null);
        View card = TestApp.text(list, title);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        // The click only records a started intent, so the room screen is built here from that
        // intent after checking that it targets LiveRoomActivity.
        Intent open = nextStarted();
        assertEquals(LiveRoomActivity.class.getName(), open.getComponent().getClassName());
        room = Robolectric.buildActivity(LiveRoomActivity.class, open).setup().get();
        // Waits for the seats to be drawn and for the voice line to leave its connecting state, so
        // each test starts after the voice join has either succeeded or been refused.
        TestApp.await(() -> described(room, "Seat 1") != null && !shows(room.getWindow().getDecorView(), "CONNECTING VOICE"));
        return room;
    }

    @Test
    public void enterFromThePartyTabTakeASeatAndLeaveIt() throws Exception {
        // signIn returns the user's JSON; its id is compared with the server's seat and member
        // records below.
        JSONObject me = TestApp.signIn("RoomSeater");
        // The microphone permission is granted before entering, so taking a seat can switch the
        // meeting to sending; the chat and gift tests do not grant it.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveRoomActivity r = enter("Evening Chat");
        View root = r.getWindow().getDecorView();
        // The seeded seats: the host on its own seat, Omar on the first mic seat, the second free.
        assertNotNull(TestApp.text(described(r, "Host seat"), "Amira"));
        assertNotNull(TestApp.text(described(r, "Seat 1"), "Omar"));
        assertNotNull(TestApp.text(described(r, "Seat 2"), "Seat 2"));
        assertTrue(inRoom("r1", me.getString("id")));

        tap(r, "Seat 2");
        TestApp.await(() -> TestApp.text(described(r, "Seat 2"), "RoomSeater") != null);
        // Seats on screen count from 1 and the server's seats array from 0, so Seat 2 is index 1,
        // as Seat 1 is index 0 in the profile check further down.
        assertEquals(me.getString("id"), stateRoom("r1").getJSONArray("seats").getJSONObject(1).getString("userId"));
        TestApp.await(() -> TestApp.text(root, "MIC ON") != null);
        // A seat switches the room's meeting to sending; the microphone opens a moment later.
        Meeting meeting = meetingOf(r);
        assertEquals("room-r1", meeting.getMeetingId());
        // The switch to sending is delayed, so the main looper is advanced 600 ms of virtual time
        // before the mode and the audio stream are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("SEND_AND_RECV", meeting.getLocalParticipant().getMode());
        assertTrue(sendsAudio(meeting));
        // The mic button mutes and unmutes while seated.
        tap(r, "Microphone");
        assertNotNull(TestApp.text(root, "MIC OFF"));
        assertFalse(sendsAudio(meeting));
        tap(r, "Microphone");
        assertNotNull(TestApp.text(root, "MIC ON"));
        assertTrue(sendsAudio(meeting));

        // Tapping one's own seat stands up; the seat is free for everyone again.
        tap(r, "Seat 2");
        TestApp.await(() -> TestApp.text(described(r, "Seat 2"), "Seat 2") != null);
        // A freed seat has no userId key at all, so has is checked instead of comparing with an
        // empty id.
        assertFalse(stateRoom("r1").getJSONArray("seats").getJSONObject(1).has("userId"));
        assertTrue(shows(root, "LISTENING"));
        assertEquals("RECV_ONLY", meeting.getLocalParticipant().getMode());
        assertFalse(sendsAudio(meeting));
        tap(r, "Microphone");
        // The refusal toast is awaited rather than read at once, since it may appear after the
        // click returns.
        TestApp.await(() -> "Take a seat to speak".equals(ShadowToast.getTextOfLatestToast()));

        // Someone else's seat offers their profile; the PK button opens the lobby for this room.
        tap(r, "Seat 1");
        // Item 1 of the seat's menu is taken as the profile entry; a change in the menu order
        // breaks this step.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(stateRoom("r1").getJSONArray("seats").getJSONObject(0).getString("userId"), profile.getStringExtra("userId"));
        tap(r, "PK");
        Intent pk = nextStarted();
        assertEquals(PkLobbyActivity.class.getName(), pk.getComponent().getClassName());
        // The PK lobby gets this room's id under the pkRoomId extra.
        assertEquals("r1", pk.getStringExtra("pkRoomId"));
    }

    @Test
    public void theHostSpeaksFromTheHostSeatAndCannotTakeAMicSeat() throws Exception {
        // Signs in as the seeded host of r1, who can use the mic without taking a mic seat.
        TestApp.signIn("Amira");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveRoomActivity r = enter("Evening Chat");
        View root = r.getWindow().getDecorView();
        // The host's mic opens from the button alone, with no seat tap before it.
        tap(r, "Microphone");
        assertNotNull(TestApp.text(root, "MIC ON"));
        Meeting meeting = meetingOf(r);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("SEND_AND_RECV", meeting.getLocalParticipant().getMode());
        assertTrue(sendsAudio(meeting));

        tap(r, "Seat 2");
        TestApp.await(() -> "the host has a seat of its own".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves the server seat without a userId and the tile still shows its own
        // label.
        assertFalse(stateRoom("r1").getJSONArray("seats").getJSONObject(1).has("userId"));
        assertNotNull(TestApp.text(described(r, "Seat 2"), "Seat 2"));
    }

    @Test
    public void chatLinesRenderTheirEmojiAndStickers() throws Exception {
        TestApp.signIn("RoomChatter");
        LiveRoomActivity r = enter("Music Lounge");
        View root = r.getWindow().getDecorView();
        // The first EditText in the window is taken as the chat input.
        TestApp.find(root, EditText.class, e -> true).setText("Hello \uD83D\uDD25");
        tap(r, "Send");
        // The fire emoji is one of the bundled animations, so the line is laid out as text plus an animation.
        TestApp.await(() -> TestApp.find(root, EmojiTextView.class, v -> TestApp.text(v, "Hello ") != null) != null);
        // The first EmojiTextView in the window is taken as the line just sent.
        EmojiTextView line = TestApp.find(root, EmojiTextView.class, v -> true);
        assertNotNull(TestApp.find(line, EmojiAnimationView.class, v -> "\uD83D\uDD25".contentEquals(v.getContentDescription())));
        // A successful send clears the input.
        assertEquals("", TestApp.find(root, EditText.class, e -> true).getText().toString());

        // A thumbs-up has no animation; the server's catalog lists its 3D image, downloaded into the line.
        TestApp.await(() -> EmojiStaticRegistry.get(app()).has("\uD83D\uDC4D"));
        TestApp.find(root, EditText.class, e -> true).setText("\uD83D\uDC4D");
        tap(r, "Send");
        TestApp.await(() -> TestApp.find(root, EmojiStaticView.class, v -> true) != null);
        // The asset manager is keyed by an uppercase hex name, not by the emoji string itself.
        TestApp.await(() -> EmojiAssetManager.get(app()).isStaticAvailable("1F44D"));

        tap(r, "Stickers");
        tap(r, "Fire");
        // The sticker picker's own Fire tile sits inside a horizontal scroller, so views whose
        // grandparent is one are excluded, leaving the copy drawn in the chat.
        TestApp.await(() -> TestApp.find(root, ImageView.class, v -> "Fire".contentEquals(String.valueOf(v.getContentDescription()))
                && v.getParent() != null && !(v.getParent().getParent() instanceof android.widget.HorizontalScrollView)) != null);
        // The three sends end r2's chat in order: the text line at length minus 3, the emoji at
        // minus 2 and the sticker at minus 1, which is stored as a bracketed marker text.
        JSONArray chat = state().getJSONObject("roomChat").getJSONArray("r2");
        assertEquals("Hello \uD83D\uDD25", chat.getJSONObject(chat.length() - 3).getString("text"));
        assertEquals("[[3d:fire]]", chat.getJSONObject(chat.length() - 1).getString("text"));
    }

    @Test
    public void aRefusedVoiceTokenLeavesTheRoomOpenWithoutVoice() throws Exception {
        TestApp.signIn("RoomMuted");
        // Voice tokens for r1 are refused before entering, so the wait in enter ends on the
        // unavailable state instead of a joined voice line.
        TestServer.post("/test/refuse-room-voice", new JSONObject().put("roomId", "r1"));
        LiveRoomActivity r = enter("Evening Chat");
        assertTrue(shows(r.getWindow().getDecorView(), "VOICE UNAVAILABLE"));
    }

    @Test
    public void giftASeatedUserFromTheirSeat() throws Exception {
        JSONObject me = TestApp.signIn("Lina");
        LiveRoomActivity r = enter("Music Lounge");
        // Balances are read before the gift so the checks below compare changes rather than seeded
        // values.
        long coins = me.getLong("coins");
        long diamonds = userIn(state(), "Omar").getLong("diamonds");

        tap(r, "Host seat");
        // Item 0 of the host seat's menu leads to gifting; the gift sheet is then the newest
        // dialog that is not an AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog sheet = ShadowDialog.getLatestDialog();
        View sheetRoot = sheet.getWindow().getDecorView();
        // Picking x10 makes the send button read 10 coins, so the default gift costs 1 coin each,
        // matching the 1 coin send in the next test.
        TestApp.text(sheetRoot, "x10").performClick();
        TestApp.text(sheetRoot, "SEND \u00b7 10 coins").performClick();

        TestApp.await(() -> TestApp.text(r.getWindow().getDecorView(), "\uD83C\uDF39 sent Rose \u00d710 to Omar") != null);
        assertEquals(coins - 10, userIn(state(), "Lina").getLong("coins"));
        // The receiver gains as many diamonds as the sender spent coins, 10 for 10 here.
        assertEquals(diamonds + 10, userIn(state(), "Omar").getLong("diamonds"));
        assertNotNull(TestApp.find(r.getWindow().getDecorView(), GiftCombo.class, g -> true));
    }

    private static JSONObject userIn(JSONObject state, String name) throws Exception {
        JSONArray users = state.getJSONArray("users");
        // Linear search by display name; the first match wins and an unknown name fails as an
        // assertion.
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("name").equals(name)) return users.getJSONObject(i);
        throw new AssertionError("no user " + name);
    }

    @Test
    public void aGiftWithoutCoinsIsRefused() throws Exception {
        // This user cannot afford even a 1 coin gift, as the refusal below shows.
        TestApp.signIn("RoomPoorGifter");
        LiveRoomActivity r = enter("Music Lounge");
        tap(r, "Gifts");
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The recipient row is picked by its text ending with the seated user's name.
        TestApp.find(sheet, TextView.class, t -> t.getText().toString().endsWith("Omar")).performClick();
        TestApp.text(sheet, "SEND \u00b7 1 coins").performClick();
        TestApp.await(() -> "insufficient coins".equals(ShadowToast.getTextOfLatestToast()));
        // No combo animation is shown for a refused gift.
        assertNull(TestApp.find(r.getWindow().getDecorView(), GiftCombo.class, g -> true));
    }

    @Test
    public void uploadASongAndTheRoomPlaysIt() throws Exception {
        TestApp.signIn("RoomDj");
        // Every media source reports a 180000 ms length with no preparation delay, so
        // Robolectric's player can start the uploaded song.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        LiveRoomActivity r = enter("Late Talk");
        File song = new File(app().getCacheDir(), "night_drive.mp3");
        byte[] bytes = new byte[4096];
        // 4096 bytes of a repeating 0 to 255 pattern, later compared byte for byte with what the
        // server serves back.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(song.toPath(), bytes);

        // Kept so the wait below notices the music menu as a new dialog rather than one shown
        // earlier.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(r, "Music");
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // Item 0 of the music menu starts a file picker, which is answered with the cached song
        // file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
        shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));

        TestApp.await(() -> RoomMusic.isPlaying());
        JSONObject music = stateRoom("r4").getJSONObject("music");
        // The stored title is the file name without its .mp3 extension.
        assertEquals("night_drive", music.getString("title"));
        // The player plays the server's URL, not the local file that was picked.
        assertEquals(music.getString("url"), RoomMusic.currentUrl());
        assertArrayEquals(bytes, new URL(music.getString("url")).openStream().readAllBytes());
        assertNotNull(TestApp.find(r.getWindow().getDecorView(), TextView.class, t -> t.getText().toString().startsWith("\u266B night_drive")));
    }

    @Test
    public void minimizeToTheBubbleAndRestore() throws Exception {
        JSONObject me = TestApp.signIn("RoomMinimizer");
        LiveRoomActivity r = enter("Evening Chat");
        tap(r, "Minimize");
        // Minimize finishes the screen while the mini player stays active, so the stay in the room
        // goes on.
        assertTrue(r.isFinishing());
        assertTrue(MiniPlayer.get().isActive());

        // The room goes on: the user is still in it, and the screen underneath shows the bubble.
        Activity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        assertTrue(inRoom("r1", me.getString("id")));
        described(main, "Minimized room. Tap to reopen.").performClick();
        Intent back = nextStarted();
        // The reopen intent carries the whole room as JSON under roomJson.
        assertEquals("r1", new JSONObject(back.getStringExtra("roomJson")).getString("id"));
        // Assigned to the field so leaveRoom leaves this reopened screen after the test.
        room = Robolectric.buildActivity(LiveRoomActivity.class, back).setup().get();
        assertFalse(MiniPlayer.get().isActive());
        assertNotNull(TestApp.text(described(room, "Seat 1"), "Omar"));
        assertEquals("r1", room.pkRoomId());
    }

    @Test
    public void leaveEndsTheStayInTheRoom() throws Exception {
        String uid = TestApp.signIn("RoomLeaver").getString("id");
        LiveRoomActivity r = enter("Evening Chat");
        tap(r, "Seat 2");
        TestApp.await(() -> TestApp.text(described(r, "Seat 2"), "RoomLeaver") != null);

        tap(r, "Leave room");
        assertTrue(r.isFinishing());
        // Membership is polled because the server may record the leave after the screen has
        // already finished.
        TestApp.await(() -> !inRoom("r1", uid));
        assertFalse(stateRoom("r1").getJSONArray("seats").getJSONObject(1).has("userId"));
        // Every local record of the stay is cleared: the saved session, the last screen's room id,
        // the active flags and the bubble.
        assertFalse(RoomSession.has(app()));
        assertEquals("", LastScreen.roomId(app()));
        assertFalse(NavHelper.isLiveRoomActive());
        assertFalse(VoiceSession.active());
        assertFalse(MiniPlayer.get().isActive());
    }
}
