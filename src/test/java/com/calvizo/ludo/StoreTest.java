package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.click;
import static com.calvizo.ludo.FeedTest.described;
import static com.calvizo.ludo.FeedTest.dialog;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static com.calvizo.ludo.FeedTest.tap;
import static com.calvizo.ludo.FeedTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /** The own profile, as the Profile tab of the feed opens it. */
    private static View profile() throws Exception {
        // Opens the own profile through the feed's Profile tab, then waits for the entry described
        // as Wallet so the profile has loaded before callers look for its entries.
        tap(FeedTest.home().getWindow().getDecorView(), "Profile");
        View root = Robolectric.buildActivity(ProfileActivity.class, nextStarted()).setup().get().getWindow().getDecorView();
        TestApp.await(() -> described(root, "Wallet") != null);
        return root;
    }

    /** Taps the view or entry and opens the screen that it starts. */
    private static Activity open(View target) throws Exception {
        click(target);
        Intent i = nextStarted();
        // Builds whichever activity the tap started, through create to resume; a tap that started
        // nothing fails on the null intent.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    private static View awaitText(Activity a, String text) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        // The text is looked up again after the wait because the condition lambda cannot hand back
        // the view it found.
        TestApp.await(() -> TestApp.text(root, text) != null);
        return TestApp.text(root, text);
    }

    private static JSONObject inventory(JSONObject me) throws Exception {
        JSONObject inv = TestServer.get("/test/state").getJSONObject("store").getJSONObject("inventories").optJSONObject(me.optString("id"));
        return inv == null ? new JSONObject() : inv;
    }

    @Test
    public void anItemBoughtIsWornAndTheWardrobeTakesItOffAndPutsItBack() throws Exception {
        JSONObject me = TestApp.signIn("Omar");
        Activity store = open(described(profile(), "Store"));
        click(awaitText(store, "frame_rose"));
        TestApp.text(dialog(), "CONFIRM").performClick();
        TestApp.await(() -> TestApp.text(dialog(), "PURCHASE COMPLETE") != null);
        // EQUIPPED on the store's card shows the bought frame was worn straight away.
        awaitText(store, "EQUIPPED");
        // The balance after the purchase is the starting coins less 1500, the frame's price in
        // this test.
        assertEquals(me.getLong("coins") - 1500, user(me).getLong("coins"));
        assertEquals("frame_rose", inventory(me).getJSONObject("equipped").getString("frame"));

        Activity wardrobe = open(TestApp.text(store.getWindow().getDecorView(), "My Outfit \u203a"));
        // The category label carries the owned count, 1 after the single purchase.
        click(awaitText(wardrobe, "Avatar Frames  1"));
        // Advances the paused main clock by 400 ms, running anything posted with a delay up to
        // then, before the next label is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        click(awaitText(wardrobe, "EQUIPPED \u00b7 TAP TO REMOVE"));
        View equip = awaitText(wardrobe, "TAP TO EQUIP");
        // Taking the frame off removes the frame key from equipped, and the same card turns to TAP
        // TO EQUIP.
        assertFalse(inventory(me).getJSONObject("equipped").has("frame"));
        click(equip);
        awaitText(wardrobe, "EQUIPPED \u00b7 TAP TO REMOVE");
        assertEquals("frame_rose", inventory(me).getJSONObject("equipped").getString("frame"));
    }

    @Test
    public void aPurchaseTheBalanceCannotCoverOpensTheTopUp() throws Exception {
        JSONObject me = TestApp.signIn("StoreNadia");
        Activity store = open(described(profile(), "Store"));
        click(awaitText(store, "frame_sapphire"));
        // A freshly signed-in user has no coins, which the dialog shows as BALANCE  0.
        assertNotNull(TestApp.text(dialog(), "BALANCE  0"));
        TestApp.text(dialog(), "TOP-UP").performClick();
        assertEquals(WalletActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The top-up path buys nothing: the inventory's items array stays empty.
        assertEquals(0, inventory(me).optJSONArray("items").length());
    }

    @Test
    public void aSpecialIdBoughtBecomesTheUsersIdAndTheOldOneStillFindsThem() throws Exception {
        JSONObject me = TestApp.signIn("Lina");
        Activity store = open(described(profile(), "Store"));
        // Category, then the R rarity, then one listed number; the purchase costs 5000 coins, as
        // asserted below.
        click(awaitText(store, "Special ID"));
        click(awaitText(store, "R"));
        click(awaitText(store, "20202"));
        TestApp.text(dialog(), "CONFIRM").performClick();
        TestApp.await(() -> TestApp.text(dialog(), "SPECIAL ID ACTIVATED") != null);
        assertEquals("20202", Session.userIdNum());
        assertEquals("20202", user(me).getString("userIdNum"));
        assertEquals(me.getLong("coins") - 5000, user(me).getLong("coins"));
        // The number given at sign-in still resolves to the same account through the profile
        // endpoint.
        assertEquals(me.getString("id"), TestServer.get("/api/profile/" + me.getString("userIdNum")).getJSONObject("user").getString("id"));
        // The list comes back without the ID that was sold, which now shows as the user's own.
        awaitText(store, "31313");
        int[] shown = {0};
        // The predicate counts every TextView showing 20202 but never returns true, since
        // ++shown[0] < 0 is false, so find walks the whole tree; a count of 1 means the number
        // shows only once.
        TestApp.find(store.getWindow().getDecorView(), android.widget.TextView.class, t -> "20202".contentEquals(t.getText()) && ++shown[0] < 0);
        assertEquals(1, shown[0]);
    }

    @Test
    public void anEquipAnsweredAfterTheWardrobeClosedReloadsNothing() throws Exception {
        JSONObject sami = TestApp.signIn("Sami"), me = TestApp.signIn("StoreSalma");
        // A new user has no coins; the seeded seller sells some for the frame.
        MessagesTest.as(sami, "POST", "/api/seller/transfer", new JSONObject().put("ident", me.getString("userIdNum")).put("coins", 1500));
        // Bought directly through ApiClient, which uses the saved session, here the second
        // signed-in user's.
        ApiClient.post("/api/store/buy", new JSONObject().put("code", "frame_rose"));
        ActivityController<WardrobeActivity> wardrobe = Robolectric.buildActivity(WardrobeActivity.class).setup();
        click(awaitText(wardrobe.get(), "Avatar Frames  1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        click(awaitText(wardrobe.get(), "TAP TO EQUIP"));
        // The main looper stays still, so the answer waits there until the screen is gone.
        while (!inventory(me).getJSONObject("equipped").has("frame")) Thread.sleep(20);
        // The screen is destroyed before the looper runs again, so the queued reply is delivered
        // to a destroyed activity.
        wardrobe.pause().stop().destroy();
        // Awaiting idles the looper and delivers the held reply; its toast shows the reply ran.
        TestApp.await(() -> "Equipped".equals(ShadowToast.getTextOfLatestToast()));
        // The equip's crown reload and its notice end here, not in the next test's start.
        TestApp.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "frame-active".equals(t.getName())));
        // A final idle runs whatever those threads posted before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageAnsweredAfterTheCategoryOrRarityChangedIsDropped() throws Exception {
        TestApp.signIn("StoreHala");
        Activity store = open(described(profile(), "Store"));
        View root = store.getWindow().getDecorView();
        // The first page must be loaded before the taps, so later checks concern replies to the
        // tapped filters only.
        awaitText(store, "frame_rose");
        // Each second tap comes before the first one's page is answered.
        click(TestApp.text(root, "Cars"));
        click(TestApp.text(root, "Badges"));
        awaitText(store, "badge_star");
        // The Badges list shows while no Cars item does, so the Cars reply was not drawn over it.
        assertNull(TestApp.text(root, "car_cruiser"));
        click(TestApp.text(root, "Special ID"));
        click(TestApp.text(root, "SSR"));
        awaitText(store, "6666");
        // Likewise the SSR page shows, and a listing that only the Special ID page without the
        // rarity would give must not.
        assertNull(TestApp.text(root, "888"));
    }

    /** The wallet of a new user (no coins), its 1,000-coin package tapped: the payment screen it starts. */
    private static Activity payment() throws Exception {
        Activity wallet = open(described(profile(), "Wallet"));
        View root = wallet.getWindow().getDecorView();
        TestApp.await(() -> described(root, "1,000 coins") != null);
        click(described(root, "1,000 coins"));
        Intent pay = nextStarted();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // Coins and price are joined into one string so a mismatch in either prints both values.
        assertEquals(1000 + " " + 99, pay.getLongExtra("coins", 0) + " " + pay.getLongExtra("price", 0));
        return Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
    }

    /** Waits for the checkout page of the order and returns the order's id. */
    private static String checkout(Activity payment) throws InterruptedException {
        WebView web = TestApp.find(payment.getWindow().getDecorView(), WebView.class, w -> true);
        // The checkout page is loaded from a URL containing /pay/, which the await waits for.
        TestApp.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/pay/"));
        String url = shadowOf(web).getLastLoadedUrl();
        // The order id is everything after the last slash, so a URL ending in /pay/abc gives abc.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static void returnFromCheckout(Activity payment) {
        WebView web = TestApp.find(payment.getWindow().getDecorView(), WebView.class, w -> true);
        // Calls the page client's URL hook with the app's return link, as the checkout page's
        // redirect would, which moves the screen to verifying.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "warachat://return");
    }

    private static JSONObject order(String id) throws Exception {
        org.json.JSONArray orders = TestServer.get("/test/state").getJSONObject("store").getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) if (id.equals(orders.getJSONObject(i).getString("id"))) return orders.getJSONObject(i);
        return null;
    }

    @Test
    public void aWalletTopUpGoesThroughPaymentAndStaysUnpaid() throws Exception {
        JSONObject me = TestApp.signIn("StoreFarah");
        Activity payment = payment();
        String id = checkout(payment);
        // The order exists as pending with the package's 1000 coins before anything is paid.
        assertEquals("pending 1000", order(id).getString("status") + " " + order(id).getLong("coins"));
        returnFromCheckout(payment);
        View verifying = awaitText(payment, "Verifying payment\u2026 Please wait");
        // Several polls later the order is still pending, the screen still verifying, and no coin came.
        for (int i = 0; i < 3; i++) {
            // Each pass moves the main clock 3 s so the screen's delayed polls fire, then sleeps
            // so their replies can land.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The verifying message's container is still visible.
        assertEquals(View.VISIBLE, ((View) verifying.getParent()).getVisibility());
        assertFalse(payment.isFinishing());
        assertEquals("pending", order(id).getString("status"));
        assertEquals(0, user(me).getLong("coins"));
    }

    @Test
    public void aRejectedOrderClosesThePaymentScreenWithItsMessage() throws Exception {
        JSONObject me = TestApp.signIn("StoreHadi");
        Activity payment = payment();
        String id = checkout(payment);
        TestServer.post("/test/payments/reject", new JSONObject().put("orderId", id));
        returnFromCheckout(payment);
        TestApp.await(payment::isFinishing);
        assertEquals("Payment was not verified.", ShadowToast.getTextOfLatestToast());
        // The screen finishes with RESULT_CANCELED and no coins were added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals(0, user(me).getLong("coins"));
    }
}
