/*
 * Drives the messages area under Robolectric against the test server: the chats list, one-to-one
 * chat, search, the friends and family tabs, the background alert service, and statuses from
 * composer to viewer to the author's studio. Other users act through as, which calls the server's
 * HTTP API with a token of their own. The app's screens act for the user most recently passed to
 * signIn. Results are checked both in the screens and in the server state that stored reads.
 * Screens are built by hand from the intents they start, through opened and open, and live events
 * need the user's socket connected first, which awaitSocket waits for.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.described;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static com.calvizo.ludo.TestApp.await;
import static com.calvizo.ludo.TestApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /** Calls the stand-in as this user's own app would, with a token of its own. */
    static JSONObject as(JSONObject user, String method, String path, JSONObject body) throws Exception {
        // The token comes from the server's test endpoint, so the request acts as this user and
        // not as the app's signed-in one.
        String token = TestServer.post("/test/token", new JSONObject().put("userId", user.getString("id"))).getString("token");
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        // Only a non-null body is sent, as JSON; a DELETE passes null.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        // A status of 400 or more is read from the error stream, so an error reply is parsed and
        // returned like any other; the reply must be a JSON object.
        return new JSONObject(new String((c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), "UTF-8"));
    }

    static JSONObject say(JSONObject from, JSONObject to, String text) throws Exception {
        // Posts to the receiver's id in the path; the reply holds the stored message, whose id a
        // test can use to delete it.
        return as(from, "POST", "/api/messages/" + to.getString("id"), new JSONObject().put("content", text));
    }

    /** Signs the user in with a fresh socket, as a new start of the app does. */
    static JSONObject signIn(String name) throws Exception {
        JSONObject me = TestApp.signIn(name);
        // The shared connection is shut, so the next one is made after this sign-in.
        ConnectionManager.get().shutdown();
        return me;
    }

    static void awaitSocket(JSONObject user) throws Exception {
        String uid = user.getString("id");
        // The server's connected map counts open sockets per user id, and live events are only
        // sent after it is above 0.
        await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(uid) > 0);
    }

    /** The screen started next, which must be this one. */
    static Intent opened(Class<?> screen) {
        Intent i = nextStarted();
        // Fails at once when another screen was started next.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The row whose title is this name: the name sits in a column of the row. */
    static View row(View root, String name) {
        // Two levels up from the title: the text, its column, then the row.
        return (View) text(root, name).getParent().getParent();
    }

    /** What the stand-in holds under this key of its state whose field has this value, oldest first. */
    static JSONArray stored(String key, String field, String value) {
        // Keeps only the items whose field equals value, in the server's order, so index 0 is the
        // oldest match.
        JSONArray all = TestServer.get("/test/state").optJSONArray(key), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (value.equals(all.optJSONObject(i).optString(field))) out.put(all.optJSONObject(i));
        return out;
    }

    /** Serves files of the cache dir with a type from their name, as a gallery app's provider does. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type follows the extension: .mp4 gives video/mp4 and any other name gives
         * image/jpeg.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri's last segment names the file in the cache dir; a missing file makes open
            // throw FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Queries, inserts, deletes and updates do nothing; the screens only open files and ask
         * for their type.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A file as a gallery hands it over when the user picks it. */
    static Uri picked(String name, byte[] bytes) throws Exception {
        // The bytes are written under this name in the cache dir, where Gallery reads them back.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), name))) { out.write(bytes); }
        // Registers Gallery for the authority that the returned content uri uses.
        Robolectric.setupContentProvider(Gallery.class, "ludo.test.gallery");
        return Uri.parse("content://ludo.test.gallery/" + name);
    }

    static Uri jpeg(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A 40 × 30 bitmap compressed as JPEG at quality 90 gives real image bytes to upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return picked(name, bytes.toByteArray());
    }

    /** Makes a follow b, as a's own app would. */
    static void follow(JSONObject a, JSONObject b) throws Exception {
        // The follow is made through the server's test endpoint, not through a screen.
        TestServer.post("/test/follow", new JSONObject().put("userId", a.getString("id")).put("targetId", b.getString("id")));
    }

    private static JSONArray statusesOf(String uid) { return stored("statuses", "userId", uid); }

    /** Forwards the first status of My statuses to the first friend listed, the one with this id; returns the message. */
    private static JSONObject forward(View studio, String fid) throws Exception {
        // The ⋮ menu opens on the first status, and Forward's label sits in the clickable row.
        text(studio, "⋮").performClick();
        ((View) text(dialog(), "Forward").getParent()).performClick();
        // Forward then lists friends in an alert dialog, and item 0 is picked.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Waits for exactly one message to fid, so fid must have had none before.
        await(() -> stored("messages", "receiverId", fid).length() == 1);
        return stored("messages", "receiverId", fid).getJSONObject(0);
    }

    static Activity open(Intent intent) throws Exception {
        // Robolectric only records a started intent; this builds and sets up the screen that the
        // intent names.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** The composer in photo mode, which opens the gallery at once. */
    private static ActivityController<StatusComposerActivity> photoComposer() {
        // Returns the controller rather than the screen, so a caller can destroy it.
        return Robolectric.buildActivity(StatusComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatusComposerActivity.class).putExtra("mode", "photo")).setup();
    }

    /** Answers the gallery that the screen opened with this file. */
    private static void pick(Activity a, Uri file) throws Exception {
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        // Answers the pick with RESULT_OK and the file as data, as the gallery would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * Status is a tab label, and its parent takes the click.
     */
    private static void statusTab(View messages) { ((View) text(messages, "Status").getParent()).performClick(); }

    @Test
    public void chatsTabListsConversationsLiveAndOpensTheChat() throws Exception {
        JSONObject peer = signIn("MsgYusuf");
        JSONObject me = signIn("MsgHana");
        // Two messages from the peer and one official notification, so the rows show unread counts
        // of 2 and 1.
        say(peer, me, "Hello Hana");
        say(peer, me, "See you at eight");
        TestServer.post("/test/notify", new JSONObject().put("userId", me.getString("id")).put("title", "News").put("body", "New gifts arrived"));

        described(root(Robolectric.buildActivity(MainActivity.class).setup().get()), "Messages").performClick();
        View r = root(open(nextStarted()));
        await(() -> text(r, "See you at eight") != null && text(r, "New gifts arrived") != null);
        assertNotNull(text(row(r, "MsgYusuf"), "2"));
        assertNotNull(text(row(r, "Official Notifications"), "1"));

        awaitSocket(me);
        // A third message sent while the socket is connected arrives live and raises the count to
        // 3; its id is kept so it can be deleted.
        String live = say(peer, me, "Are you there?").getJSONObject("message").getString("id");
        await(() -> text(r, "Are you there?") != null && text(row(r, "MsgYusuf"), "3") != null);
        // Deleting it on the server takes the row back to the last remaining message and a count
        // of 2.
        as(peer, "DELETE", "/api/messages/" + live, null);
        await(() -> text(r, "See you at eight") != null && text(row(r, "MsgYusuf"), "2") != null);

        row(r, "MsgYusuf").performClick();
        Intent chat = opened(ChatActivity.class);
        assertEquals(peer.getString("id"), chat.getStringExtra("peerId"));
        // Opening the chat clears the row's badge at once.
        assertNull(text(row(r, "MsgYusuf"), "2"));
        // Index 1 of the peer's messages, See you at eight, ends up marked read on the server.
        await(() -> stored("messages", "senderId", peer.optString("id")).optJSONObject(1).optBoolean("read"));
        row(r, "Official Notifications").performClick();
        View inbox = root(open(opened(NotificationActivity.class)));
        // What the inbox has shown is read, so the official row counts it no more.
        String uid = me.optString("id");
        await(() -> text(inbox, "New gifts arrived") != null
                && TestServer.get("/test/state").optJSONObject("notifications").optJSONArray(uid).optJSONObject(0).optBoolean("read"));
        // A fresh Messages screen loads the counts anew, and the official row has no badge left.
        View again = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        await(() -> text(again, "New gifts arrived") != null);
        assertNull(text(row(again, "Official Notifications"), "1"));
    }

    @Test
    public void chatShowsHistorySendsTextPhotoAndVideoAndTakesLiveMessages() throws Exception {
        JSONObject peer = signIn("MsgKarima");
        JSONObject me = signIn("MsgSami");
        String pid = peer.getString("id"), uid = me.getString("id");
        say(peer, me, "Welcome Sami");
        Activity chat = open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("peerId", pid).putExtra("peerName", "MsgKarima").putExtra("peerAvatar", ""));
        View r = root(chat);
        await(() -> text(r, "Welcome Sami") != null);
        // The open chat stores its peer under uid:peer in the wara_resume preferences.
        assertEquals(pid, chat.getSharedPreferences("wara_resume", 0).getString(uid + ":peer", ""));

        EditText input = TestApp.find(r, EditText.class, e -> true);
        // Whitespace alone is refused with a toast, and nothing is sent.
        input.setText("   ");
        described(r, "Send").performClick();
        await(() -> "Type a message first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, stored("messages", "senderId", uid).length());
        input.setText("Thanks, Karima");
        described(r, "Send").performClick();
        await(() -> text(r, "Thanks, Karima") != null);
        assertEquals("Thanks, Karima", stored("messages", "senderId", uid).getJSONObject(0).getString("content"));

        described(r, "Send a photo").performClick();
        pick(chat, jpeg("chat_photo.jpg"));
        // The photo is the sender's second stored message, with mediaType image.
        await(() -> stored("messages", "senderId", uid).length() == 2);
        JSONObject photo = stored("messages", "senderId", uid).getJSONObject(1);
        assertEquals("image", photo.getString("mediaType"));

        awaitSocket(me);
        say(peer, me, "Nice photo");
        // Index 1 of the peer's messages, Nice photo, is marked read because it arrived with the
        // chat open.
        await(() -> text(r, "Nice photo") != null && stored("messages", "senderId", pid).optJSONObject(1).optBoolean("read"));

        ((View) text(r, "Thanks, Karima").getParent()).performLongClick();
        // A long press on the bubble offers Delete, after which only the photo is left.
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        await(() -> text(r, "Thanks, Karima") == null);
        assertEquals(1, stored("messages", "senderId", uid).length());

        // A video shared in the share sheet's form: the receiver in the body and the video in data.
        JSONObject data = new JSONObject().put("shareToken", "tok9").put("videoTitle", "Sunset run").put("creatorName", "MsgKarima");
        // Sent through the API as the peer, so it arrives live in the open chat.
        as(peer, "POST", "/api/messages", new JSONObject().put("receiverId", uid).put("mediaUrl", "/api/videos/share/tok9/stream").put("mediaType", "video").put("data", data));
        await(() -> text(r, "Sunset run") != null);
        ((View) text(r, "Sunset run").getParent()).performClick();
        // Tapping the shared video opens the feed at that share, with its token and creator as
        // extras.
        Intent feed = opened(VideoFeedActivity.class);
        assertEquals("tok9", feed.getStringExtra("shareToken"));
        assertEquals("MsgKarima", feed.getStringExtra("shareCreator"));

        described(r, "Send a video").performClick();
        assertEquals("video/*", shadowOf(chat).peekNextStartedActivityForResult().intent.getType());
        Uri clip = picked("chat_clip.mp4", new byte[64]);
        pick(chat, clip);
        // A picked clip goes to the upload screen with its uri and the peer as chatUserId, not
        // straight into the chat.
        Intent upload = opened(VideoUploadActivity.class);
        assertEquals(clip.toString(), upload.getStringExtra("videoUri"));
        assertEquals(pid, upload.getStringExtra("chatUserId"));
    }

    @Test
    public void searchFriendsAndFamilyTabsOpenTheirScreens() throws Exception {
        JSONObject friend = signIn("MsgFamFriend");
        JSONObject fan = signIn("MsgFamFan");
        JSONObject me = signIn("MsgFamOwner");
        // Friend and owner follow each other and the fan only follows the owner, so FANS counts
        // two followers.
        follow(me, friend);
        follow(friend, me);
        follow(fan, me);
        // The family is owned by the signed-in user, so the Family tab shows it with OWNER.
        String family = as(me, "POST", "/api/families", new JSONObject().put("name", "Owls of Hana")).getJSONObject("family").getString("id");

        View r = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        // The prefix MsgFamF matches both the fan and the friend.
        TestApp.find(r, EditText.class, e -> true).setText("MsgFamF");
        text(r, "Find").performClick();
        await(() -> text(r, "MsgFamFan") != null && text(r, "MsgFamFriend") != null);
        row(r, "MsgFamFan").performClick();
        // A search result starts a screen with that user's id as userId.
        assertEquals(fan.getString("id"), nextStarted().getStringExtra("userId"));

        ((View) text(r, "Friends").getParent()).performClick();
        await(() -> text(r, "FANS") != null);
        assertNotNull(text((View) text(r, "FANS").getParent(), "2"));
        ((View) text(r, "FANS").getParent()).performClick();
        Intent friends = opened(FriendsActivity.class);
        // The FANS card opens Friends on tab 2.
        assertEquals(2, friends.getIntExtra("tab", -1));

        ((View) text(r, "Family").getParent()).performClick();
        // Each family control below starts its own screen, and opened checks which one.
        await(() -> text(r, "Owls of Hana") != null);
        assertNotNull(text(r, "OWNER"));
        assertNotNull(text(r, "No pending requests."));
        described(r, "Open family chat").performClick();
        Intent chat = opened(FamilyChatActivity.class);
        assertEquals(family, chat.getStringExtra("familyId"));
        row(r, "Owls of Hana").performClick();
        opened(FamilyMembersActivity.class);
        text(r, "＋  CREATE FAMILY").performClick();
        opened(CreateFamilyActivity.class);
        text(r, "🔍  SEARCH").performClick();
        opened(FamilySearchActivity.class);
    }

    @Test
    public void aMessageWhileInTheBackgroundAlertsAndOpensTheChat() throws Exception {
        JSONObject peer = signIn("MsgAlertPeer");
        JSONObject me = signIn("MsgAlertUser");
        // With the started count at 0, the app counts as having no screen shown, which is the
        // background case this test needs.
        noScreenStarted();
        // Created and started as the system would start a service.
        ServiceController<NotifService> service = Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        awaitSocket(me);
        say(peer, me, "Are you coming?");

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification[] alert = new Notification[1];
        // The alert is picked out by its title, the sender's name; other notifications may be
        // shown too.
        await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if ("MsgAlertPeer".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) alert[0] = n;
            return alert[0] != null;
        });
        // The saved intent of the alert's PendingIntent opens the chat with this peer.
        Intent open = shadowOf(alert[0].contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer.getString("id"), open.getStringExtra("peerId"));
        service.destroy();
    }

    /** A process with no screen started: the screens of earlier tests in this JVM do not count. */
    private static void noScreenStarted() throws Exception {
        // startedCount is a private static field of WaraApp, so it is reset through reflection.
        java.lang.reflect.Field started = WaraApp.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        started.setInt(null, 0);
    }

    @Test
    public void aStoppedAlertServicePostsNoChatAlert() throws Exception {
        JSONObject peer = signIn("MsgStopPeer");
        JSONObject me = signIn("MsgStopUser");
        noScreenStarted();
        // Created, started and destroyed at once, before any message is sent.
        Robolectric.buildService(NotifService.class).create().startCommand(0, 1).destroy();
        awaitSocket(me);
        // The app's socket outlives the service; a listener added now hears the message after any the service left.
        AtomicBoolean heard = new AtomicBoolean();
        ConnectionManager.get().socket().on("chat:message", args -> heard.set(true));
        say(peer, me, "First");
        // The absence of an alert is checked only after the message has been heard.
        await(heard::get);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertFalse(shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "MsgStopPeer".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }

    @Test
    public void textStatusReachesFollowersLiveAndTheViewerPagesThroughIt() throws Exception {
        JSONObject fan = signIn("StOmar");
        JSONObject me = signIn("StHana");
        String uid = me.getString("id");
        // The fan follows the author, so the author's statuses reach the fan.
        follow(fan, me);

        View mine = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        statusTab(mine);
        described(mine, "Write a text status").performClick();
        Activity composer = open(opened(StatusComposerActivity.class));
        View c = root(composer);
        TestApp.find(c, EditText.class, e -> "Type your status…".contentEquals(e.getHint())).setText("Sunrise walk");
        // Colour swatches keep their colour in an int[] tag; the one whose first entry is
        // Premium3D.CYAN is chosen, and the stored bgColor is checked below.
        TestApp.find(c, View.class, v -> v.getTag() instanceof int[] && ((int[]) v.getTag())[0] == Premium3D.CYAN).performClick();
        text(c, "POST").performClick();
        // POST finishes the composer once the status is stored.
        await(composer::isFinishing);
        JSONObject posted = statusesOf(uid).getJSONObject(0);
        assertEquals("#22D3EE", posted.getString("bgColor"));

        // The follower's app, on the Status tab, hears of the second status as it is posted.
        signIn("StOmar");
        View theirs = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        statusTab(theirs);
        await(() -> text(theirs, "StHana") != null);
        awaitSocket(fan);
        // The author's second status goes through the API while the fan's Status tab is open.
        as(me, "POST", "/api/stories", new JSONObject().put("kind", "text").put("content", "Second coffee").put("bgColor", "#FF4FA3").put("privacy", "public"));
        await(() -> TestApp.find(theirs, TextView.class, t -> t.getText().toString().startsWith("2 updates")) != null);
        // The fan's row counts both updates and marks them NEW.
        assertNotNull(text(row(theirs, "StHana"), "NEW"));

        row(theirs, "StHana").performClick();
        Activity viewer = open(opened(StatusViewerActivity.class));
        assertEquals(uid, viewer.getIntent().getStringExtra("statusUserId"));
        View v = root(viewer);
        // The viewer starts on the oldest status, 1 of 2.
        await(() -> text(v, "Sunrise walk") != null && text(v, "1 / 2") != null);
        described(v, "Next status").performClick();
        assertNotNull(text(v, "Second coffee"));
        // Each status seen records the fan as one viewer on the server.
        await(() -> statusesOf(uid).optJSONObject(1).optJSONArray("viewers").length() == 1
                && statusesOf(uid).optJSONObject(0).optJSONArray("viewers").length() == 1);
        described(v, "Next status").performClick();
        // Next on the last status closes the viewer.
        assertTrue(viewer.isFinishing());

        // The author sees who viewed, and deletes the first status.
        signIn("StHana");
        statusTab(mine);
        // The author's own row ends with the update count.
        await(() -> TestApp.find(mine, TextView.class, t -> t.getText().toString().endsWith("2 updates")) != null);
        row(mine, "My Status").performClick();
        Activity studio = open(opened(StatusMyActivity.class));
        View s = root(studio);
        // The view count opens a dialog listing who viewed.
        await(() -> TestApp.find(s, TextView.class, t -> "1 view".contentEquals(t.getText())) != null);
        text(s, "1 view").performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && text(dialog(), "StOmar") != null);
        // Delete is chosen from the menu and confirmed in a second dialog, which removes the
        // first, older status.
        text(s, "⋮").performClick();
        ((View) text(dialog(), "Delete").getParent()).performClick();
        text(dialog(), "Delete").performClick();
        await(() -> statusesOf(uid).length() == 1);
        assertEquals("Second coffee", statusesOf(uid).getJSONObject(0).getString("content"));
    }

    @Test
    public void photoStatusForChosenFriendsIsForwardedToAChat() throws Exception {
        JSONObject friend = signIn("StPhotoFriend");
        JSONObject me = signIn("StPhotoUser");
        String uid = me.getString("id"), fid = friend.getString("id");
        follow(me, friend);
        follow(friend, me);

        Activity composer = photoComposer().get();
        View c = root(composer);
        // The composer opened the gallery on start, and it is answered with a fresh JPEG.
        pick(composer, jpeg("status_photo.jpg"));
        TestApp.find(c, EditText.class, e -> "Caption (optional)".contentEquals(e.getHint())).setText("Garden");
        ((View) text(c, "Privacy").getParent()).performClick();
        ((View) text(c, "Select friends who can view").getParent()).performClick();
        // Only the friend is chosen, so privacy is selected with that one id in the audience.
        await(() -> ShadowDialog.getLatestDialog() != null && text(dialog(), "StPhotoFriend") != null);
        row(dialog(), "StPhotoFriend").performClick();
        text(dialog(), "✓  DONE").performClick();
        text(c, "POST").performClick();
        await(composer::isFinishing);
        JSONObject posted = statusesOf(uid).getJSONObject(0);
        assertEquals("image", posted.getString("kind"));
        assertEquals("Garden", posted.getString("content"));
        assertEquals("selected", posted.getString("privacy"));
        assertEquals(fid, posted.getJSONArray("audience").getString(0));

        Activity studio = Robolectric.buildActivity(StatusMyActivity.class).setup().get();
        View s = root(studio);
        await(() -> text(s, "⋮") != null);
        text(s, "⋮").performClick();
        ((View) text(dialog(), "Save").getParent()).performClick();
        // Save reports by toast.
        await(() -> "Saved to gallery".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject message = forward(s, fid);
        assertEquals("image", message.getString("mediaType"));
        // The forwarded message points to the status's own media URL.
        assertEquals(posted.getString("mediaUrl"), message.getString("mediaUrl"));
    }

    @Test
    public void aForwardedVideoStatusReachesTheChatAsAVideo() throws Exception {
        JSONObject friend = signIn("StClipFriend");
        JSONObject me = signIn("StClipUser");
        String fid = friend.getString("id");
        follow(me, friend);
        follow(friend, me);
        // Posted straight through the API, with a media URL on the test server.
        as(me, "POST", "/api/stories", new JSONObject().put("kind", "video").put("mediaUrl", TestServer.start() + "/uploads/clip.mp4"));
        View s = root(Robolectric.buildActivity(StatusMyActivity.class).setup().get());
        await(() -> text(s, "⋮") != null);
        assertEquals("video", forward(s, fid).getString("mediaType"));
    }

    @Test
    public void videoStatusWithinTheAllowedLengthIsUploadedAndAShorterOneRefused() throws Exception {
        JSONObject me = signIn("StVideoUser");
        Uri blip = picked("status_blip.mp4", new byte[512]);
        Uri clip = picked("status_clip.mp4", new byte[4096]);
        // Durations are registered per data source: 300 ms for the blip and 12000 ms for the clip.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), blip), MediaMetadataRetriever.METADATA_KEY_DURATION, "300");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        ActivityController<StatusComposerActivity> screen = photoComposer();
        Activity composer = screen.get();
        View c = root(composer);
        pick(composer, blip);
        text(c, "POST").performClick();
        // 300 ms is under one second, so the post is refused and nothing is stored.
        await(() -> "Select at least 1 second".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, statusesOf(me.getString("id")).length());

        ((View) text(c, "Gallery").getParent()).performClick();
        // Gallery reopens the picker, which now gets the 12-second clip.
        pick(composer, clip);
        text(c, "POST").performClick();
        await(composer::isFinishing);
        JSONObject posted = statusesOf(me.getString("id")).getJSONObject(0);
        assertEquals("video", posted.getString("kind"));
        assertEquals(12000, posted.getInt("durationMs"));
        // The clip is uploaded, so its media URL points into the server's /uploads path.
        assertTrue(posted.getString("mediaUrl").startsWith(TestServer.start() + "/uploads/"));
        // The system destroys a finished screen; its preview player's thread would otherwise run on.
        screen.pause().stop().destroy();
    }

    @Test
    public void aPublicStatusReachesAViewerWhoDoesNotFollowTheAuthor() throws Exception {
        // The author posts a public status while the viewer follows nobody, yet the author's row
        // still appears on the viewer's Status tab.
        as(signIn("StOpenAuthor"), "POST", "/api/stories", new JSONObject().put("kind", "text").put("content", "Open day").put("privacy", "public"));
        signIn("StStranger");
        View theirs = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        statusTab(theirs);
        await(() -> text(theirs, "StOpenAuthor") != null);
    }
}
