package com.calvizo.ludo;

import static com.calvizo.ludo.MessagesTest.as;
import static com.calvizo.ludo.MessagesTest.described;
import static com.calvizo.ludo.MessagesTest.next;
import static com.calvizo.ludo.MessagesTest.root;
import static com.calvizo.ludo.MessagesTest.row;
import static com.calvizo.ludo.MessagesTest.tokenOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    /** The statuses of this user that the stand-in holds, oldest first. */
    private static JSONArray statusesOf(String uid) {
        JSONArray all = TestServer.get("/test/state").optJSONArray("statuses"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (uid.equals(all.optJSONObject(i).optString("userId"))) out.put(all.optJSONObject(i));
        return out;
    }

    private static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    private static void statusTab(View messages) { ((View) TestApp.text(messages, "Status").getParent()).performClick(); }

    @Test
    public void textStatusReachesFollowersLiveAndTheViewerPagesThroughIt() throws Exception {
        JSONObject fan = MessagesTest.signIn("StOmar");
        JSONObject stranger = MessagesTest.signIn("StLina");
        JSONObject me = MessagesTest.signIn("StHana");
        String uid = me.getString("id");
        TestServer.post("/test/follow", new JSONObject().put("userId", fan.getString("id")).put("targetId", uid));

        View mine = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        statusTab(mine);
        described(mine, "Write a text status").performClick();
        Intent compose = next();
        assertEquals("text", compose.getStringExtra("mode"));
        Activity composer = open(compose);
        View c = root(composer);
        TestApp.find(c, EditText.class, e -> "Type your status…".contentEquals(e.getHint())).setText("Sunrise walk");
        TestApp.find(c, View.class, v -> v.getTag() instanceof int[] && ((int[]) v.getTag())[0] == Premium3D.CYAN).performClick();
        TestApp.text(c, "POST").performClick();
        TestApp.await(composer::isFinishing);
        JSONObject posted = statusesOf(uid).getJSONObject(0);
        assertEquals("text", posted.getString("kind"));
        assertEquals("#22D3EE", posted.getString("bgColor"));
        assertEquals("public", posted.getString("privacy"));

        // The follower's app, on the Status tab, hears of the second status as it is posted.
        MessagesTest.signIn("StOmar");
        View theirs = root(Robolectric.buildActivity(MessagesActivity.class).setup().get());
        statusTab(theirs);
        TestApp.await(() -> TestApp.text(theirs, "StHana") != null);
        MessagesTest.awaitSocket(fan.getString("id"));
        as(tokenOf(me), "POST", "/api/stories", new JSONObject().put("kind", "text").put("content", "Second coffee").put("bgColor", "#FF4FA3").put("privacy", "public"));
        TestApp.await(() -> TestApp.find(theirs, android.widget.TextView.class, t -> t.getText().toString().startsWith("2 updates")) != null);
        assertNotNull(TestApp.text(row(theirs, "StHana"), "NEW"));
        assertEquals(0, as(tokenOf(stranger), "GET", "/api/stories", null).getJSONArray("statuses").length());

        row(theirs, "StHana").performClick();
        Intent view = next();
        assertEquals(uid, view.getStringExtra("statusUserId"));
        Activity viewer = open(view);
        View v = root(viewer);
        TestApp.await(() -> TestApp.text(v, "Sunrise walk") != null && TestApp.text(v, "1 / 2") != null);
        described(v, "Next status").performClick();
        assertNotNull(TestApp.text(v, "Second coffee"));
        TestApp.await(() -> statusesOf(uid).optJSONObject(1).optJSONArray("viewers").length() == 1
                && statusesOf(uid).optJSONObject(0).optJSONArray("viewers").length() == 1);
        described(v, "Next status").performClick();
        assertTrue(viewer.isFinishing());

        // The author sees who viewed, and deletes the first status.
        MessagesTest.signIn("StHana");
        statusTab(mine);
        TestApp.await(() -> TestApp.find(mine, android.widget.TextView.class, t -> t.getText().toString().endsWith("2 updates")) != null);
        row(mine, "My Status").performClick();
        Activity studio = open(next());
        View s = root(studio);
        TestApp.await(() -> TestApp.find(s, android.widget.TextView.class, t -> "1 view".contentEquals(t.getText())) != null);
        TestApp.text(s, "1 view").performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && TestApp.text(dialog(), "StOmar") != null);
        TestApp.text(s, "⋮").performClick();
        ((View) TestApp.text(dialog(), "Delete").getParent()).performClick();
        TestApp.text(dialog(), "Delete").performClick();
        TestApp.await(() -> statusesOf(uid).length() == 1);
        assertEquals("Second coffee", statusesOf(uid).getJSONObject(0).getString("content"));
    }

    @Test
    public void photoStatusForChosenFriendsIsForwardedToAChat() throws Exception {
        JSONObject friend = MessagesTest.signIn("StPhotoFriend");
        JSONObject fan = MessagesTest.signIn("StPhotoFan");
        JSONObject me = MessagesTest.signIn("StPhotoUser");
        String uid = me.getString("id"), fid = friend.getString("id");
        for (String[] f : new String[][]{{uid, fid}, {fid, uid}, {fan.getString("id"), uid}})
            TestServer.post("/test/follow", new JSONObject().put("userId", f[0]).put("targetId", f[1]));

        Activity composer = Robolectric.buildActivity(StatusComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatusComposerActivity.class).putExtra("mode", "photo")).setup().get();
        View c = root(composer);
        TestApp.await(() -> shadowOf(composer).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(composer).getNextStartedActivityForResult().intent;
        shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(MessagesTest.jpeg("status_photo.jpg")));
        TestApp.find(c, EditText.class, e -> "Caption (optional)".contentEquals(e.getHint())).setText("Garden");
        ((View) TestApp.text(c, "Privacy").getParent()).performClick();
        ((View) TestApp.text(c, "Select friends who can view").getParent()).performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && TestApp.text(dialog(), "StPhotoFriend") != null);
        row(dialog(), "StPhotoFriend").performClick();
        TestApp.text(dialog(), "✓  DONE").performClick();
        TestApp.text(c, "POST").performClick();
        TestApp.await(composer::isFinishing);
        JSONObject posted = statusesOf(uid).getJSONObject(0);
        assertEquals("image", posted.getString("kind"));
        assertEquals("Garden", posted.getString("content"));
        assertEquals("selected", posted.getString("privacy"));
        assertEquals(fid, posted.getJSONArray("audience").getString(0));
        assertEquals(1, as(tokenOf(friend), "GET", "/api/stories", null).getJSONArray("statuses").length());
        assertEquals(0, as(tokenOf(fan), "GET", "/api/stories", null).getJSONArray("statuses").length());

        Activity studio = Robolectric.buildActivity(StatusMyActivity.class).setup().get();
        View s = root(studio);
        TestApp.await(() -> TestApp.text(s, "⋮") != null);
        TestApp.text(s, "⋮").performClick();
        ((View) TestApp.text(dialog(), "Save").getParent()).performClick();
        TestApp.await(() -> "Saved to gallery".equals(ShadowToast.getTextOfLatestToast()));
        TestApp.text(s, "⋮").performClick();
        ((View) TestApp.text(dialog(), "Share").getParent()).performClick();
        Intent[] chooser = new Intent[1];
        TestApp.await(() -> (chooser[0] = next()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        TestApp.text(s, "⋮").performClick();
        ((View) TestApp.text(dialog(), "Forward").getParent()).performClick();
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        TestApp.await(() -> MessagesTest.stored(uid, fid).length() == 1);
        JSONObject message = MessagesTest.stored(uid, fid).getJSONObject(0);
        assertEquals("image", message.getString("mediaType"));
        assertEquals(posted.getString("mediaUrl"), message.getString("mediaUrl"));
    }

    @Test
    public void videoStatusWithinTheAllowedLengthIsUploadedAndAShorterOneRefused() throws Exception {
        JSONObject me = MessagesTest.signIn("StVideoUser");
        Uri blip = MessagesTest.fileUri("status_blip.mp4", new byte[512]);
        Uri clip = MessagesTest.fileUri("status_clip.mp4", new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), blip), MediaMetadataRetriever.METADATA_KEY_DURATION, "300");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

        ActivityController<StatusComposerActivity> screen = Robolectric.buildActivity(StatusComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StatusComposerActivity.class).putExtra("mode", "photo")).setup();
        Activity composer = screen.get();
        View c = root(composer);
        TestApp.await(() -> shadowOf(composer).peekNextStartedActivityForResult() != null);
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(blip));
        TestApp.text(c, "POST").performClick();
        TestApp.await(() -> "Select at least 1 second".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, statusesOf(me.getString("id")).length());

        ((View) TestApp.text(c, "Gallery").getParent()).performClick();
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(clip));
        TestApp.text(c, "POST").performClick();
        TestApp.await(composer::isFinishing);
        JSONObject posted = statusesOf(me.getString("id")).getJSONObject(0);
        assertEquals("video", posted.getString("kind"));
        assertEquals(12000, posted.getInt("durationMs"));
        assertTrue(posted.getString("mediaUrl").startsWith(TestServer.start() + "/uploads/"));
        // The system destroys a finished screen; its preview player's thread would otherwise run on.
        screen.pause().stop().destroy();
    }
}
