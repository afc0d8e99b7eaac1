/*
 * Shows the player's Ludo record, fetching it again on each resume. onCreate builds a page shell
 * whose content container holds a loading placeholder. load fetches the hub and active-match JSON
 * on a background thread, then hands both to render on the UI thread. render clears that one
 * container and refills it with an optional resume button that opens the match screen, stat tiles,
 * achievement rows and match-history rows, using tile, section and row as builders. The executor
 * is shut down in onDestroy.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The player's own Ludo page: match history, win rate, achievements and resuming a live match. */
public class LudoProfileActivity extends BaseActivity {
    /**
     * A single thread runs the fetches queued by repeated resumes one at a time, in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The only container render empties and refills; the page header built by LudoRoyalUi.page
     * stays untouched.
     */
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = LudoRoyalUi.page(this, "MY LUDO", "HISTORY & ACHIEVEMENTS");
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(LudoUi.text(this, "Loading your Ludo record...", 11, LudoUi.MUTED, false));
        root.addView(content);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading on every resume, not just in onCreate, refreshes the record and resume card
        // after returning from another screen such as a finished match.
        load();
    }

    /** The hub holds the stats, history and achievements; the active match feeds the resume card. */
    private void load() {
        io.execute(() -> {
            JSONObject hub = null;
            JSONObject active = null;
            // Both requests share one try. If the hub loads but the active request or its parsing
            // throws, the page renders without a resume card. If the hub fails, both stay null and
            // the error text is shown.
            try {
                hub = new JSONObject(ApiClient.getStrict("/api/ludo/hub"));
                // optJSONObject yields null when "match" is absent or not an object, which render
                // treats as no live match.
                active = new JSONObject(ApiClient.getStrict("/api/ludo/active")).optJSONObject("match");
            } catch (Exception ignored) {}
            // The lambda below needs effectively final captures, and hub and active are reassigned
            // inside the try.
            final JSONObject data = hub;
            final JSONObject match = active;
            // The activity may have finished while the requests ran, so rendering into its views
            // is skipped then.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) render(data, match); });
        });
    }

    private void render(JSONObject hub, JSONObject match) {
        // Clearing first keeps repeated resumes from stacking duplicate sections or the loading
        // placeholder.
        content.removeAllViews();
        if (hub == null) {
            content.addView(LudoUi.text(this, "Could not load your Ludo record. Try again later.", 11, LudoUi.DANGER, false));
            return;
        }
        // The card appears only with a non-empty matchId. A missing code still shows the button,
        // with an empty room label and an empty extra.
        if (match != null && !match.optString("matchId", "").isEmpty()) {
            TextView resume = LudoUi.button(this, "RESUME MATCH  ·  ROOM " + match.optString("code", ""), true);
            resume.setOnClickListener(v -> {
                Intent game = new Intent(this, LudoMatchActivity.class);
                game.putExtra("ludo_match_id", match.optString("matchId", ""));
                game.putExtra("ludo_code", match.optString("code", ""));
                startActivity(game);
            });
            // -1 is MATCH_PARENT, so the button spans the width at a fixed 46dp height.
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, 46));
            rlp.topMargin = LudoUi.dp(this, 8);
            content.addView(resume, rlp);
        }
        JSONObject stats = hub.optJSONObject("stats");
        // A missing stats object falls back to defaults: level 1, zero matches and wins, and "0%".
        if (stats == null) stats = new JSONObject();
        LinearLayout tiles = new LinearLayout(this);
        tiles.setOrientation(LinearLayout.HORIZONTAL);
        tiles.setPadding(0, LudoUi.dp(this, 12), 0, 0);
        tile(tiles, "LEVEL", String.valueOf(stats.optInt("level", 1)));
        tile(tiles, "MATCHES", String.valueOf(stats.optInt("played", 0)));
        tile(tiles, "WINS", String.valueOf(stats.optInt("wins", 0)));
        // The win rate is shown as the integer the server sends, not derived from wins and played.
        tile(tiles, "WIN RATE", stats.optInt("winRate", 0) + "%");
        content.addView(tiles);

        section("ACHIEVEMENTS");
        JSONArray achievements = hub.optJSONArray("achievements");
        // The null check sits in the loop condition, so a missing array leaves just the heading.
        for (int i = 0; achievements != null && i < achievements.length(); i++) {
            JSONObject a = achievements.optJSONObject(i);
            if (a == null) continue;
            boolean done = a.optBoolean("done", false);
            content.addView(row(a.optString("title", ""), a.optString("detail", ""),
                    done ? "UNLOCKED" : "LOCKED", done ? LudoUi.GOLD : LudoUi.MUTED));
        }

        section("MATCH HISTORY");
        JSONArray history = hub.optJSONArray("history");
        if (history == null || history.length() == 0) {
            content.addView(LudoUi.text(this, "No finished matches yet. Play one from the lobby.", 10.5f, LudoUi.MUTED, false));
        }
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject h = history.optJSONObject(i);
            if (h == null) continue;
            boolean won = h.optBoolean("won", false);
            // A record with no fields reads "CLASSIC · 2 PLAYERS", with rank 0 passed to
            // LudoUi.ordinal.
            content.addView(row(h.optString("mode", "classic").toUpperCase() + "  ·  " + h.optInt("players", 2) + " PLAYERS",
                    LudoUi.ordinal(h.optInt("rank", 0)) + " place  ·  room " + h.optString("code", ""),
                    won ? "WON" : "LOST", won ? LudoUi.GREEN_PAWN : LudoUi.DANGER));
        }
    }

    private void tile(LinearLayout parent, String label, String value) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(0, LudoUi.dp(this, 10), 0, LudoUi.dp(this, 10));
        tile.setBackground(LudoRoyalUi.panel(this, 14, 0xFF2B0C56, 0xFF150433, LudoRoyalUi.GOLD, 1));
        TextView big = LudoUi.text(this, value, 18, LudoRoyalUi.GOLD_LIGHT, true);
        big.setGravity(Gravity.CENTER);
        tile.addView(big);
        TextView small = LudoUi.text(this, label, 8, LudoRoyalUi.LILAC, true);
        small.setGravity(Gravity.CENTER);
        tile.addView(small);
        // Width 0 with weight 1 makes the four tiles split the row equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        // Only tiles after the first get a left margin, so gaps fall between tiles and not at the
        // row's edge.
        if (parent.getChildCount() > 0) lp.leftMargin = LudoUi.dp(this, 6);
        parent.addView(tile, lp);
    }

    private void section(String title) {
        TextView heading = LudoUi.text(this, title, 10, LudoUi.GOLD_LIGHT, true);
        heading.setLetterSpacing(0.1f);
        heading.setPadding(0, LudoUi.dp(this, 18), 0, LudoUi.dp(this, 7));
        content.addView(heading);
    }

    private LinearLayout row(String title, String detail, String chip, int chipColor) {
        return LudoRoyalUi.row(this, LudoUi.text(this, title, 12, LudoUi.TEXT, true),
                LudoUi.text(this, detail, 9.5f, LudoUi.MUTED, false),
                LudoUi.chip(this, chip, chipColor), new LinearLayout.LayoutParams(-2, -2));
    }

    @Override protected void onDestroy() {
        // shutdownNow drops queued fetches and interrupts a running one before the activity is
        // torn down.
        io.shutdownNow();
        super.onDestroy();
    }
}
