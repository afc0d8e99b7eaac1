/*
 * Tests the home feed and supplies helpers that other test classes import, such as nextStarted,
 * click, tap, dialog, awaitToast and user. The helpers find views by content description or
 * visible text, read the intents the app starts from Robolectric's shadow application, and read
 * server records from `/test/state`. The tests cover paging, pull-to-refresh and the cached first
 * page; posting with picked photos; liking, saving, reporting, sharing and opening the author of
 * someone else's post; editing and deleting one's own post; comments; and gifts. Balances are
 * checked against login records taken before the action, so each expected figure is the earlier
 * value plus or minus the amounts sent.
 */
package com.calvizo.ludo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /** The next screen the app started, passing over the system's permission dialog. */
    static Intent nextStarted() {
        Intent i;
        // Each call removes one intent from the started list, so skipped permission requests are
        // consumed and a later call sees the next screen.
        do i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        // Returns null once nothing more was started, which the await loops poll on.
        return i;
    }

    static View described(View root, String description) {
        // String.valueOf turns a missing description into "null" text, so views without one are
        // passed over instead of throwing.
        return TestApp.find(root, View.class, v -> description.equals(String.valueOf(v.getContentDescription())));
    }

    /** Clicks the view, or the nearest parent that takes the click, as a finger on it would. */
    static void click(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // Climbing to the first view with a listener lets a tap on a label inside a row reach the
        // row itself.
        v.performClick();
    }

    static void tap(View root, String description) {
        click(described(root, description));
    }

    /** Taps each described view and checks the screen it starts. */
    static void opens(View root, String... viewAndScreen) {
        // Arguments come in pairs of a description and a screen's simple class name, so the index
        // steps by two.
        for (int i = 0; i < viewAndScreen.length; i += 2) {
            tap(root, viewAndScreen[i]);
            // The simple name is prefixed with the app's package to match the started component.
            assertEquals("com.calvizo.ludo." + viewAndScreen[i + 1], nextStarted().getComponent().getClassName());
        }
    }

    /** A finger's touch and release at this point of the view. */
    static void touch(View v, float x, float y) {
        // Down and up share one timestamp, so each call is a zero-length tap; two calls in a row
        // are fast enough to read as a double tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void awaitToast(String text) throws InterruptedException {
        TestApp.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static View menu() {
        // The content of the latest popup window, which is where post option menus appear.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static View dialog() {
        // The root view of the latest dialog, for finding its buttons by text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The Home tab, opened from the Party tab that the app starts on. */
    static HomeActivity home() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.getWindow().getDecorView(), "Home");
        // The Home screen is built from the intent the tap started, so it gets the same extras the
        // app gave it.
        return Robolectric.buildActivity(HomeActivity.class, nextStarted()).setup().get();
    }

    static RecyclerView feed(Activity home) {
        // Matching on FeedAdapter picks the feed over other lists on the screen, such as a post's
        // photo strip.
        return TestApp.find(home.getWindow().getDecorView(), RecyclerView.class, r -> r.getAdapter() instanceof FeedAdapter);
    }

    static FeedPostView row(Activity home, String caption) throws InterruptedException {
        FeedPostView[] found = new FeedPostView[1];
        // The search is retried because rows bind only after the feed answer arrives.
        TestApp.await(() -> (found[0] = TestApp.find(feed(home), FeedPostView.class, p -> TestApp.text(p, caption) != null)) != null);
        return found[0];
    }

    /** Signs in as the author, posts through the app's client, and returns the stored post. */
    static JSONObject postAs(String author, String content, String... images) throws Exception {
        TestApp.signIn(author);
        JSONObject body = new JSONObject().put("content", content).put("imageUrls", new JSONArray(images));
        // ApiClient.post returns the body as text, which is parsed here to take out the stored
        // post.
        return new JSONObject(ApiClient.post("/api/posts", body)).getJSONObject("post");
    }

    static JSONObject stored(String id) {
        JSONArray posts = TestServer.get("/test/state").optJSONArray("posts");
        // Returns null when no post has the id, which the delete test uses to see that a post is
        // gone.
        for (int i = 0; i < posts.length(); i++) if (id.equals(posts.optJSONObject(i).optString("id"))) return posts.optJSONObject(i);
        return null;
    }

    @Test
    public void theFeedPagesRefreshesAndCachesAndItsHeaderLinksOpen() throws Exception {
        // Twelve posts is more than the first page, so paging has something to fetch.
        for (int i = 1; i <= 12; i++) postAs("FeedNour", "Nour post " + i);
        TestApp.signIn("FeedAmal");
        HomeActivity home = home();
        RecyclerView list = feed(home);
        // The first page holds 11 items, so the oldest post is not loaded yet.
        TestApp.await(() -> list.getAdapter().getItemCount() == 11);
        assertNotNull(row(home, "Nour post 12"));
        TestApp.await(() -> {
            // Each retry scrolls far down to trigger the next page until the list grows past 12
            // items.
            list.scrollBy(0, 20000);
            return list.getAdapter().getItemCount() > 12;
        });
        // Scrolling to position 12 makes the oldest post's row bind so it can be found.
        list.scrollToPosition(12);
        assertNotNull(row(home, "Nour post 1"));

        postAs("FeedNour", "Nour fresh post");
        TestApp.signIn("FeedAmal");
        // The refresh listener is private in SwipeRefreshLayout, so reflection calls onRefresh as
        // a pull gesture would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(TestApp.find(list.getRootView(), SwipeRefreshLayout.class, s -> true))).onRefresh();
        list.scrollToPosition(0);
        assertNotNull(row(home, "Nour fresh post"));
        // A refresh replaces the loaded pages with a fresh first page of 11 items.
        TestApp.await(() -> list.getAdapter().getItemCount() == 11);

        // A new start shows the cached first page before any answer comes.
        String cached = home.getSharedPreferences("wara_cache", 0).getString("home_feed", "[]");
        assertEquals("Nour fresh post", new JSONArray(cached).getJSONObject(0).getString("content"));
        // Only create runs here, so the 11 items come from the cache, not from a network answer.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertEquals(11, feed(again).getAdapter().getItemCount());

        // Pairs of a header button's description and the screen it opens.
        opens(home.getWindow().getDecorView(), "PK Battle", "PkLobbyActivity", "Search", "VideoSearchActivity",
                "Ludo", "LudoLobbyActivity", "Short videos", "VideoFeedActivity");
    }

    @Test
    public void aPostWithPhotosIsUploadedAndListedAndAnEmptyOneIsRefused() throws Exception {
        JSONObject me = TestApp.signIn("FeedSalma");
        HomeActivity home = home();
        View root = home.getWindow().getDecorView();
        // Posting with no text and no photo is refused before any request.
        TestApp.text(root, "Post").performClick();
        awaitToast("Write something or add a photo");

        TestApp.text(root, "＋ Photo").performClick();
        // The photo picker is started for a result, which is delivered back below.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        byte[][] bytes = {{1, 2, 3}, {4, 5, 6, 7}};
        Uri a = Uri.parse("content://feedtest/a.png"), b = Uri.parse("content://feedtest/b.png");
        // The previews read the photos too, so each reader gets a fresh stream.
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(a, () -> new ByteArrayInputStream(bytes[0]));
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(b, () -> new ByteArrayInputStream(bytes[1]));
        // Two content URIs in one ClipData stand for a multi-select from the picker.
        ClipData clip = ClipData.newRawUri("images", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, picked);
        // Two picked photos out of the 10 allowed.
        assertNotNull(TestApp.text(root, "2/10"));

        TestApp.find(root, EditText.class, e -> true).setText("Two photos from Salma");
        TestApp.text(root, "Post").performClick();
        awaitToast("Posted!");
        assertNotNull(row(home, "Two photos from Salma"));
        JSONArray posts = TestServer.get("/test/state").getJSONArray("posts");
        // The newest post is the last one in stored order.
        JSONObject post = posts.getJSONObject(posts.length() - 1);
        // Joining id and content into one string shows both in a single failure message.
        assertEquals(me.getString("id") + " Two photos from Salma", post.getString("userId") + " " + post.getString("content"));
        for (int i = 0; i < 2; i++) {
            // Each stored image URL is downloaded and compared byte for byte with what was picked.
            assertArrayEquals(bytes[i], new URL(post.getJSONArray("images").getString(i)).openStream().readAllBytes());
        }
    }

    @Test
    public void someoneElsesPostIsLikedSavedReportedSharedAndOpensTheAuthor() throws Exception {
        String nourId = TestApp.signIn("FeedNour").getString("id");
        String id = postAs("FeedNour", "Nour photo post", "http://127.0.0.1:1/none.jpg").getString("id");
        String me = TestApp.signIn("FeedAmal").getString("id");
        HomeActivity home = home();
        FeedPostView row = row(home, "Nour photo post");

        // A double tap on the photo likes; the heart button then takes the like back.
        float y = ((View) TestApp.find(row, RecyclerView.class, r -> true).getParent()).getTop() + 20;
        touch(row, 40, y);
        touch(row, 40, y);
        // The double tap likes the post, so Amal is the first entry in likedBy.
        TestApp.await(() -> me.equals(stored(id).optJSONArray("likedBy").optString(0)));
        assertNotNull(TestApp.text(row, "1 like"));
        // With the post already liked, the heart button removes the like.
        tap(row, "Like");
        TestApp.await(() -> stored(id).optJSONArray("likedBy").length() == 0);

        tap(row, "Save post");
        awaitToast("Saved");
        assertEquals(me, stored(id).getJSONArray("savedBy").getString(0));

        tap(row, "Post options");
        // Someone else's post offers no caption editing in its menu.
        assertNull(TestApp.text(menu(), "Edit Caption"));
        click(TestApp.text(menu(), "Report"));
        TestApp.text(dialog(), "Harassment").performClick();
        awaitToast("Report sent");
        JSONArray reports = TestServer.get("/test/state").getJSONArray("postReports");
        JSONObject report = reports.getJSONObject(reports.length() - 1);
        assertEquals(id + " Harassment", report.getString("postId") + " " + report.getString("reason"));

        tap(row, "Share");
        // The share goes out through a chooser, which carries the real intent in EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("WARA post by FeedNour:\nNour photo post", share.getStringExtra(Intent.EXTRA_TEXT));

        View avatar = described(row, "FeedNour profile photo. Long press to view.");
        avatar.performClick();
        // A tap on the avatar opens the author's profile by user id.
        assertEquals(nourId, nextStarted().getStringExtra("userId"));
        avatar.performLongClick();
        assertNotNull(TestApp.text(dialog(), "Pinch to zoom  \u00b7  Tap outside to close"));
    }

    @Test
    public void ownPostIsEditedThroughPatchAndDeleted() throws Exception {
        String id = postAs("FeedHadi", "Hadi first words").getString("id");
        // postAs left the app signed in as Hadi, so the feed shows his own post with owner
        // options.
        HomeActivity home = home();
        FeedPostView row = row(home, "Hadi first words");
        tap(row, "Post options");
        click(TestApp.text(menu(), "Edit Caption"));
        TestApp.find(dialog(), EditText.class, e -> true).setText("Hadi better words");
        TestApp.text(dialog(), "SAVE").performClick();
        awaitToast("Caption updated");
        assertEquals("Hadi better words", stored(id).getString("content"));
        row = row(home, "Hadi better words");
        // An edited post is marked as edited next to its time.
        assertNotNull(TestApp.text(row, "just now \u00b7 edited"));

        tap(row, "Post options");
        click(TestApp.text(menu(), "Delete Post"));
        TestApp.text(dialog(), "DELETE").performClick();
        awaitToast("Post deleted");
        // Once deleted, the post is no longer stored at all.
        assertNull(stored(id));
    }

    @Test
    public void commentsAreAddedAndCountedOnThePost() throws Exception {
        String id = postAs("FeedNour", "Nour asks a question").getString("id");
        TestApp.signIn("FeedAmal");
        // The controller is kept so Home can be paused and resumed after the comments are sent.
        ActivityController<HomeActivity> homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
        tap(row(homeCtl.get(), "Nour asks a question"), "Comments");
        Intent open = nextStarted();
        assertEquals(id, open.getStringExtra("postId"));
        Activity comments = Robolectric.buildActivity(CommentsActivity.class, open).setup().get();
        View root = comments.getWindow().getDecorView();
        assertNotNull(TestApp.text(root, "Nour asks a question"));
        TestApp.text(root, "SEND").performClick();
        // An empty comment is refused.
        awaitToast("Write a comment");
        EditText input = TestApp.find(root, EditText.class, e -> true);
        for (String c : new String[] {"First answer", "Second answer"}) {
            input.setText(c);
            TestApp.text(root, "SEND").performClick();
            // Waiting for the cleared input and the shown comment keeps the two sends from
            // overlapping.
            TestApp.await(() -> input.length() == 0 && TestApp.text(root, c) != null);
        }
        assertEquals(2, stored(id).getJSONArray("comments").length());

        homeCtl.pause().resume();
        // Resuming Home makes the row show the new comment count of 2.
        assertNotNull(row(homeCtl.get(), "View all 2 comments"));
    }

    @Test
    public void aGiftFromAPostMovesCoinsAndAnUnaffordableOneIsRefused() throws Exception {
        // Nour's record is taken before any gift, as the base for the diamond checks.
        JSONObject nour = TestApp.signIn("FeedNour");
        postAs("FeedNour", "Nour gift me");
        JSONObject amira = TestApp.signIn("Amira");
        HomeActivity home = home();
        tap(row(home, "Nour gift me"), "Send gift");
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && TestApp.text(dialog(), "x10") != null);
        TestApp.find(dialog(), TextView.class, t -> t.getText().toString().contains("Heart")).performClick();
        TestApp.text(dialog(), "x10").performClick();
        // Ten Hearts cost 100 coins, 10 coins each.
        TestApp.text(dialog(), "SEND \u00b7 100 coins").performClick();
        awaitToast("Gift sent \u00b7 diamonds added");
        GiftCombo combo = TestApp.find(home.getWindow().getDecorView(), GiftCombo.class, c -> true);
        assertNotNull(TestApp.text(combo, "Heart ×10"));
        // A tap on the combo sends the same gift again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A touch on the combo sends the same ten Hearts a second time.
        touch(combo, 5, 5);
        TestApp.await(() -> TestApp.text(combo, "×2") != null);
        // Two sends of 100 coins take 200 from Amira.
        assertEquals(amira.getLong("coins") - 200, user(amira).getLong("coins"));
        // Nour gains one diamond per coin spent, 200 for the two sends.
        assertEquals(nour.getLong("diamonds") + 200, user(nour).getLong("diamonds"));

        TestApp.signIn("FeedPoor");
        HomeActivity poor = home();
        // Clearing the earlier dialogs keeps the wait below from matching the previous gift
        // dialog.
        ShadowDialog.reset();
        tap(row(poor, "Nour gift me"), "Send gift");
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        TestApp.text(dialog(), "SEND \u00b7 1 coins").performClick();
        awaitToast("insufficient coins");
        // The refused gift leaves Nour's diamonds where the two paid sends left them.
        assertEquals(nour.getLong("diamonds") + 200, user(nour).getLong("diamonds"));
    }

    static JSONObject user(JSONObject u) {
        // Looks up the user's current record by id, or returns null, so tests can compare fresh
        // balances with those captured at sign-in.
        JSONArray users = TestServer.get("/test/state").optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (u.optString("id").equals(users.optJSONObject(i).optString("id"))) return users.optJSONObject(i);
        return null;
    }
}
