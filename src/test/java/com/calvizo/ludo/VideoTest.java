package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.dialog;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static Activity open(Intent intent) throws Exception {
        assertNotNull("no activity was started", intent);
        // Builds the started screen through create to resume; a null intent fails with the message
        // above.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static View root(Activity a) { return a.getWindow().getDecorView(); }

    private static View button(View root, String label) {
        // Buttons are matched by exact content description; the first depth-first match is
        // returned, or null.
        return TestApp.find(root, View.class, v -> label.equals(String.valueOf(v.getContentDescription())));
    }

    private static void press(View root, String label) { button(root, label).performClick(); }

    private static void shows(View root, String text) throws InterruptedException { TestApp.await(() -> TestApp.text(root, text) != null); }

    private static void toast(String text) throws InterruptedException { TestApp.await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    private static EditText field(View root, String hint) {
        // Matches fields by hint prefix, so an empty prefix picks the first EditText found
        // depth-first.
        return TestApp.find(root, EditText.class, e -> String.valueOf(e.getHint()).startsWith(hint));
    }

    private static void tap(View root, String text) {
        View v = TestApp.text(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static void choose(int item) throws InterruptedException {
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Waits until an alert dialog exists, then clicks the list item at this index in the
        // latest one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void action(View sheet, String comment, String label) {
        // The comment text's parent is its row, so the action label is searched only there and the
        // tap hits that comment's own Reply, Like, Pin, Delete or Report.
        TestApp.find((View) TestApp.text(sheet, comment).getParent(), TextView.class, t -> label.contentEquals(t.getText())).performClick();
    }

    /** TestApp.await that also moves the clock, which the player's thread waits on. */
    private static void clockUntil(BooleanSupplier done) throws InterruptedException {
        // At most 150 rounds of 100 ms main-clock time, 15 s in all, each with a real 20 ms sleep
        // so the player's thread can react.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting", done.getAsBoolean());
    }

    private static Activity feedFromHome() throws Exception {
        press(root(open(new Intent(app(), HomeActivity.class))), "Short videos");
        return open(nextStarted());
    }

    /** Another user, signed in over HTTP as that user's own app would: {token, user}. */
    private static JSONObject other(String name) throws Exception { return TestServer.post("/api/auth/login", new JSONObject().put("name", name)); }

    private static JSONObject me(String name) throws Exception {
        // Gives the test's own user the same {user, token} shape that other returns, with the
        // token the session saved.
        return new JSONObject().put("user", TestApp.signIn(name)).put("token", Session.token());
    }

    private static String id(JSONObject login) { return login.optJSONObject("user").optString("id"); }

    private static void follow(JSONObject who, JSONObject whom) throws Exception {
        // The /test/follow hook makes the first user follow the second without going through any
        // screen.
        TestServer.post("/test/follow", new JSONObject().put("userId", id(who)).put("targetId", id(whom)));
    }

    private static byte[] send(String path, String token, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        // A null token sends no Authorization header, which the public share stream below relies
        // on.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // With a body, setDoOutput turns the default GET into a POST; without one the request
        // stays a GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            c.getOutputStream().write(body);
        }
        // Error statuses still return their body bytes, read from the error stream.
        try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) { return in.readAllBytes(); }
    }

    private static JSONObject call(String path, JSONObject login, JSONObject body) throws Exception {
        // Sends the body as UTF-8 JSON; a null body makes the call a GET.
        return new JSONObject(new String(send(path, login.optString("token"), "application/json", body == null ? null : body.toString().getBytes(UTF_8)), UTF_8));
    }

    /** Uploads as that user's app does (the file holds the title); returns the id. */
    private static String upload(JSONObject login, String title, String privacy, boolean comments) throws Exception {
        JSONObject meta = new JSONObject().put("title", title).put("caption", title).put("privacy", privacy).put("commentsEnabled", comments);
        // A two-part multipart body with boundary b: a JSON meta part and a video part whose
        // content is just the title text, so streaming the video later returns the title.
        String body = "--b\r\nContent-Disposition: form-data; name=\"meta\"\r\n\r\n" + meta
                + "\r\n--b\r\nContent-Disposition: form-data; name=\"video\"; filename=\"v.mp4\"\r\n\r\n" + title + "\r\n--b--\r\n";
        byte[] res = send("/api/videos/upload", login.optString("token"), "multipart/form-data; boundary=b", body.getBytes(UTF_8));
        return new JSONObject(new String(res, UTF_8)).getJSONObject("video").getString("id");
    }

    /** The stored rows of the videos area's list with these field/value pairs. */
    private static List<JSONObject> rows(String list, String... pairs) {
        JSONArray all = TestServer.get("/test/state").optJSONObject("videos").optJSONArray(list);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            boolean match = true;
            // Pairs are field name then expected value; a row is kept only if every pair equals
            // its optString value, so rows("views", "videoId", v, "userId", u) gives u's view rows
            // of v.
            for (int k = 0; k < pairs.length; k += 2) match &= pairs[k + 1].equals(all.optJSONObject(i).optString(pairs[k]));
            if (match) out.add(all.optJSONObject(i));
        }
        return out;
    }

    /**
     * get(0) throws if no stored video has this id, for example after deletion.
     */
    private static JSONObject video(String id) { return rows("list", "id", id).get(0); }

    private static Activity single(String id) throws Exception {
        return open(new Intent(app(), VideoFeedActivity.class).putExtra(VideoFeedActivity.EXTRA_VIDEO_ID, id));
    }

    private static Uri clip(String name, long bytes) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // Writes the name first, then setLength extends the file to the exact size without
            // writing every byte; clip("big.mp4", limit + 1) is one byte over the limit.
            out.write(name.getBytes(UTF_8));
            out.setLength(bytes);
        }
        return duration(Uri.fromFile(f));
    }

    private static Uri duration(Uri uri) {
        // Registers a 4000 ms duration for this source with Robolectric's metadata retriever,
        // since these files hold no real media.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        return uri;
    }

    private static Activity pick(Activity upload, Uri video) {
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The upload screen first starts an ACTION_OPEN_DOCUMENT picker; the test answers it with
        // RESULT_OK and the chosen Uri.
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        return upload;
    }

    private static void runService() {
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals("com.calvizo.ludo.video.UPLOAD_START", start.getAction());
        // The screen starts the upload service instead of uploading itself; Robolectric runs no
        // service on its own, so the test builds it from that intent and delivers one start
        // command.
        Robolectric.buildService(VideoUploadService.class, start).create().startCommand(0, 1);
    }

    /** POST /api/messages is the messages area's; a sent video is checked once it exists. */
    private static boolean messagesExist() { return !"not found".equals(TestServer.post("/api/messages", null).optString("error")); }

    @Test
    public void feedTabsListVideosCountWatchesAndSearchFindsVideosAndCreators() throws Exception {
        JSONObject rana = other("VidRana"), sami = other("Beach Sami"), me = me("VidFeedMe");
        String ranaVideo = upload(rana, "Rana at the beach", "public", true);
        upload(sami, "Sami for friends only", "friends", true);
        String samiVideo = upload(sami, "Sami in the city", "public", true);
        follow(me, rana);

        View root = root(feedFromHome());
        RecyclerView list = TestApp.find(root, RecyclerView.class, r -> true);
        // The first card of the default list is the newest public video; the friends-only one is
        // not shown there.
        shows(list, "Sami in the city");
        // The stand-in's file is no real video: the player fails, and the card says so over its cover.
        clockUntil(() -> TestApp.text(list, "Video unavailable") != null);

        tap(root, "Following");
        shows(list, "Rana at the beach");
        // The Following tab shows the followed creator's video; the adapter holds 2 items.
        assertEquals(2, list.getAdapter().getItemCount());
        // One view row by this user for the city video is expected once the tab has changed.
        TestApp.await(() -> rows("views", "videoId", samiVideo, "userId", id(me)).size() == 1);

        tap(root, "Friends");
        // Friends shows its empty message for this user.
        shows(list, "No videos yet");
        TestApp.await(() -> rows("views", "videoId", ranaVideo, "userId", id(me)).size() == 1);

        press(root, "Search videos");
        View search = root(open(nextStarted()));
        // The query matches one video title and one creator name, so both kinds of result appear.
        field(search, "").setText("beach");
        tap(search, "Search");
        shows(search, "Rana at the beach");
        // A creator result opens that user's profile with their id.
        tap(search, "Beach Sami");
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(id(sami), profile.getStringExtra("userId"));
        tap(search, "Rana at the beach");
        // A video result opens the single-video feed at that id.
        assertEquals(ranaVideo, nextStarted().getStringExtra(VideoFeedActivity.EXTRA_VIDEO_ID));
    }

    @Test
    public void theCreatorEditsAndDeletesAmongTheirVideos() throws Exception {
        JSONObject me = me("VidOwner");
        String older = upload(me, "First clip", "public", true), newer = upload(me, "Second clip", "private", true);

        // The profile opens "your videos" with the user's id; the private one is listed for its owner.
        View root = root(open(new Intent(app(), VideoFeedActivity.class).putExtra(VideoFeedActivity.EXTRA_USER_ID, id(me))));
        shows(root, "Second clip");
        // More on the owner's card opens a sheet; dialog returns the view of the current dialog.
        press(root, "More");
        tap(dialog(), "Edit details");
        field(dialog(), "Caption").setText("Second clip, edited");
        tap(dialog(), "SAVE");
        shows(root, "Second clip, edited");
        // The edited caption is both shown and stored.
        assertEquals("Second clip, edited", video(newer).getString("caption"));

        press(root, "More");
        tap(dialog(), "Delete video");
        tap(dialog(), "DELETE");
        // After the newer video is deleted, the older one takes the screen.
        shows(root, "First clip");
        assertTrue(rows("list", "id", newer).isEmpty());
        assertEquals(1, rows("list", "id", older).size());
    }

    @Test
    public void commentsReplyLikePinDeleteReportAndAreRefusedWhenOff() throws Exception {
        JSONObject rana = other("VidCommentRana"), me = me("VidCommentMe");
        String video = upload(me, "Talk to me", "public", true), closed = upload(me, "No talking", "public", false);
        call("/api/videos/" + video + "/comments", rana, new JSONObject().put("content", "Lovely light"));
        call("/api/videos/" + video + "/comments", rana, new JSONObject().put("content", "Where is this?"));

        View root = root(single(video));
        shows(root, "Talk to me");
        press(root, "Comments");
        View sheet = dialog();
        shows(sheet, "2 comments");
        action(sheet, "Lovely light", "Reply");
        field(sheet, "").setText("In Dahab");
        tap(sheet, "SEND");
        shows(sheet, "3 comments");
        // The stored reply's parentId is the id of the comment it answered.
        assertEquals(1, rows("comments", "content", "In Dahab", "parentId", rows("comments", "content", "Lovely light").get(0).getString("id")).size());

        // Like labels pair a heart with the count: outlined at 0, filled once this user has liked.
        action(sheet, "Lovely light", "♡ 0");
        shows(sheet, "♥ 1");
        // The pinned comment moves to the top.
        action(sheet, "Where is this?", "Pin");
        shows(sheet, "Unpin");
        // find returns the first match in tree order, so the pinned comment must now come before
        // the other.
        assertEquals("Where is this?", TestApp.find(sheet, TextView.class, t -> t.getText().toString().matches("Where is this\\?|Lovely light")).getText().toString());

        action(sheet, "In Dahab", "Delete");
        // Delete asks again in a separate alert; its positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows(sheet, "2 comments");
        assertEquals(0, rows("comments", "content", "In Dahab").size());
        action(sheet, "Lovely light", "Report");
        // Reasons are offered as a list; item 1 is stored with the reason Harassment.
        choose(1);
        TestApp.await(() -> rows("reports", "kind", "comment", "reason", "Harassment").size() == 1);

        // A video with comments off says so, and the stand-in refuses a comment on it.
        View closedRoot = root(single(closed));
        shows(closedRoot, "0 views · comments off");
        press(closedRoot, "Comments");
        View closedSheet = dialog();
        shows(closedSheet, "No comments yet. Start the conversation!");
        field(closedSheet, "").setText("Let me in");
        tap(closedSheet, "SEND");
        shows(closedSheet, "0 comments");
        // The send on a closed video leaves the count at 0 and stores no comment for it.
        assertEquals(0, rows("comments", "videoId", closed).size());
    }

    @Test
    public void aSecondTapOnACommentsLikeTakesTheLikeBack() throws Exception {
        JSONObject rana = other("VidUnlikeRana");
        me("VidUnlikeMe");
        String video = upload(rana, "Sunset walk", "public", true);
        call("/api/videos/" + video + "/comments", rana, new JSONObject().put("content", "Golden hour"));
        View root = root(single(video));
        shows(root, "Sunset walk");
        press(root, "Comments");
        View sheet = dialog();
        shows(sheet, "Golden hour");
        action(sheet, "Golden hour", "♡ 0");
        shows(sheet, "♥ 1");
        action(sheet, "Golden hour", "♥ 1");
        shows(sheet, "♡ 0");
        // Taking the like back leaves the comment's likes array empty.
        assertEquals(0, rows("comments", "content", "Golden hour").get(0).getJSONArray("likes").length());
    }

    @Test
    public void aViewerLikesSavesFollowsReportsSharesAndReposts() throws Exception {
        JSONObject rana = other("VidShareRana"), sami = other("VidShareSami"), me = me("VidShareMe");
        String video = upload(rana, "Rana sings", "public", true);
        follow(me, sami);
        // Follows both ways so the second user is offered as the chat target chosen below.
        follow(sami, me);

        View root = root(single(video));
        shows(root, "Rana sings");
        press(root, "Like");
        TestApp.await(() -> video(video).optJSONArray("likes").toString().contains(id(me)));
        press(root, "Save");
        toast("Saved");
        assertTrue(video(video).getJSONArray("saves").toString().contains(id(me)));
        tap(root, "FOLLOW");
        shows(root, "FOLLOWING");
        // The follows state is keyed by follower id and lists whom they follow.
        assertTrue(TestServer.get("/test/state").getJSONObject("follows").getJSONArray(id(me)).toString().contains(id(rana)));
        press(root, "More");
        tap(dialog(), "Report video");
        tap(dialog(), "Spam");
        // Video report rows carry the reported video's id in their id field.
        TestApp.await(() -> rows("reports", "id", video, "reason", "Spam").size() == 1);

        press(root, "Share");
        tap(dialog(), "Send in WaraChat chat");
        choose(0);
        toast("Video sent in chat");
        // The first listed contact, item 0, is the mutual follower, recorded as the share's
        // target.
        assertEquals(id(sami), rows("shares", "videoId", video, "channel", "chat").get(0).getString("targetUserId"));
        if (messagesExist()) assertTrue(call("/api/messages/conversations", sami, null).toString().contains(id(me)));

        press(root, "Share");
        tap(dialog(), "Copy video link");
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        TestApp.await(clip::hasPrimaryClip);
        String link = clip.getPrimaryClip().getItemAt(0).getText().toString(), token = link.substring(link.lastIndexOf('/') + 1);
        // The copied link ends with a share token; streaming by that token with no Authorization
        // header returns the uploaded bytes, which hold just the title.
        assertEquals("Rana sings", new String(send("/api/videos/share/" + token + "/stream", null, null, null), UTF_8));

        press(root, "Share");
        tap(dialog(), "Share outside WaraChat");
        // The chooser intent wraps the real share in EXTRA_INTENT, whose type must be video/mp4.
        TestApp.await(() -> { Intent i = nextStarted(); return i != null && "video/mp4".equals(((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getType()); });
        // The file handed to other apps is written to the cache under share/, named after the
        // video id.
        assertEquals("Rana sings", Files.readString(new File(app().getCacheDir(), "share/wara_" + video + ".mp4").toPath()));

        press(root, "Share");
        tap(dialog(), "Repost to followers");
        TestApp.await(() -> video(video).optJSONArray("reposts").toString().contains(id(me)));
        // The four share actions leave three share rows for this video.
        assertEquals(3, rows("shares", "videoId", video).size());

        // The chat message opens the video by its token, with what the message carries.
        View shared = root(open(new Intent(app(), VideoFeedActivity.class).putExtra(VideoFeedActivity.EXTRA_SHARE_TOKEN, token)
                .putExtra(VideoFeedActivity.EXTRA_SHARE_TITLE, "Rana sings").putExtra(VideoFeedActivity.EXTRA_SHARE_CREATOR, "VidShareRana")));
        clockUntil(() -> TestApp.text(shared, "Video unavailable") != null);
        assertNotNull(TestApp.text(shared, "VidShareRana"));
        // Opened by token, the screen shows the creator passed in the intent and keeps Like
        // hidden.
        assertFalse(button(shared, "Like").isShown());
    }

    @Test
    public void anUploadIsStoredAndListedAndAChatUploadReturnsToTheChat() throws Exception {
        JSONObject sami = other("VidUploadSami"), me = me("VidUploader");
        press(root(feedFromHome()), "Upload video");
        Uri file = clip("desert.mp4", 300_000);
        // An 8 by 8 frame at time 0 lets the screen draw a cover from this file.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app(), file), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The controller is kept so the screen can be destroyed once it has finished.
        ActivityController<VideoUploadActivity> screen = Robolectric.buildActivity(VideoUploadActivity.class, nextStarted()).setup();
        Activity upload = pick(screen.get(), file);
        View root = root(upload);
        field(root, "Title").setText("Desert ride");
        field(root, "Caption").setText("Dunes at dusk");
        field(root, "#hashtags").setText("#Desert #ride");
        tap(root, "Choose sound");
        // Item 1 of the sound list is stored as Desert Drums.
        choose(1);
        tap(root, "UPLOAD VIDEO");
        runService();
        TestApp.await(upload::isFinishing);
        screen.destroy();

        String id = nextStarted().getStringExtra(VideoFeedActivity.EXTRA_VIDEO_ID);
        JSONObject v = video(id);
        assertEquals("Desert ride", v.getString("title"));
        // The stored tags are the two typed hashtags followed by the caption's words, all
        // lower-cased and without the #.
        assertEquals("[\"desert\",\"ride\",\"dunes\",\"at\",\"dusk\"]", v.getJSONArray("hashtags").toString());
        assertEquals("Desert Drums", v.getString("soundTitle"));
        // The stream returns exactly the picked file's bytes.
        assertArrayEquals(Files.readAllBytes(new File(file.getPath()).toPath()), send("/api/videos/" + id + "/stream", Session.token(), null, null));
        // A thumbnail was stored; only its first byte is checked.
        assertEquals((byte) 0xFF, send("/api/videos/" + id + "/thumb", Session.token(), null, null)[0]);
        View listed = root(open(new Intent(app(), VideoFeedActivity.class)));
        shows(listed, "Dunes at dusk");

        // From a chat, the screen sends the video to the peer and closes back into the chat.
        Activity chat = open(new Intent(app(), VideoUploadActivity.class).putExtra(VideoUploadActivity.EXTRA_URI, clip("hi.mp4", 2000).toString())
                .putExtra(VideoUploadActivity.EXTRA_CHAT_USER, id(sami)));
        tap(root(chat), "UPLOAD VIDEO");
        runService();
        TestApp.await(chat::isFinishing);
        // Started from a chat, the screen only finishes and opens nothing new; the user now has
        // two videos.
        assertNull(nextStarted());
        assertEquals(2, rows("list", "userId", id(me)).size());
        if (messagesExist()) assertTrue(call("/api/messages/conversations", sami, null).toString().contains(id(me)));
    }

    @Test
    public void anOversizeVideoIsRefusedAndACancelledUploadStoresNothing() throws Exception {
        JSONObject me = me("VidTooBig");
        // maxUploadMb times 1048576 gives the byte limit, so a config of 50 would give 52,428,800
        // bytes.
        long limit = call("/api/videos/config", me, null).getJSONObject("config").getLong("maxUploadMb") * 1048576L;
        Activity upload = pick(open(new Intent(app(), VideoUploadActivity.class)), clip("big.mp4", limit + 1));
        tap(root(upload), "UPLOAD VIDEO");
        toast("Video is larger than the server upload limit");
        // The refused video starts no upload service.
        assertNull(shadowOf(app()).getNextStartedService());

        // The picked video's bytes come only when the test lets them, so PAUSE lands mid-upload.
        CountDownLatch bytes = new CountDownLatch(1);
        Uri held = duration(Uri.parse("content://com.calvizo.test/held.mp4"));
        shadowOf(app().getContentResolver()).registerInputStream(held, new FilterInputStream(new ByteArrayInputStream(new byte[200_000])) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // Every read blocks until the latch opens, at most 15 s, keeping the service
                // mid-upload while PAUSE is tapped.
                try { bytes.await(15, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
                return super.read(b, off, len);
            }
        });
        View root = root(pick(open(new Intent(app(), VideoUploadActivity.class)), held));
        tap(root, "UPLOAD VIDEO");
        runService();
        tap(root, "PAUSE");
        shows(root, "Upload paused");
        assertNotNull(TestApp.text(root, "RESUME"));
        // The reads are released while paused; CANCEL then discards the upload and no video row is
        // stored.
        bytes.countDown();
        tap(root, "CANCEL");
        toast("Upload cancelled");
        assertFalse(TestApp.text(root, "CANCEL").isShown());
        assertEquals(0, rows("list", "userId", id(me)).size());
    }

    @Test
    public void aSavedDraftKeepsTheReadGrantOfThePickedVideo() throws Exception {
        me("VidDrafter");
        Uri picked = duration(Uri.parse("content://com.calvizo.test/draft.mp4"));
        tap(root(pick(open(new Intent(app(), VideoUploadActivity.class)), picked)), "SAVE DRAFT");
        toast("Draft saved");
        // Saving the draft takes a persistable read grant on the picked content Uri.
        assertTrue(app().getContentResolver().getPersistedUriPermissions().stream().anyMatch(p -> p.getUri().equals(picked) && p.isReadPermission()));
    }

    @Test
    public void analyticsCountWhatViewersDid() throws Exception {
        JSONObject rana = other("VidStatsRana"), sami = other("VidStatsSami"), me = me("VidStatsMe");
        String calm = upload(me, "Calm sea", "public", true), storm = upload(me, "Storm coming", "public", true);
        // Three views: the storm video gets 4000 ms completed and 1000 ms, the calm one 1000 ms.
        call("/api/videos/" + storm + "/view", rana, new JSONObject().put("watchMs", 4000).put("completed", true));
        call("/api/videos/" + calm + "/view", rana, new JSONObject().put("watchMs", 1000));
        call("/api/videos/" + storm + "/view", sami, new JSONObject().put("watchMs", 1000));
        call("/api/videos/" + storm + "/like", rana, new JSONObject().put("liked", true));
        call("/api/videos/" + storm + "/comments", rana, new JSONObject().put("content", "Wow"));
        call("/api/videos/" + storm + "/share", rana, new JSONObject().put("channel", "link"));
        call("/api/friends/follow", sami, new JSONObject().put("userId", id(me)));

        // The profile opens the creator's analytics with the user's id.
        View root = root(open(new Intent(app(), VideoAnalyticsActivity.class).putExtra(VideoAnalyticsActivity.EXTRA_USER_ID, id(me))));
        shows(root, "Views");
        // Views 3 come from the three view calls and Unique 2 from two viewers; Avg watch is (4000
        // + 1000 + 1000) / 3 = 2000 ms, shown as 2s; Completion is 1 of 3, shown as 33%.
        String[][] expected = {{"Views", "3"}, {"Unique", "2"}, {"Likes", "1"}, {"Comments", "1"}, {"Shares", "1"},
                {"Followers", "1"}, {"Avg watch", "2s"}, {"Completion", "33%"}, {"New follows", "+1"}};
        for (String[] stat : expected) {
            // Each stat's value is the first child of its label's parent.
            assertEquals(stat[0], stat[1], ((TextView) ((ViewGroup) TestApp.text(root, stat[0]).getParent()).getChildAt(0)).getText().toString());
        }
        // The first matching title in tree order must be the storm video, the one with more
        // activity.
        assertEquals("Storm coming", TestApp.find(root, TextView.class, t -> t.getText().toString().matches("Storm coming|Calm sea")).getText().toString());
        tap(root, "Storm coming");
        assertEquals(storm, nextStarted().getStringExtra(VideoFeedActivity.EXTRA_VIDEO_ID));
    }
}
