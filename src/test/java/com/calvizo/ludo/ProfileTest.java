/*
 * Robolectric tests for the profile screens, built on FeedTest's helpers for taps, dialogs,
 * started intents and user lookups. The tests check which screens the own profile opens for a
 * plain user and for an agency user. They also cover following and messaging from another user's
 * profile, saving an edited profile with its country lock, accepting today as a birth date, and
 * the friends, following and fans lists. Each screen is built from the intent the previous one
 * started. loaded() waits for text that only arrives with server data before a test goes on.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.described;
import static com.calvizo.ludo.FeedTest.dialog;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static com.calvizo.ludo.FeedTest.opens;
import static com.calvizo.ludo.FeedTest.click;
import static com.calvizo.ludo.FeedTest.tap;
import static com.calvizo.ludo.FeedTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.Period;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /** The own profile, as the Profile tab of the feed opens it. */
    private static Activity ownProfile() {
        tap(FeedTest.home().getWindow().getDecorView(), "Profile");
        // Builds the profile from the intent the Profile tab started.
        return Robolectric.buildActivity(ProfileActivity.class, nextStarted()).setup().get();
    }

    /**
     * Waits until the text appears under the activity's decor view and returns that root for
     * further lookups. Callers pass text that only arrives with the loaded profile data.
     */
    private static View loaded(Activity profile, String text) throws InterruptedException {
        View root = profile.getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(root, text) != null);
        return root;
    }

    /** Picks the country on the edit screen, confirms the change and saves. */
    private static void saveCountry(View root, String name) {
        tap(root, "Country");
        // The row is matched by how its text ends. Callers pass the name with a leading space, so
        // a separator must come before the name.
        TestApp.find(dialog(), TextView.class, t -> t.getText().toString().endsWith(name)).performClick();
        TestApp.text(dialog(), "CONFIRM").performClick();
        TestApp.text(root, "SAVE").performClick();
    }

    /**
     * The follower's list comes from /test/state, and the id is matched with its quotes, so an id
     * contained in a longer id does not count. A user with no follow list follows nobody.
     */
    private static boolean follows(String who, String whom) {
        JSONArray list = TestServer.get("/test/state").optJSONObject("follows").optJSONArray(who);
        return list != null && list.toString().contains("\"" + whom + "\"");
    }

    /**
     * For a plain user, the own profile opens the store, wardrobe, wallet, Join Agency and help
     * screens. It passes the user's own id to the video screens and opens the Following list at
     * tab 1. The agency entries are absent. The seeded seller sees the agency entries instead of
     * Join Agency.
     */
    @Test
    public void ownProfileIsTheWayIntoTheScreensThatNothingElseOpens() throws Exception {
        JSONObject me = TestApp.signIn("ProfLeila");
        View root = loaded(ownProfile(), "ID " + me.getString("userIdNum"));
        opens(root, "Store", "StoreActivity", "Wardrobe", "WardrobeActivity", "Wallet", "WalletActivity",
                "Join Agency", "JoinAgencyActivity", "Help & Support", "SupportHelpActivity");
        tap(root, "My Videos");
        assertEquals(me.getString("id"), nextStarted().getStringExtra(VideoFeedActivity.EXTRA_USER_ID));
        tap(root, "Video Analytics");
        assertEquals(me.getString("id"), nextStarted().getStringExtra(VideoAnalyticsActivity.EXTRA_USER_ID));
        tap(root, "Following");
        // The -1 default makes a missing tab extra fail the check.
        assertEquals(1, nextStarted().getIntExtra("tab", -1));
        assertNull(described(root, "Coin Seller"));
        assertNull(described(root, "Invite Link"));

        // The seeded seller holds the agency tag, so the agency's screens replace Join Agency.
        TestApp.signIn("Sami");
        root = loaded(ownProfile(), "AGENCY");
        opens(root, "Coin Seller", "CoinSellerActivity", "Invite Link", "AgencyInviteActivity",
                "My Team", "MyTeamActivity", "Team Work", "MyTeamWorkActivity");
        assertNull(described(root, "Join Agency"));
    }

    @Test
    public void anotherUsersProfileFollowsAndOpensChatGiftsAndTheRing() throws Exception {
        // Tarek signs in only to create his account; the later sign-in leaves Noor as the session
        // user.
        String tarek = TestApp.signIn("ProfTarek").getString("id");
        String me = TestApp.signIn("ProfNoor").getString("id");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("userId", tarek)).setup().get();
        View root = loaded(profile, "ProfTarek");
        // Following shows FOLLOWING and a follower count of 1 and adds Tarek to Noor's list on the
        // server. Tapping again returns to FOLLOW and removes him.
        TestApp.text(root, "FOLLOW").performClick();
        TestApp.await(() -> TestApp.text(root, "FOLLOWING") != null);
        assertTrue(follows(me, tarek));
        assertNotNull(TestApp.text(root, "1"));
        TestApp.text(root, "FOLLOWING").performClick();
        TestApp.await(() -> TestApp.text(root, "FOLLOW") != null);
        assertFalse(follows(me, tarek));

        // MESSAGE starts ChatActivity with the peer's id and name. The ring entry passes Tarek as
        // receiverId, and GIFT opens the Send Gift dialog.
        TestApp.text(root, "MESSAGE").performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(tarek + " ProfTarek", chat.getStringExtra("peerId") + " " + chat.getStringExtra("peerName"));
        click(TestApp.text(root, "Send Royal Wedding Ring"));
        assertEquals(tarek, nextStarted().getStringExtra("receiverId"));
        TestApp.text(root, "GIFT").performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(TestApp.text(dialog(), "Send Gift"));
    }

    @Test
    public void theEditedProfileIsSavedAndShownAndTheCountryStaysLocked() throws Exception {
        TestApp.signIn("ProfYara");
        Activity profile = ownProfile();
        TestApp.text(loaded(profile, "EDIT PROFILE"), "EDIT PROFILE").performClick();
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class, nextStarted()).setup().get();
        View root = edit.getWindow().getDecorView();
        // The fields are edited only after SAVE is enabled.
        TestApp.await(() -> TestApp.text(root, "SAVE").isEnabled());
        TestApp.find(root, EditText.class, e -> true).setText("ProfYara Nour");
        tap(root, "Birthday");
        int[] date = {15, 6, 2000};
        // Day, month and year, in the order the picker shows them.
        java.util.List<NumberPicker> pickers = new java.util.ArrayList<>();
        // add returns true, so the negated predicate never matches. find therefore visits every
        // NumberPicker and collects them in view order.
        TestApp.find(dialog(), NumberPicker.class, p -> !pickers.add(p));
        for (int i = 0; i < 3; i++) pickers.get(i).setValue(date[i]);
        TestApp.text(dialog(), "CONFIRM").performClick();
        tap(root, "Gender");
        click(TestApp.text(dialog(), "Female"));
        saveCountry(root, " Jordan");
        TestApp.await(edit::isFinishing);

        // Reads the saved user back from the server by the session's id. The picked 15, 6, 2000
        // must be stored as 2000-06-15, with gender lowercase and the country code JO.
        JSONObject saved = user(new JSONObject().put("id", Session.userId()));
        assertEquals("ProfYara Nour 2000-06-15 female JO", saved.getString("name") + " " + saved.getString("dob")
                + " " + saved.getString("gender") + " " + saved.getString("countryCode"));
        // Age in whole years, as the profile shows it, so a birthday not yet reached this year
        // counts one year less.
        int age = Period.between(LocalDate.of(2000, 6, 15), LocalDate.now()).getYears();
        loaded(profile, Badges.flag("JO") + " JO  \u00b7  Age " + age + "  \u00b7  Female");
        assertNotNull(TestApp.text(profile.getWindow().getDecorView(), "ProfYara Nour"));

        // A second edit, opened without an intent. Changing the country to Lebanon is refused with
        // the six-month toast, and the server keeps JO.
        Activity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        View root2 = again.getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(root2, "SAVE").isEnabled());
        saveCountry(root2, " Lebanon");
        TestApp.await(() -> "country can be changed once every 6 months".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("JO", user(saved).getString("countryCode"));
    }

    /**
     * Setting the pickers to today's day, month and year and confirming must close the dialog, so
     * today passes as a birth date.
     */
    @Test
    public void todayIsAcceptedAsTheDateOfBirth() throws Exception {
        TestApp.signIn("ProfNewborn");
        View root = Robolectric.buildActivity(EditProfileActivity.class).setup().get().getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(root, "SAVE").isEnabled());
        tap(root, "Birthday");
        LocalDate today = LocalDate.now();
        int[] date = {today.getDayOfMonth(), today.getMonthValue(), today.getYear()};
        java.util.List<NumberPicker> pickers = new java.util.ArrayList<>();
        TestApp.find(dialog(), NumberPicker.class, p -> !pickers.add(p));
        for (int i = 0; i < 3; i++) pickers.get(i).setValue(date[i]);
        TestApp.text(dialog(), "CONFIRM").performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void friendsFollowingAndFansAreListedAndOpenProfiles() throws Exception {
        String[] ids = new String[4];
        String[] names = {"ProfRami", "ProfMaya", "ProfDana", "ProfZaid"};
        // Each sign-in creates that user; signing in as Hana last leaves her as the session user.
        for (int i = 0; i < 4; i++) ids[i] = TestApp.signIn(names[i]).getString("id");
        String me = TestApp.signIn("ProfHana").getString("id");
        // Rami and Maya follow back (friends), Hana follows Dana, and Zaid is a fan.
        String[][] pairs = {{me, ids[0]}, {ids[0], me}, {me, ids[1]}, {ids[1], me}, {me, ids[2]}, {ids[3], me}};
        for (String[] p : pairs) TestServer.post("/test/follow", new JSONObject().put("userId", p[0]).put("targetId", p[1]));

        View profile = loaded(ownProfile(), "ProfHana");
        tap(profile, "Fans");
        Activity friends = Robolectric.buildActivity(FriendsActivity.class, nextStarted()).setup().get();
        View root = loaded(friends, "Fans 3");
        assertNotNull(TestApp.text(root, "Friends 2"));
        assertNotNull(TestApp.text(root, "Following 3"));
        click(TestApp.text(root, "ProfZaid"));
        // Tapping a fan opens that user's profile, identified by the userId extra.
        assertEquals(ids[3], nextStarted().getStringExtra("userId"));

        // Switching to the Friends tab lists only mutual follows, so Zaid, a fan only, disappears.
        TestApp.text(root, "Friends 2").performClick();
        assertNotNull(TestApp.text(root, "ProfMaya"));
        assertNotNull(TestApp.text(root, "ProfRami"));
        assertNull(TestApp.text(root, "ProfZaid"));
    }
}
