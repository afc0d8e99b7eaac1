package com.calvizo.ludo;

import static com.calvizo.ludo.FeedTest.awaitToast;
import static com.calvizo.ludo.FeedTest.nextStarted;
import static com.calvizo.ludo.SellerTest.entry;
import static com.calvizo.ludo.SellerTest.next;
import static com.calvizo.ludo.SellerTest.open;
import static com.calvizo.ludo.SellerTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AgencyTest {
    /** Makes the invite link on the official's Invite Link screen and returns its token. */
    private static String createLink(View invite, String button, String kind) throws Exception {
        TestApp.await(() -> TestApp.text(invite, button) != null);
        TestApp.text(invite, button).performClick();
        TextView[] link = new TextView[1];
        TestApp.await(() -> (link[0] = TestApp.find(invite, TextView.class, t -> t.getText().toString().startsWith("http"))) != null);
        String url = link[0].getText().toString();
        assertTrue(url, url.startsWith(ServerConfig.baseUrl() + "/invite/" + kind + "/"));
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Opens the app's link as the phone would, and returns the screen it hands on to. */
    private static Intent openLink(String link) {
        Robolectric.buildActivity(AgencyDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        return nextStarted();
    }

    private static void awaitDialog(String message) throws InterruptedException {
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** The JOIN AGENCY button on Sami Agency's card, looked up afresh because a reload rebuilds the cards. */
    private static View joinButton(View join) {
        return TestApp.text((View) TestApp.text(join, "Sami Agency").getParent().getParent().getParent(), "JOIN AGENCY");
    }

    /** Opens the inbox (Official Messages) and taps the item with this title. */
    private static void tapInboxItem(String title) throws InterruptedException {
        View inbox = SellerTest.root(Robolectric.buildActivity(NotificationActivity.class).setup().get());
        TestApp.await(() -> TestApp.text(inbox, title) != null);
        FeedTest.click(TestApp.text(inbox, title));
    }

    @Test
    public void anAgencyLinkIsRedeemedByItsDeepLinkAndARevokedOneIsRefused() throws Exception {
        String hala = TestApp.signIn("AgencyHala").getString("id");
        String token = createLink(entry("Sami", "Invite Link"), "CREATE INVITE LINK", "agency");
        String sami = Session.userId();
        TestApp.signIn("AgencyHala");
        Intent main = openLink("warachat://agency/" + token);
        assertEquals(token, main.getStringExtra("agency_token"));
        open(main);
        awaitDialog("You joined Sami Agency as a host");
        assertEquals("host " + sami, user(hala).getString("officialTag") + " " + user(hala).getString("officialParentId"));

        View invite = entry("Sami", "Invite Link");
        String revoked = createLink(invite, "CREATE INVITE LINK", "agency");
        TestApp.text(invite, "REVOKE THIS LINK").performClick();
        awaitToast("Invite link revoked");
        String hadi = TestApp.signIn("AgencyHadi").getString("id");
        open(openLink("warachat://agency/" + revoked));
        awaitDialog("This invite link is no longer valid");
        assertEquals("", user(hadi).optString("officialTag"));
    }

    @Test
    public void aJoinLinkOpenedSignedOutIsRedeemedAfterSignInAndJoinsTheTeamTree() throws Exception {
        String token = createLink(entry("Nadia", "Invite Link"), "AGENCY · WEB LINK", "join");
        Session.clear(RuntimeEnvironment.getApplication());
        View auth = SellerTest.root(open(openLink("warachat://join/" + token)));
        TestApp.find(auth, EditText.class, e -> true).setText("AgencyLayla");
        TestApp.text(auth, "CONTINUE").performClick();
        TestApp.await(() -> ((android.app.Activity) auth.getContext()).isFinishing());
        open(nextStarted());
        awaitDialog("You are now Agency under Nadia");
        assertEquals("agency", user(Session.userId()).getString("officialTag"));

        View team = entry("Nadia", "My Team");
        TestApp.await(() -> TestApp.text(team, "AgencyLayla") != null);
        View tree = entry("Nadia", "Team Work");
        TestApp.await(() -> TestApp.text(tree, "AgencyLayla") != null);
    }

    @Test
    public void anIdInviteIsCheckedThenSentAndAnUnknownOrOfficialIdIsRefused() throws Exception {
        JSONObject idris = TestApp.signIn("AgencyIdris");
        View invite = entry("Sami", "Invite Link");
        String sami = Session.userId();
        TestApp.await(() -> TestApp.text(invite, "ID INVITE · SEND TO A USER") != null);
        TestApp.text(invite, "ID INVITE · SEND TO A USER").performClick();
        EditText id = TestApp.find(invite, EditText.class, e -> true);
        id.setText("99999999");
        TestApp.text(invite, "CHECK ID").performClick();
        awaitToast("ID not found");
        id.setText(TestServer.post("/test/token", new JSONObject().put("name", "Nadia")).getJSONObject("user").getString("userIdNum"));
        TestApp.text(invite, "CHECK ID").performClick();
        TestApp.await(() -> TestApp.text(invite, "This account already holds an official post") != null);
        assertNull(TestApp.text(invite, "SEND INVITE · Nadia"));

        id.setText(idris.getString("userIdNum"));
        TestApp.text(invite, "CHECK ID").performClick();
        TestApp.await(() -> TestApp.text(invite, "SEND INVITE · AgencyIdris") != null);
        TestApp.text(invite, "SEND INVITE · AgencyIdris").performClick();
        TestApp.await(() -> TestApp.text(invite, "INVITE SENT · WAITING FOR APPROVAL") != null);
        JSONArray sent = TestServer.get("/test/state").getJSONObject("official").getJSONArray("invites");
        JSONObject last = sent.getJSONObject(sent.length() - 1);
        assertEquals(sami + " " + idris.getString("id") + " host pending",
                last.getString("fromId") + " " + last.getString("toId") + " " + last.getString("childRole") + " " + last.getString("status"));
    }

    @Test
    public void anIdInviteApprovedFromTheInboxPutsTheUserInTheAgencysTeam() throws Exception {
        JSONObject hiba = TestApp.signIn("AgencyHiba");
        JSONObject sami = TestServer.post("/test/token", new JSONObject().put("name", "Sami")).getJSONObject("user");
        MessagesTest.as(sami, "POST", "/api/official/agencies/id-invite", new JSONObject().put("ident", hiba.getString("userIdNum")));
        tapInboxItem("Official invite");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("You joined Sami Agency as a host");
        // Once approved, the item offers the approval no more.
        tapInboxItem("Official invite");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        View team = entry("Sami", "My Team");
        TestApp.await(() -> TestApp.text(team, "AgencyHiba") != null);
    }

    @Test
    public void aUserJoinsAnAgencyOnceAndTheAgencyWatchesItsHostsWork() throws Exception {
        View join = entry("AgencyRami", "Join Agency");
        String rami = Session.userId();
        TestApp.await(() -> TestApp.text(join, "Sami Agency") != null);
        joinButton(join).performClick();
        awaitToast("Joined agency");
        assertEquals("host", user(rami).getString("officialTag"));
        TestApp.await(() -> TestApp.text(join, "Sami Agency") != null);
        joinButton(join).performClick();
        awaitDialog("You already belong to an agency");

        View team = entry("Sami", "My Team");
        TestApp.await(() -> TestApp.text(team, "AgencyRami") != null);
        View work = entry("Sami", "Team Work");
        TestApp.await(() -> TestApp.text(work, "AgencyRami") != null);
        // A gift to the host while the screen is open shows on its next poll.
        TestApp.signIn("Amira");
        ApiClient.post("/api/gifts/send", new JSONObject().put("giftId", "crown").put("receiverId", rami).put("qty", 1));
        TestApp.signIn("Sami");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The poll rebuilds the rows, so the host's row is looked up afresh each time.
        TestApp.await(() -> TestApp.text((View) TestApp.text(work, "AgencyRami").getParent(), "💎 500 diamonds received") != null);
    }

    @Test
    public void aJoinRefusedAfterTheUserLeftShowsNoDialog() throws Exception {
        View join = entry("AgencyLate", "Join Agency");
        TestApp.await(() -> TestApp.text(join, "Sami Agency") != null);
        joinButton(join).performClick();
        awaitToast("Joined agency");
        TestApp.await(() -> TestApp.text(join, "Sami Agency") != null);
        View again = joinButton(join);
        again.performClick();
        // The user leaves before the refusal comes back.
        ((Activity) join.getContext()).finish();
        TestApp.await(again::isEnabled);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aSupportTicketNeedsASubjectAndIsStored() throws Exception {
        View form = next(entry("SupportMaya", "Help & Support"), "Open Support");
        int before = TestServer.get("/test/state").getJSONArray("supportTickets").length();
        TestApp.text(form, "SUBMIT TICKET").performClick();
        awaitToast("Enter a subject");
        assertEquals(before, TestServer.get("/test/state").getJSONArray("supportTickets").length());
        TestApp.find(form, EditText.class, e -> "Brief summary".contentEquals(e.getHint())).setText("Coins missing");
        TestApp.find(form, EditText.class, e -> "Tell us what happened...".contentEquals(e.getHint())).setText("Bought 500, got 0");
        TestApp.text(form, "SUBMIT TICKET").performClick();
        awaitToast("Ticket submitted");
        JSONArray tickets = TestServer.get("/test/state").getJSONArray("supportTickets");
        JSONObject t = tickets.getJSONObject(tickets.length() - 1);
        assertEquals(Session.userId() + " Coins missing Bought 500, got 0", t.getString("userId") + " " + t.getString("title") + " " + t.getString("description"));
    }
}
