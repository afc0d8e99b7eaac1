/*
 * Shows the team members the server lists for the signed-in official's ID. onCreate builds a
 * header above a scrollable column and calls load(), which puts a placeholder in that column.
 * load() then fetches on a background thread and hands the result back to the UI thread, which
 * replaces the column with either a message card or a single card of person rows. The
 * single-thread executor is the only background worker, and onDestroy shuts it down.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Official MY TEAM — users assigned under the official role. */
public class MyTeamActivity extends BaseActivity {
    /**
     * One worker thread keeps the network call off the main thread; onDestroy calls shutdownNow on
     * it, which interrupts a fetch still running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = OfficialUi.screen(this);
        root.addView(OfficialUi.header(this, "MY TEAM", "IDs assigned under your official role"));
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        // content is the only container load() clears and refills; everything outside it stays
        // fixed after onCreate.
        content = OfficialUi.content(this);
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Runs once per creation; this screen has no retry or periodic refresh.
        load();
    }

    private void load() {
        content.removeAllViews();
        content.addView(OfficialUi.text(this, "Loading team…", 13, ThemeColors.TEXT_MUTED, false));
        io.execute(() -> {
            String raw = null; String err = null;
            // An ApiClient.ApiException gets the "not available" wording and any other exception
            // the generic one; in both cases raw stays null, which is what the UI step tests.
            try { raw = ApiClient.getStrict("/api/official/my-team"); }
            catch (ApiClient.ApiException e) { err = "MY TEAM is not available for this ID."; }
            catch (Exception e) { err = "Could not load team."; }
            // The lambda below needs effectively final values, so the results are copied into
            // fresh locals.
            String body = raw; String error = err;
            runOnUiThread(() -> {
                content.removeAllViews();
                // A null body always means the fetch failed, so the captured error text is shown
                // instead of parsing.
                if (body == null) { content.addView(message(error)); return; }
                try {
                    JSONArray team = new JSONObject(body).optJSONArray("team");
                    // A missing "team" key and an empty array give the same message.
                    if (team == null || team.length() == 0) { content.addView(message("No team members are assigned under this ID yet.")); return; }
                    LinearLayout card = OfficialUi.card(this);
                    // The header count is team.length(), so it includes entries that the loop
                    // below skips for not being objects.
                    TextView h = OfficialUi.text(this, "TEAM MEMBERS  " + team.length(), 10, ThemeColors.CYAN_BRIGHT, true);
                    h.setLetterSpacing(0.12f); card.addView(h);
                    for (int i = 0; i < team.length(); i++) {
                        JSONObject u = team.optJSONObject(i);
                        if (u != null) card.addView(OfficialUi.personRow(this, u));
                    }
                    content.addView(card);
                } catch (Exception ex) { content.addView(message("Could not read team.")); }
            });
        });
    }

    /**
     * Builds the centred, muted card used for every status or error text on this screen.
     */
    private LinearLayout message(String text) {
        LinearLayout card = OfficialUi.card(this);
        TextView t = OfficialUi.text(this, text, 13, ThemeColors.TEXT_MUTED, false);
        t.setGravity(Gravity.CENTER); t.setPadding(0, OfficialUi.dp(this, 12), 0, OfficialUi.dp(this, 12)); card.addView(t);
        return card;
    }

    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
