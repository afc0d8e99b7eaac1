/*
 * Exercises the coin seller screens end to end under Robolectric against the test server. The
 * helpers open each screen from the intent that the previous one started, beginning at the
 * signed-in user's own profile, and find fields and buttons by hint, text or description.
 * Test-only server routes prepare recharge orders and withdrawals, and the seller lists and user
 * records in /test/state are checked afterwards. Image picks are answered by registering bytes
 * behind a content URI, so each upload can be compared byte for byte with what its returned URL
 * serves.
 */
package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.awaitToast;
import static com.calvizo.ludo.FeedTest.click;
import static com.calvizo.ludo.FeedTest.described;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static com.calvizo.ludo.FeedTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import io.socket.client.IO;
import io.socket.client.Socket;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SellerTest {
    /** Creates and shows the screen that the intent names, as the system would. */
    static Activity open(Intent intent) throws Exception {
        // The class is loaded by the name in the intent, so any started screen can be built; a
        // component that is not an Activity fails at asSubclass.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The screen's own view tree, whose context is the activity. */
    static View root(Activity a) {
        // Takes the first child of the content frame rather than the decor view, so the returned
        // root's context is the activity itself, which pickImage casts back.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Signs the user in and opens the entry of their own profile, reached from the Profile tab. */
    static View entry(String name, String label) throws Exception {
        // Signing in switches the session; home is the launcher screen whose Profile tab starts
        // the profile screen.
        TestApp.signIn(name);
        tap(FeedTest.home().getWindow().getDecorView(), "Profile");
        View profile = open(nextStarted()).getWindow().getDecorView();
        // The entry appears only once the profile has loaded, so it is awaited before the tap.
        TestApp.await(() -> described(profile, label) != null);
        tap(profile, label);
        return root(open(nextStarted()));
    }

    /** Taps the row or button with this text and shows the screen it starts. */
    static View next(View root, String text) throws Exception {
        // Lists and buttons may fill in after the screen opens, so the text is awaited before it
        // is clicked.
        TestApp.await(() -> TestApp.text(root, text) != null);
        click(TestApp.text(root, text));
        return root(open(nextStarted()));
    }

    static JSONObject user(String id) throws Exception {
        // putOpt leaves the id key out when id is null.
        return FeedTest.user(new JSONObject().putOpt("id", id));
    }

    static JSONObject sellerState(String list, int last) throws Exception {
        JSONArray a = TestServer.get("/test/state").getJSONObject("seller").getJSONArray(list);
        // last counts from the end of the list: 1 is the newest entry, 2 the one before it.
        return a.getJSONObject(a.length() - last);
    }

    static EditText field(View root, String hint) {
        return TestApp.find(root, EditText.class, e -> hint.contentEquals(e.getHint()));
    }

    /** Answers the image chooser that the screen started with these bytes. */
    static void pickImage(View root, byte[] bytes) {
        Activity a = (Activity) root.getContext();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // nanoTime makes each URI new, so a supplier registered by an earlier pick is not reused.
        Uri uri = Uri.parse("content://sellertest/" + System.nanoTime() + ".jpg");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void rechargeRequestsAreAnnouncedOpenedAndApprovedOnlyForSellers() throws Exception {
        String buyer = TestApp.signIn("SellerBuyer").getString("id");
        // Opened directly by a non-seller, the seller screen closes itself and shows a toast.
        Activity refused = Robolectric.buildActivity(CoinSellerActivity.class).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals("Coin Seller access only", ShadowToast.getTextOfLatestToast());

        String sami = TestApp.signIn("Sami").getString("id");
        // Seeds a pending 2500 coin order from the buyer to the seller before the seller opens the
        // dashboard.
        TestServer.post("/test/seller/recharge-order", new JSONObject().put("userId", buyer).put("sellerId", sami).put("coins", 2500));
        long balance = user(sami).getLong("resellerBalance");
        entry("Sami", "Coin Seller");
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A pending order raises a prompt on the dashboard; its positive button starts the request
        // list with showRecharge set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's posted work run, so the started intent is there
        // to read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent requests = nextStarted();
        assertTrue(requests.getBooleanExtra("showRecharge", false));
        View history = root(open(requests));
        TestApp.await(() -> TestApp.text(history, "APPROVE") != null);
        TestApp.text(history, "APPROVE").performClick();
        awaitToast("Order approved · coins sent");
        assertEquals(2500, user(buyer).getLong("coins"));
        // Approval moves 2500 coins from the seller's reseller balance to the buyer, who starts at
        // 0 here, so the buyer ends at exactly 2500.
        assertEquals(balance - 2500, user(sami).getLong("resellerBalance"));
        assertEquals("approved", sellerState("recharges", 1).getString("status"));
        TestApp.await(() -> TestApp.text(history, "APPROVED") != null);
    }

    @Test
    public void aCountAnsweredAfterTheSellerLeftShowsNoPrompt() throws Exception {
        String buyer = TestApp.signIn("SellerLateBuyer").getString("id");
        String sami = TestApp.signIn("Sami").getString("id");
        TestServer.post("/test/seller/recharge-order", new JSONObject().put("userId", buyer).put("sellerId", sami).put("coins", 500));
        ActivityController<CoinSellerActivity> screen = Robolectric.buildActivity(CoinSellerActivity.class);
        // The hold is placed before setup and its latch is released only after the back arrow is
        // tapped, so the order count arrives after the seller has left the screen.
        CountDownLatch answer = TestApp.hold(screen.get());
        View root = root(screen.setup().get());
        click(TestApp.text(root, "\u2039"));
        answer.countDown();
        // The row still fills in, yet no prompt is raised for an answer that came after leaving.
        TestApp.await(() -> TestApp.find(root, TextView.class, t -> t.getText().toString().endsWith("tap to approve")) != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void coinsAreSoldByIdToTheWalletAndAnUnknownIdOrAShortBalanceIsRefused() throws Exception {
        JSONObject buyer = TestApp.signIn("SellerKhaled");
        // The buyer's own app listens on the socket for its wallet.
        List<Object> wallet = new CopyOnWriteArrayList<>();
        Socket socket = IO.socket(TestServer.start());
        JSONObject auth = new JSONObject().put("token", Session.token());
        // The token is read while the buyer is still signed in, before entry switches the session
        // to the seller.
        socket.on(Socket.EVENT_CONNECT, a -> socket.emit("auth", auth));
        socket.on("wallet:update", a -> wallet.add(a[0]));
        socket.connect();
        // Waits until the server counts a live connection for the buyer, so the wallet event
        // cannot be sent before the listener exists.
        TestApp.await(() -> TestServer.get("/test/state").optJSONObject("connected").optInt(buyer.optString("id")) > 0);

        View dashboard = entry("Sami", "Coin Seller");
        // After entry the session is the seller's, so this reads the seller's starting balance.
        long balance = user(Session.userId()).getLong("resellerBalance");
        View transfer = next(dashboard, "Transfer Coins");
        // The balance is shown with US grouping, so 1500 would read 1,500 coins.
        TestApp.await(() -> TestApp.text(transfer, String.format(java.util.Locale.US, "%,d coins", balance)) != null);
        // An id no user has is refused first; then the buyer's real numeric id with one coin more
        // than the balance is refused, and the buyer still holds 0 coins.
        field(transfer, "Enter the user's ID").setText("99999999");
        field(transfer, "Number of coins").setText("10");
        TestApp.text(transfer, "SELL COINS").performClick();
        awaitToast("User ID not found");
        field(transfer, "Enter the user's ID").setText(buyer.getString("userIdNum"));
        field(transfer, "Number of coins").setText(String.valueOf(balance + 1));
        TestApp.text(transfer, "SELL COINS").performClick();
        awaitToast("Insufficient reseller balance");
        assertEquals(0, user(buyer.getString("id")).getLong("coins"));

        field(transfer, "Number of coins").setText("1500");
        TestApp.text(transfer, "SELL COINS").performClick();
        // The success line names the buyer and numeric id, with 1500 written as 1,500.
        TestApp.await(() -> TestApp.text(transfer, "Sold 1,500 coins to SellerKhaled · ID " + buyer.optString("userIdNum")) != null);
        assertEquals(1500, user(buyer.getString("id")).getLong("coins"));
        assertEquals(balance - 1500, user(Session.userId()).getLong("resellerBalance"));
        TestApp.await(() -> !wallet.isEmpty());
        // The first wallet event carries the buyer's new total, 1500 coins from 0.
        assertEquals(1500, ((JSONObject) wallet.get(0)).getLong("coins"));
        socket.close();

        // The dashboard built by entry is still usable after the transfer screen, so History is
        // opened from it.
        View sold = next(dashboard, "History");
        TestApp.await(() -> TestApp.text(sold, "SellerKhaled") != null);
    }

    @Test
    public void aDiamondWithdrawalIsPaidWithAnUploadedProof() throws Exception {
        String host = TestApp.signIn("SellerNawal").getString("id");
        TestApp.signIn("Amira");
        // Another seeded user sends the host a crown; since the server then refuses 501 diamonds
        // and accepts 500, the host holds exactly 500 here.
        ApiClient.post("/api/gifts/send", new JSONObject().put("giftId", "crown").put("receiverId", host).put("qty", 1));
        String sami = TestApp.signIn("Sami").getString("id");
        // put changes ask in place, so the second post overwrites diamonds with 500.
        JSONObject ask = new JSONObject().put("userId", host).put("sellerId", sami).put("method", "JazzCash").put("account", "0300 1112223");
        assertEquals("insufficient diamonds", TestServer.post("/test/seller/withdrawal", ask.put("diamonds", 501)).optString("error"));
        TestServer.post("/test/seller/withdrawal", ask.put("diamonds", 500));

        View list = next(entry("Sami", "Coin Seller"), "Diamond Withdrawals");
        TestApp.await(() -> TestApp.text(list, "Pay to JazzCash 0300 1112223") != null);
        // The pay button starts the image chooser that pickImage answers with four bytes.
        TestApp.text(list, "PAY · ATTACH PROOF").performClick();
        byte[] proof = {9, 8, 7, 6};
        pickImage(list, proof);
        awaitToast("Withdrawal marked as paid");
        TestApp.await(() -> TestApp.text(list, "PAID") != null && described(list, "Payment proof") != null);
        JSONObject paid = sellerState("withdrawals", 1);
        // Id and status are joined so one assertion checks both on the newest withdrawal.
        assertEquals(host + " paid", paid.getString("userId") + " " + paid.getString("status"));
        assertArrayEquals(proof, new URL(paid.getString("proofUrl")).openStream().readAllBytes());
    }

    @Test
    public void theAutoresponderSavesItsMessageAndUploadedImage() throws Exception {
        View form = next(entry("Sami", "Coin Seller"), "Autoresponder Settings");
        TestApp.text(form, "Choose Image").performClick();
        byte[] image = {1, 3, 5, 7};
        pickImage(form, image);
        // The saved reply loads before the upload ends, as both share one worker.
        TestApp.await(() -> TestApp.text(form, "Remove").isShown());
        TestApp.find(form, EditText.class, e -> true).setText("Welcome! Coins in minutes.");
        TestApp.text(form, "Save").performClick();
        awaitToast("Autoresponder saved");
        // A successful save finishes the form screen.
        assertTrue(((Activity) form.getContext()).isFinishing());
        JSONObject sami = user(Session.userId());
        assertEquals("Welcome! Coins in minutes.", sami.getString("autoresponder"));
        assertArrayEquals(image, new URL(sami.getString("autoresponderImage")).openStream().readAllBytes());
    }

    @Test
    public void saveTappedRightAfterPickingAnImageSavesThatImage() throws Exception {
        View form = next(entry("Sami", "Coin Seller"), "Autoresponder Settings");
        TestApp.text(form, "Choose Image").performClick();
        byte[] image = {2, 4, 6, 8};
        // Save is tapped with no wait after the pick, so the image that is saved is the one whose
        // upload may still be running.
        pickImage(form, image);
        TestApp.text(form, "Save").performClick();
        awaitToast("Autoresponder saved");
        assertArrayEquals(image, new URL(user(Session.userId()).getString("autoresponderImage")).openStream().readAllBytes());
    }

    @Test
    public void writingToASellerWithASavedAutoReplyGetsItBackInThatChat() throws Exception {
        String sami = TestApp.signIn("Sami").getString("id");
        // The reply is saved while the seller is signed in, so it belongs to that seller.
        ApiClient.postStrict("/api/seller/autoresponder", new JSONObject().put("autoresponder", "Rates: 1$ = 10,000 coins"));
        // Signing in here switches the session to the asker.
        JSONObject me = MessagesTest.signIn("SellerAsker");
        // The chat is built from an explicit intent naming the seller as peerId, not reached
        // through the UI.
        View chat = root(open(new Intent().setClassName("com.calvizo.ludo", ChatActivity.class.getName()).putExtra("peerId", sami)));
        // The asker's socket is awaited before sending, so the automatic reply can reach this
        // chat.
        MessagesTest.awaitSocket(me);
        TestApp.find(chat, EditText.class, e -> true).setText("Need coins");
        described(chat, "Send").performClick();
        // The saved reply appears in the same chat as an answer to the first message.
        TestApp.await(() -> TestApp.text(chat, "Rates: 1$ = 10,000 coins") != null);
    }
}
