/*
 * Drives the couple ("CP") features through the app's own screens: a ring found through discovery,
 * its acceptance from the receiver's inbox, missions and the wardrobe, the private room, breakup
 * and restore, and the gender review form. Setup that a test does not exercise on screen goes over
 * HTTP with `as` and `TestServer`. Each screen under test is built with Robolectric, usually from
 * the intent that the previous tap started, so navigation follows the path a user takes. Balances
 * and stored requests are then read back through `user` and `/test/state`. The tests sign in again
 * before building a screen meant for another account, so the order of sign-ins decides whose view
 * is checked.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.awaitToast;
import static com.calvizo.ludo.FeedTest.click;
import static com.calvizo.ludo.FeedTest.dialog;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static com.calvizo.ludo.FeedTest.tap;
import static com.calvizo.ludo.FeedTest.user;
import static com.calvizo.ludo.MessagesTest.as;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CpTest {
    /** The screen that the last tap started, built as the system would. */
    private static View opened(Class<? extends Activity> screen, String shows) throws InterruptedException {
        // nextStarted passes over permission requests, and checking the component first makes a
        // wrong navigation fail here with a class name rather than later with a missing text.
        Intent next = nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the started intent hands its extras to the new screen, and setup runs it
        // through to resumed.
        View root = Robolectric.buildActivity(screen, next).setup().get().getWindow().getDecorView();
        // Waiting for the expected text means callers get a root that already shows loaded content
        // and can query it without a wait of their own.
        TestApp.await(() -> TestApp.text(root, shows) != null);
        return root;
    }

    private static View coupleProfile(String shows) throws InterruptedException {
        // Built without an intent, so no extra selects the couple; the screen shows what it loads
        // for whoever is signed in.
        View root = Robolectric.buildActivity(CoupleProfileActivity.class).setup().get().getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(root, shows) != null);
        return root;
    }

    /** The receiver accepts the ring that their inbox announces, as their own app would. */
    private static void accept(JSONObject receiver) throws Exception {
        JSONArray inbox = as(receiver, "GET", "/api/notifications", null).getJSONArray("notifications");
        // Only the first inbox entry is read, so the ring must be the receiver's first
        // notification; getString throws if that entry has no refId.
        String ring = inbox.getJSONObject(0).getString("refId");
        // A refused accept stops the test here instead of surfacing later as a missing couple.
        assertTrue(as(receiver, "POST", "/api/cp/ring/" + ring + "/accept", new JSONObject()).optBoolean("ok"));
    }

    /** A couple made over HTTP: the seeded payer sends the ring and the partner accepts it. */
    private static JSONObject couple(String payer, String partnerName) throws Exception {
        // The partner logs in through TestServer, and the payer is signed in afterwards, so the
        // app ends up acting as the payer.
        JSONObject partner = TestServer.post("/api/auth/login", new JSONObject().put("name", partnerName)).getJSONObject("user");
        JSONObject me = TestApp.signIn(payer);
        // The 2000 price is the amount the other tests subtract from the payer's coins and add to
        // the partner's diamonds.
        as(me, "POST", "/api/cp/ring/send", new JSONObject().put("receiverId", partner.getString("id")).put("price", 2000));
        accept(partner);
        // The returned record holds the partner's balances from before the ring, so callers add
        // the ring's 2000 diamonds themselves.
        return partner;
    }

    @Test
    public void aRingFoundThroughFindYourCoupleMakesACoupleThatProfilesAndTheRankingShow() throws Exception {
        // Yusuf is created before Lina signs in, so the app ends up acting as Lina while Yusuf
        // exists to be found.
        JSONObject yusuf = TestServer.post("/api/auth/login", new JSONObject().put("name", "CpYusuf")).getJSONObject("user");
        JSONObject lina = TestApp.signIn("Lina");
        tap(FeedTest.home().getWindow().getDecorView(), "Profile");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, nextStarted()).setup().get();
        TestApp.await(() -> TestApp.text(profile.getWindow().getDecorView(), "Find your Couple") != null);
        click(TestApp.text(profile.getWindow().getDecorView(), "Find your Couple"));
        View discover = opened(CpDiscoverActivity.class, "SEARCH");
        // The search uses the userIdNum field of Yusuf's login record.
        TestApp.find(discover, EditText.class, e -> true).setText(yusuf.getString("userIdNum"));
        click(TestApp.text(discover, "SEARCH"));
        TestApp.await(() -> TestApp.text(discover, "CpYusuf") != null);
        click(TestApp.text(discover, "CpYusuf"));
        View ring = opened(SendRingActivity.class, "SEND RING \u00b7 2k COINS");
        click(TestApp.text(ring, "SEND RING \u00b7 2k COINS"));
        TestApp.await(() -> TestApp.text(ring, "RING SENT \u00b7 WAITING FOR CPYUSUF") != null);
        // lina still holds her balance from sign-in, so after the ring she has exactly 2000 coins
        // fewer.
        assertEquals(lina.getLong("coins") - 2000, user(lina).getLong("coins"));

        // The receiver accepts from the inbox, where their own app announces the ring.
        TestApp.signIn("CpYusuf");
        View inbox = Robolectric.buildActivity(NotificationActivity.class).setup().get().getWindow().getDecorView();
        TestApp.await(() -> TestApp.text(inbox, "Royal Wedding Ring") != null);
        click(TestApp.text(inbox, "Royal Wedding Ring"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the lambda keep the intent it polled, since a lambda cannot assign
        // a local.
        Intent[] shown = {null};
        TestApp.await(() -> (shown[0] = nextStarted()) != null);
        assertEquals(CoupleProfileActivity.class.getName(), shown[0].getComponent().getClassName());
        // Yusuf had no diamonds from this flow before, so the full 2000 ring price arrives as
        // diamonds.
        assertEquals(2000, user(yusuf).getLong("diamonds"));
        TestApp.signIn("Lina");
        Activity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TestApp.await(() -> TestApp.text(again.getWindow().getDecorView(), "With CpYusuf") != null);
        click(TestApp.text(again.getWindow().getDecorView(), "With CpYusuf"));
        // The couple view is kept so the ranking can later be opened from it after the gift.
        View couple = opened(CoupleProfileActivity.class, "Lina  \u2665  CpYusuf");

        // A gift to the partner, from the partner's profile, is the couple's first XP this month.
        Activity partner = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("userId", yusuf.getString("id"))).setup().get();
        TestApp.await(() -> TestApp.text(partner.getWindow().getDecorView(), "YOUR ROYAL CP") != null);
        TestApp.text(partner.getWindow().getDecorView(), "GIFT").performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && TestApp.text(dialog(), "SEND \u00b7 1 coins") != null);
        TestApp.text(dialog(), "SEND \u00b7 1 coins").performClick();
        awaitToast("Gift sent \u00b7 diamonds added");
        click(TestApp.text(couple, "MONTHLY CP RANKING"));
        View ranking = opened(CpRankingActivity.class, "YOUR COUPLE POSITION");
        assertNotNull(TestApp.text(ranking, "Lina  \u2665  CpYusuf"));
        // The single one-coin gift is the couple's only XP, so the ranking shows 1 point at Level
        // 1.
        assertNotNull(TestApp.text(ranking, "1 points \u00b7 Level 1"));
    }

    @Test
    public void aVisitMissionIsClaimedAndItsXpLevelsTheCoupleUpAndUnlocksTheWardrobe() throws Exception {
        // Omar's record is taken before the ring, so his expected balance later removes 2000 for
        // the ring and adds the 50 reward.
        JSONObject omar = TestApp.signIn("Omar");
        couple("Omar", "CpSalma");
        // A new couple starts at Level 1 with 0 lifetime XP, which is the text the profile is
        // awaited on.
        View profile = coupleProfile("Level 1  \u00b7  0 lifetime CP XP");
        click(TestApp.text(profile, "COUPLE MISSIONS"));
        View missions = opened(CpMissionsActivity.class, "CLAIM REWARD");
        click(TestApp.text(missions, "CLAIM REWARD"));
        awaitToast("Mission claimed \u00b7 50 coins");
        TestApp.await(() -> TestApp.text(missions, "CLAIMED") != null);
        assertEquals(omar.getLong("coins") - 2000 + 50, user(omar).getLong("coins"));

        // A freshly built profile reading LEVEL 2 shows that the claimed mission's XP alone raised
        // the couple one level.
        View leveled = coupleProfile("LEVEL 2");
        assertNotNull(TestApp.text(leveled, "ROYAL CP LEVEL UP"));
        click(TestApp.text(leveled, "WARDROBE \u00b7 FRAMES / BADGES / TITLES"));
        View wardrobe = opened(CpCosmeticsActivity.class, "TITLES");
        // Going up two parents from the title text reaches the row that holds it, so the EQUIP
        // tapped belongs to Soulmates and not to another title.
        View soulmates = (View) TestApp.text(wardrobe, "Soulmates").getParent().getParent();
        click(TestApp.text(soulmates, "EQUIP"));
        TestApp.await(() -> TestApp.text(wardrobe, "EQUIPPED") != null);
        // A new profile screen shows the equipped title, so the choice outlives the wardrobe
        // screen.
        assertNotNull(TestApp.text(coupleProfile("Omar  \u2665  CpSalma"), "Soulmates"));
    }

    @Test
    public void theCoupleRoomOpensAndABreakupIsPaidOrRefusedWhenShortAndRestoredWithinTheRecoveryDays() throws Exception {
        JSONObject hadi = couple("Karim", "CpHadi");
        // The partner holds no coins, so the breakup they ask for is refused.
        TestApp.signIn("CpHadi");
        // The breakup costs 20k coins, which the partner cannot pay.
        click(TestApp.text(coupleProfile("BREAKUP \u00b7 20k"), "BREAKUP \u00b7 20k"));
        click(TestApp.text(dialog(), "CONFIRM BREAKUP"));
        awaitToast("insufficient coins");

        // karim is read after the ring was paid, so the breakup check subtracts only 20000.
        JSONObject karim = TestApp.signIn("Karim");
        View profile = coupleProfile("OPEN PRIVATE COUPLE ROOM");
        click(TestApp.text(profile, "OPEN PRIVATE COUPLE ROOM"));
        Intent[] room = new Intent[1];
        TestApp.await(() -> (room[0] = nextStarted()) != null);
        assertEquals(LiveRoomActivity.class.getName(), room[0].getComponent().getClassName());
        // The room is started with its data as JSON in the roomJson extra, and its title joins
        // both names.
        assertEquals("Karim \u2665 CpHadi", new JSONObject(room[0].getStringExtra("roomJson")).getString("title"));

        click(TestApp.text(profile, "BREAKUP \u00b7 20k"));
        click(TestApp.text(dialog(), "CONFIRM BREAKUP"));
        awaitToast("CP ended \u00b7 recovery active");
        // After a paid breakup the profile offers a free restore while the recovery period runs.
        TestApp.await(() -> TestApp.text(profile, "RESTORE THIS CP \u00b7 FREE") != null);
        assertEquals(karim.getLong("coins") - 20000, user(karim).getLong("coins"));
        // From hadi's pre-ring balance: 2000 from the ring plus the 20000 breakup fee, both as
        // diamonds.
        assertEquals(hadi.getLong("diamonds") + 2000 + 20000, user(hadi).getLong("diamonds"));
        click(TestApp.text(profile, "RESTORE THIS CP \u00b7 FREE"));
        awaitToast("Royal CP restored");
        TestApp.await(() -> TestApp.text(profile, "ROYAL COUPLE") != null);
        // Restoring brings the couple back to ACTIVE without a new ring.
        assertNotNull(TestApp.text(profile, "ACTIVE"));
    }

    @Test
    public void aGenderReviewNeedsAReasonOfEightCharacters() throws Exception {
        String rana = TestApp.signIn("CpRana").getString("id");
        View profile = coupleProfile("GENDER ELIGIBILITY REVIEW");
        click(TestApp.text(profile, "GENDER ELIGIBILITY REVIEW"));
        View audit = opened(CpGenderAuditActivity.class, "No review requests yet.");
        EditText reason = TestApp.find(audit, EditText.class, e -> true);
        // "because" has seven characters, one short of the eight the form requires.
        reason.setText("because");
        click(TestApp.text(audit, "SUBMIT FOR ADMIN REVIEW"));
        awaitToast("Write a clear reason first");
        // A reason well over eight characters passes.
        reason.setText("My documents say female");
        click(TestApp.text(audit, "SUBMIT FOR ADMIN REVIEW"));
        awaitToast("Request submitted for admin review");
        JSONArray stored = TestServer.get("/test/state").getJSONArray("cpGenderRequests");
        // Every stored request of this user is concatenated, so a second submission would add a
        // second entry and fail the equality below.
        String mine = "";
        for (int i = 0; i < stored.length(); i++) {
            JSONObject r = stored.getJSONObject(i);
            if (r.getString("userId").equals(rana)) mine += r.getString("requestedGender") + " " + r.getString("reason") + " " + r.getString("status") + ";";
        }
        // Exactly one request, for female, with the typed reason, still pending.
        assertEquals("female My documents say female pending;", mine);
    }
}
