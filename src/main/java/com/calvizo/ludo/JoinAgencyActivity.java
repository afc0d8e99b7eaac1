/*
 * Shows a scrollable list of agencies fetched from the server and lets the user send a join
 * request for one of them. onCreate builds the header and scroll container, then calls load, which
 * runs a GET on the background executor and switches to the UI thread to fill the content
 * container with an error message, an empty card, or one card per agency. Each card's button calls
 * join, which disables the button, runs a POST on the same executor, then re-enables it and either
 * shows a toast and reloads the list or shows an error dialog. Because both requests use one
 * single-thread executor, they run one at a time in the order they were submitted, and onDestroy
 * shuts it down.
 */
package com.calvizo.ludo;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinAgencyActivity extends BaseActivity {

    private LinearLayout content;
    /**
     * A single worker thread, so a list fetch and a join request never overlap and finish in the
     * order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);

        LinearLayout root = OfficialUi.screen(this);
        root.addView(OfficialUi.header(this, "Join Agency", "Official agencies only · one agency per device"));

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        content = OfficialUi.content(this);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes the scroll view take all the space left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Clearing first means a second call, such as the reload after a successful join, replaces
        // the cards instead of appending to them.
        content.removeAllViews();
        TextView loading = OfficialUi.text(this, "Loading official agencies…", 13, ThemeColors.TEXT_MUTED, false);
        loading.setPadding(0, OfficialUi.dp(this, 12), 0, 0);
        content.addView(loading);
        io.execute(() -> {
            String raw = null;
            String err = null;
            // On failure raw stays null, and the UI step uses that as its failure signal: a 401
            // gives a log-in message, and any other error gives a generic one.
            try { raw = ApiClient.getStrict("/api/official/agencies"); }
            catch (ApiClient.ApiException e) { err = e.code == 401 ? "Please log in again." : "Could not load agencies."; }
            catch (Exception e) { err = "Could not load agencies."; }
            // Copies the results into final locals so the UI lambda can capture them.
            final String body = raw, error = err;
            runOnUiThread(() -> {
                content.removeAllViews();
                if (body == null) {
                    TextView failed = OfficialUi.text(this, error == null ? "Could not load agencies." : error, 13, ThemeColors.TEXT_MUTED, false);
                    content.addView(failed);
                    return;
                }
                try {
                    // A missing or non-array "agencies" key yields null and shows the empty card,
                    // while malformed JSON throws and is caught below as "Could not read
                    // agencies."
                    JSONArray arr = new JSONObject(body).optJSONArray("agencies");
                    if (arr == null || arr.length() == 0) {
                        content.addView(emptyCard("No official agencies yet.", "Agency owners will appear here after admin approval."));
                        return;
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject a = arr.optJSONObject(i);
                        // Entries that are not objects are skipped without a message, and each
                        // card gets the 10dp top margin from margin().
                        if (a != null) content.addView(agencyCard(a), margin());
                    }
                } catch (Exception ignored) {
                    content.addView(OfficialUi.text(this, "Could not read agencies.", 13, ThemeColors.TEXT_MUTED, false));
                }
            });
        });
    }

    private LinearLayout emptyCard(String title, String sub) {
        LinearLayout card = OfficialUi.card(this);
        TextView t = OfficialUi.text(this, title, 15, Color.WHITE, true);
        t.setGravity(Gravity.CENTER);
        card.addView(t);
        TextView s = OfficialUi.text(this, sub, 12, ThemeColors.TEXT_MUTED, false);
        s.setGravity(Gravity.CENTER);
        s.setPadding(0, OfficialUi.dp(this, 5), 0, OfficialUi.dp(this, 4));
        card.addView(s);
        return card;
    }

    private LinearLayout agencyCard(JSONObject agency) {
        LinearLayout card = OfficialUi.card(this);
        JSONObject owner = agency.optJSONObject("owner");
        if (owner == null) owner = new JSONObject();
        String agencyName = agency.optString("name", "Agency");
        // The owner name falls back from displayName to username to "Agency Owner", and the id
        // below falls back from userIdNum to id to an empty string.
        String ownerName = owner.optString("displayName", owner.optString("username", "Agency Owner"));
        String cc = owner.optString("countryCode", "");
        String id = owner.optString("userIdNum", owner.optString("id", ""));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        View avatar = OfficialUi.avatar(this, ownerName, owner.optString("avatarUrl", ""), 58);
        top.addView(avatar, new LinearLayout.LayoutParams(OfficialUi.dp(this, 58), OfficialUi.dp(this, 58)));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(OfficialUi.dp(this, 13), 0, 0, 0);
        TextView name = OfficialUi.text(this, agencyName, 17, Color.WHITE, true);
        name.setSingleLine(true);
        col.addView(name);
        TextView ownerLabel = OfficialUi.text(this, ownerName, 12.5f, ThemeColors.CYAN_BRIGHT, true);
        ownerLabel.setPadding(0, OfficialUi.dp(this, 3), 0, 0);
        col.addView(ownerLabel);
        // An empty country code shows "—"; for example, cc "" and id "42" render flag("") followed
        // by "  —   ·   ID 42".
        col.addView(OfficialUi.text(this, OfficialUi.flag(cc) + "  " + (cc.isEmpty() ? "—" : cc) + "   ·   ID " + id,
                11, ThemeColors.TEXT_MUTED, false));
        top.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(top);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        // A count of 1 gives "1 host", and 0 or 3 give "0 hosts" or "3 hosts"; a missing count
        // counts as 0.
        String members = agency.optInt("members", 0) + (agency.optInt("members", 0) == 1 ? " host" : " hosts");
        TextView stat = OfficialUi.text(this, "MEMBERS  " + members, 10, ThemeColors.TEXT_MUTED, true);
        stat.setLetterSpacing(0.08f);
        bottom.addView(stat, new LinearLayout.LayoutParams(0, -2, 1));
        TextView join = OfficialUi.action(this, "JOIN AGENCY", ThemeColors.GOLD_BRIGHT, 0xFF16002F);
        // The join path uses the agency's own "id", not the owner's id, and the button is passed
        // in so join can toggle its state.
        join.setOnClickListener(v -> join(agency.optString("id", ""), join));
        bottom.addView(join);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = OfficialUi.dp(this, 12);
        card.addView(bottom, bp);
        return card;
    }

    private LinearLayout.LayoutParams margin() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = OfficialUi.dp(this, 10);
        return p;
    }

    private void join(String agencyId, TextView button) {
        // Disabling the button before the request is queued means repeated taps return here until
        // the result comes back; an empty agency id also returns without a request.
        if (agencyId == null || agencyId.isEmpty() || !button.isEnabled()) return;
        button.setEnabled(false);
        button.setText("JOINING…");
        io.execute(() -> {
            boolean ok = false;
            String err = "Could not join agency";
            try {
                JSONObject body = new JSONObject();
                // Sends an empty JSON body, and counts the join as successful only when the
                // response has "ok": true; otherwise its "error" string is shown.
                JSONObject r = new JSONObject(ApiClient.postStrict("/api/official/agencies/" + agencyId + "/join", body));
                ok = r.optBoolean("ok", false);
                if (!ok) err = r.optString("error", "Could not join agency");
            } catch (ApiClient.ApiException e) {
                // Prefers the ApiException message, while any other exception, including a JSON
                // parse failure, is reported as "Network error".
                err = e.getMessage() != null ? e.getMessage() : err;
            } catch (Exception e) {
                err = "Network error";
            }
            final boolean success = ok;
            final String finalError = err;
            runOnUiThread(() -> {
                button.setEnabled(true);
                button.setText("JOIN AGENCY");
                if (success) {
                    ApiClient.toast(this, "Joined agency");
                    // After onDestroy has called shutdownNow, execute would throw
                    // RejectedExecutionException, so the reload is skipped then.
                    if (!io.isShutdown()) load();
                } else if (!isFinishing() && !isDestroyed()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Could not join")
                            .setMessage(finalError == null ? "Try again." : finalError)
                            .setPositiveButton("OK", null).show();
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running request and drops queued ones, but a UI callback that
        // has already been posted can still run.
        io.shutdownNow();
    }
}
