package com.calvizo.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /** Signs the user in over HTTP and returns a token, to act as that user's own app would. */
    static String tokenOf(JSONObject user) throws Exception {
        return TestServer.post("/test/token", new JSONObject().put("userId", user.getString("id"))).getString("token");
    }

    static JSONObject as(String token, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        return new JSONObject(new String((c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs the user in with a fresh socket, as a new start of the app does. */
    static JSONObject signIn(String name) throws Exception {
        JSONObject me = TestApp.signIn(name);
        ConnectionManager.get().shutdown();
        return me;
    }

    static void awaitSocket(String uid) throws Exception {
        TestApp.await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(uid) > 0);
    }

    static Intent next() {
        Intent i;
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static View described(View root, String label) {
        return TestApp.find(root, View.class, v -> label.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Messages between the two users that the stand-in holds. */
    static JSONArray stored(String a, String b) {
        JSONArray all = TestServer.get("/test/state").optJSONArray("messages"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.optJSONObject(i);
            String pair = m.optString("senderId") + "/" + m.optString("receiverId");
            if (pair.equals(a + "/" + b) || pair.equals(b + "/" + a)) out.put(m);
        }
        return out;
    }

    /** Serves files of the cache dir with a type from their name, as a gallery app's provider does. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A picked file, as a gallery hands it over. */
    static Uri fileUri(String name, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), name))) { out.write(bytes); }
        Robolectric.setupContentProvider(Gallery.class, "ludo.test.gallery");
        return Uri.parse("content://ludo.test.gallery/" + name);
    }

    static Uri jpeg(String name) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return fileUri(name, bytes.toByteArray());
    }

    @Test
    public void chatsTabListsConversationsLiveAndOpensTheChat() throws Exception {
        JSONObject peer = signIn("MsgYusuf");
        JSONObject me = signIn("MsgHana");
        String peerToken = tokenOf(peer), uid = me.getString("id");
        as(peerToken, "POST", "/api/messages/" + uid, new JSONObject().put("content", "Hello Hana"));
        as(peerToken, "POST", "/api/messages/" + uid, new JSONObject().put("content", "See you at eight"));
        TestServer.post("/test/notify", new JSONObject().put("userId", uid).put("title", "Weekly news").put("body", "New gifts arrived"));

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        described(root(main), "Messages").performClick();
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, next()).setup().get();
        View r = root(messages);
        TestApp.await(() -> TestApp.text(r, "See you at eight") != null && TestApp.text(r, "New gifts arrived") != null);
        assertNotNull(TestApp.text(row(r, "MsgYusuf"), "2"));
        assertNotNull(TestApp.text(row(r, "Official Notifications"), "1"));

        awaitSocket(uid);
        String live = as(peerToken, "POST", "/api/messages/" + uid, new JSONObject().put("content", "Are you there?")).getJSONObject("message").getString("id");
        TestApp.await(() -> TestApp.text(r, "Are you there?") != null && TestApp.text(row(r, "MsgYusuf"), "3") != null);
        as(peerToken, "DELETE", "/api/messages/" + live, null);
        TestApp.await(() -> TestApp.text(r, "See you at eight") != null && TestApp.text(row(r, "MsgYusuf"), "2") != null);

        row(r, "MsgYusuf").performClick();
        Intent chat = next();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(peer.getString("id"), chat.getStringExtra("peerId"));
        assertEquals("MsgYusuf", chat.getStringExtra("peerName"));
        assertNull(TestApp.text(row(r, "MsgYusuf"), "2"));
        TestApp.await(() -> unread(uid) == 0);

        row(r, "Official Notifications").performClick();
        assertEquals(NotificationActivity.class.getName(), next().getComponent().getClassName());
    }

    /** The row whose title is this name: the name sits in a column of the row. */
    static View row(View root, String name) {
        return (View) TestApp.text(root, name).getParent().getParent();
    }

    /** Messages to this user that the stand-in has not marked read. */
    private static int unread(String uid) {
        JSONArray all = TestServer.get("/test/state").optJSONArray("messages");
        int n = 0;
        for (int i = 0; i < all.length(); i++) if (uid.equals(all.optJSONObject(i).optString("receiverId")) && !all.optJSONObject(i).optBoolean("read")) n++;
        return n;
    }

    @Test
    public void chatShowsHistorySendsTextAndPhotoAndTakesLiveMessages() throws Exception {
        JSONObject peer = signIn("MsgKarima");
        JSONObject me = signIn("MsgSami");
        String peerToken = tokenOf(peer), pid = peer.getString("id"), uid = me.getString("id");
        as(peerToken, "POST", "/api/messages/" + uid, new JSONObject().put("content", "Welcome Sami"));
        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("peerId", pid).putExtra("peerName", "MsgKarima").putExtra("peerAvatar", "")).setup().get();
        View r = root(chat);
        TestApp.await(() -> TestApp.text(r, "Welcome Sami") != null);
        assertEquals(pid, chat.getSharedPreferences("wara_resume", 0).getString(uid + ":peer", ""));

        EditText input = TestApp.find(r, EditText.class, e -> true);
        input.setText("   ");
        described(r, "Send").performClick();
        TestApp.await(() -> "Type a message first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, stored(uid, pid).length());

        input.setText("Thanks, Karima");
        described(r, "Send").performClick();
        TestApp.await(() -> TestApp.text(r, "Thanks, Karima") != null);
        assertEquals("Thanks, Karima", stored(uid, pid).getJSONObject(1).getString("content"));

        described(r, "Send a photo").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg("chat_photo.jpg")));
        TestApp.await(() -> stored(uid, pid).length() == 3);
        JSONObject photo = stored(uid, pid).getJSONObject(2);
        assertEquals("image", photo.getString("mediaType"));
        assertTrue(photo.getString("mediaUrl").startsWith(TestServer.start() + "/uploads/"));

        awaitSocket(uid);
        as(peerToken, "POST", "/api/messages/" + uid, new JSONObject().put("content", "Nice photo"));
        TestApp.await(() -> TestApp.text(r, "Nice photo") != null && stored(uid, pid).optJSONObject(3).optBoolean("read"));

        ((View) TestApp.text(r, "Thanks, Karima").getParent()).performLongClick();
        TestApp.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        TestApp.await(() -> TestApp.text(r, "Thanks, Karima") == null);
        assertEquals(3, stored(uid, pid).length());
    }

    @Test
    public void chatSendsVideoThroughTheUploadScreenAndOpensASharedVideo() throws Exception {
        JSONObject peer = signIn("MsgRania");
        JSONObject me = signIn("MsgTarek");
        String pid = peer.getString("id");
        // The share sheet's form: the receiver in the body and the video in data.
        JSONObject data = new JSONObject().put("videoId", "v9").put("shareToken", "tok9").put("videoTitle", "Sunset run")
                .put("creatorName", "MsgRania").put("thumbPath", "/api/videos/share/tok9/thumb").put("durationMs", 9000);
        JSONObject sent = as(tokenOf(peer), "POST", "/api/messages", new JSONObject().put("receiverId", me.getString("id")).put("content", "")
                .put("mediaUrl", "/api/videos/share/tok9/stream").put("mediaType", "video").put("data", data).put("clientKey", "video_v9_1"));
        assertTrue(sent.getBoolean("ok"));

        Activity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("peerId", pid).putExtra("peerName", "MsgRania")).setup().get();
        View r = root(chat);
        TestApp.await(() -> TestApp.text(r, "Sunset run") != null);
        ((View) TestApp.text(r, "Sunset run").getParent()).performClick();
        Intent feed = next();
        assertEquals(VideoFeedActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("tok9", feed.getStringExtra("shareToken"));
        assertEquals("Sunset run", feed.getStringExtra("shareTitle"));
        assertEquals("MsgRania", feed.getStringExtra("shareCreator"));

        described(r, "Send a video").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("video/*", pick.getType());
        Uri clip = fileUri("chat_clip.mp4", new byte[]{0, 0, 0, 24});
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(clip));
        Intent upload = next();
        assertEquals(VideoUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(clip.toString(), upload.getStringExtra("videoUri"));
        assertEquals(pid, upload.getStringExtra("chatUserId"));
    }

    @Test
    public void searchFriendsAndFamilyTabsOpenTheirScreens() throws Exception {
        JSONObject friend = signIn("MsgFamFriend");
        JSONObject fan = signIn("MsgFamFan");
        JSONObject me = signIn("MsgFamOwner");
        String uid = me.getString("id");
        for (String[] f : new String[][]{{uid, friend.getString("id")}, {friend.getString("id"), uid}, {fan.getString("id"), uid}})
            TestServer.post("/test/follow", new JSONObject().put("userId", f[0]).put("targetId", f[1]));
        String family = as(tokenOf(me), "POST", "/api/families", new JSONObject().put("name", "Owls of Hana")).getJSONObject("family").getString("id");

        Activity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        View r = root(messages);
        TestApp.find(r, EditText.class, e -> true).setText("MsgFamF");
        TestApp.text(r, "Find").performClick();
        TestApp.await(() -> TestApp.text(r, "MsgFamFan") != null && TestApp.text(r, "MsgFamFriend") != null);
        row(r, "MsgFamFan").performClick();
        assertEquals(fan.getString("id"), next().getStringExtra("userId"));

        ((View) TestApp.text(r, "Friends").getParent()).performClick();
        TestApp.await(() -> TestApp.text(r, "FANS") != null);
        assertEquals("2", ((android.widget.TextView) ((android.view.ViewGroup) TestApp.text(r, "FANS").getParent()).getChildAt(1)).getText().toString());
        ((View) TestApp.text(r, "FANS").getParent()).performClick();
        Intent friends = next();
        assertEquals(FriendsActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(2, friends.getIntExtra("tab", -1));

        ((View) TestApp.text(r, "Family").getParent()).performClick();
        TestApp.await(() -> TestApp.text(r, "Owls of Hana") != null);
        assertNotNull(TestApp.text(r, "OWNER"));
        assertNotNull(TestApp.text(r, "No pending requests."));
        described(r, "Open family chat").performClick();
        Intent chat = next();
        assertEquals(FamilyChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(family, chat.getStringExtra("familyId"));
        row(r, "Owls of Hana").performClick();
        assertEquals(FamilyMembersActivity.class.getName(), next().getComponent().getClassName());
        TestApp.text(r, "＋  CREATE FAMILY").performClick();
        assertEquals(CreateFamilyActivity.class.getName(), next().getComponent().getClassName());
        TestApp.text(r, "🔍  SEARCH").performClick();
        assertEquals(FamilySearchActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aMessageWhileInTheBackgroundAlertsAndOpensTheChat() throws Exception {
        JSONObject peer = signIn("MsgAlertPeer");
        JSONObject me = signIn("MsgAlertUser");
        // A process with no screen started: the screens of earlier tests in this JVM do not count.
        java.lang.reflect.Field started = WaraApp.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        started.setInt(null, 0);
        ServiceController<NotifService> service = Robolectric.buildService(NotifService.class).create().startCommand(0, 1);
        awaitSocket(me.getString("id"));
        as(tokenOf(peer), "POST", "/api/messages/" + me.getString("id"), new JSONObject().put("content", "Are you coming?"));

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification[] alert = new Notification[1];
        TestApp.await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if ("MsgAlertPeer".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) alert[0] = n;
            return alert[0] != null;
        });
        Intent open = shadowOf(alert[0].contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer.getString("id"), open.getStringExtra("peerId"));
        assertEquals("MsgAlertPeer", open.getStringExtra("peerName"));
        service.destroy();
    }
}
