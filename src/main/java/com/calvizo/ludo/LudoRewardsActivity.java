/*
 * Shows the player's Ludo daily streak, missions and season pass as three tabs over one hub object
 * fetched from the server. Each resume refetches the hub on a single worker thread and then
 * redraws the open tab on the UI thread. A tab press only changes the tab index and redraws from
 * the hub already held. Claiming posts to the server, shows the result as a toast and refetches
 * the hub so the buttons show the new state.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ludo rewards, opened on the tab named by the int extra "ludo_rewards_tab" (0 daily, 1 missions, 2 season pass). */
public class LudoRewardsActivity extends BaseActivity {
    /**
     * Button labels; their order fixes the tab indices that render and the intent extra use.
     */
    private static final String[] TABS = {"DAILY", "MISSIONS", "SEASON"};
    /**
     * One worker runs loads and claims in order, off the UI thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final TextView[] tabButtons = new TextView[TABS.length];
    private LinearLayout content;
    /**
     * Last hub from the server; null until the first load succeeds, so render shows the loading
     * line.
     */
    private JSONObject hub;
    private int tab;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        // Clamps the extra into 0..2, so an extra of 5 opens the season tab and -1 opens the daily
        // tab.
        tab = Math.max(0, Math.min(TABS.length - 1, getIntent().getIntExtra("ludo_rewards_tab", 0)));
        LinearLayout root = LudoRoyalUi.page(this, "LUDO REWARDS", "DAILY  ·  MISSIONS  ·  SEASON PASS");
        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            TextView button = LudoUi.button(this, TABS[i], false);
            button.setOnClickListener(v -> { tab = index; render(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LudoUi.dp(this, 40), 1);
            if (i > 0) lp.leftMargin = LudoUi.dp(this, 6);
            tabs.addView(button, lp);
            tabButtons[i] = button;
        }
        root.addView(tabs);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, LudoUi.dp(this, 12), 0, 0);
        root.addView(content);
        // Runs before any hub exists, so the first frame styles the tabs and shows the loading
        // line.
        render();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up progress made in matches played while this screen was
        // away.
        load();
    }

    private void load() {
        io.execute(() -> {
            JSONObject data = null;
            // Any failure leaves data null, and the UI step reports that with a toast instead of
            // clearing the current hub.
            try { data = new JSONObject(ApiClient.getStrict("/api/ludo/hub")); } catch (Exception ignored) {}
            final JSONObject loaded = data;
            runOnUiThread(() -> {
                // The fetch can finish after the screen closed; drawing into a finished activity
                // is skipped.
                if (isFinishing() || isDestroyed()) return;
                if (loaded == null) Toast.makeText(this, "Could not load your rewards", Toast.LENGTH_SHORT).show();
                else { hub = loaded; render(); }
            });
        });
    }

    /** Claims the daily reward (id null) or a mission, then reloads the hub. */
    private void claim(String type, String id) {
        io.execute(() -> {
            String message;
            try {
                // The body is {"type":"daily"} for the streak, or {"type":"mission","id":...} for
                // a mission.
                JSONObject body = new JSONObject().put("type", type);
                if (id != null) body.put("id", id);
                JSONObject r = new JSONObject(ApiClient.postStrict("/api/ludo/rewards/claim", body));
                message = "+" + r.optInt("xp", 0) + " XP";
            } catch (ApiClient.ApiException e) {
                // A server refusal shows its own message; other failures get the generic text.
                message = e.getMessage() == null ? "Could not claim the reward" : e.getMessage();
            } catch (Exception e) {
                message = "Could not claim the reward";
            }
            final String text = message;
            // Reloads even after a failure, so the screen matches the server's view of what is
            // claimed.
            runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); load(); });
        });
    }

    private void render() {
        for (int i = 0; i < tabButtons.length; i++) {
            // Only the selected tab is gold, with dark text; the others are panels with gold text.
            tabButtons[i].setBackground(LudoUi.card(this, i == tab ? LudoUi.GOLD : LudoUi.PANEL, 12, i == tab ? LudoUi.GOLD_LIGHT : LudoUi.BORDER));
            tabButtons[i].setTextColor(i == tab ? LudoUi.BG : LudoUi.GOLD_LIGHT);
        }
        content.removeAllViews();
        if (hub == null) { content.addView(LudoUi.text(this, "Loading rewards...", 11, LudoUi.MUTED, false)); return; }
        // Tab 0 is daily, tab 1 missions and tab 2 the season; a missing section draws as empty
        // defaults.
        if (tab == 0) renderDaily(hub.optJSONObject("daily"));
        else if (tab == 1) renderMissions(hub.optJSONArray("missions"));
        else renderSeason(hub.optJSONObject("season"));
    }

    private void renderDaily(JSONObject daily) {
        if (daily == null) daily = new JSONObject();
        int streak = daily.optInt("streak", 0);
        boolean claimed = daily.optBoolean("claimedToday", false);
        content.addView(title("7-DAY STREAK", "Claim XP every day. Missing a day starts the streak again."));
        LinearLayout days = new LinearLayout(this);
        days.setOrientation(LinearLayout.HORIZONTAL);
        // The server may set the ladder length; it is 7 days by default.
        for (int d = 1; d <= daily.optInt("days", 7); d++) {
            // Days up to the streak are filled gold; with a streak of 3, D1 to D3 are gold and D4
            // on are panels.
            boolean done = d <= streak;
            // The label's XP is 20 times the day, e.g. D4 shows 80 XP.
            TextView day = LudoUi.text(this, "D" + d + "\n" + (20 * d) + " XP", 9, done ? LudoUi.BG : LudoUi.GOLD_LIGHT, true);
            day.setGravity(Gravity.CENTER);
            day.setPadding(0, LudoUi.dp(this, 8), 0, LudoUi.dp(this, 8));
            day.setBackground(LudoUi.card(this, done ? LudoUi.GOLD : LudoUi.PANEL, 10, done ? LudoUi.GOLD_LIGHT : LudoUi.BORDER));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (d > 1) lp.leftMargin = LudoUi.dp(this, 4);
            days.addView(day, lp);
        }
        content.addView(days);
        TextView button = LudoUi.button(this, claimed ? "CLAIMED TODAY" : "CLAIM " + daily.optInt("nextXp", 20) + " XP", !claimed);
        // Once claimed today the button is disabled and dimmed, so its click never fires.
        button.setEnabled(!claimed);
        button.setAlpha(claimed ? .6f : 1f);
        button.setOnClickListener(v -> claim("daily", null));
        content.addView(button, spaced(48));
    }

    private void renderMissions(JSONArray missions) {
        content.addView(title("MISSIONS", "Play and win matches for bonus XP."));
        for (int i = 0; missions != null && i < missions.length(); i++) {
            JSONObject m = missions.optJSONObject(i);
            if (m == null) continue;
            // A goal below 1 is raised to 1, so the ratio text never shows a zero goal.
            int goal = Math.max(1, m.optInt("goal", 1));
            int progress = m.optInt("progress", 0);
            boolean claimed = m.optBoolean("claimed", false);
            // With goal 5 and progress 5 an unclaimed mission shows CLAIM; at 3/5 it shows IN
            // PROGRESS and stays disabled.
            boolean ready = progress >= goal && !claimed;
            TextView action = LudoUi.button(this, claimed ? "DONE" : ready ? "CLAIM" : "IN PROGRESS", ready);
            action.setTextSize(9.5f);
            action.setEnabled(ready);
            action.setAlpha(ready ? 1f : .6f);
            // Only a ready row's button is enabled, so only it can send the claim.
            action.setOnClickListener(v -> claim("mission", m.optString("id", "")));
            content.addView(LudoRoyalUi.row(this, LudoUi.text(this, m.optString("title", ""), 12, LudoUi.TEXT, true),
                    LudoUi.text(this, progress + "/" + goal + "  ·  +" + m.optInt("xp", 0) + " XP", 9.5f, LudoUi.MUTED, false),
                    action, new LinearLayout.LayoutParams(LudoUi.dp(this, 104), LudoUi.dp(this, 38))));
        }
    }

    private void renderSeason(JSONObject season) {
        if (season == null) season = new JSONObject();
        content.addView(title(season.optString("name", "SEASON"), "Climb the monthly Ludo XP ladder."));
        TextView tier = LudoUi.text(this, "TIER " + season.optInt("tier", 1) + " OF " + season.optInt("tiers", 10), 20, LudoRoyalUi.GOLD_LIGHT, true);
        content.addView(tier);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of at least 1 keeps the bar valid when the server sends 0; 50 of 200 XP fills
        // a quarter.
        bar.setMax(Math.max(1, season.optInt("nextTierXp", 200)));
        bar.setProgress(season.optInt("tierXp", 0));
        content.addView(bar, spaced(14));
        content.addView(LudoUi.text(this, season.optInt("tierXp", 0) + " / " + season.optInt("nextTierXp", 200)
                + " XP to the next tier  ·  " + season.optInt("xp", 0) + " XP this season", 10, LudoRoyalUi.LILAC, false));
    }

    /**
     * Heading in spaced gold over a muted line, with 10 dp below the pair.
     */
    private View title(String heading, String sub) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, 0, 0, LudoUi.dp(this, 10));
        TextView h = LudoUi.text(this, heading, 14, LudoRoyalUi.GOLD, true);
        h.setLetterSpacing(0.08f);
        box.addView(h);
        box.addView(LudoUi.text(this, sub, 10, LudoUi.MUTED, false));
        return box;
    }

    /**
     * Full width at a fixed height, set 12 dp below the view above.
     */
    private LinearLayout.LayoutParams spaced(int heightDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, LudoUi.dp(this, heightDp));
        lp.topMargin = LudoUi.dp(this, 12);
        return lp;
    }

    @Override protected void onDestroy() {
        // Stops queued work; a task that still finishes is caught by its isFinishing check.
        io.shutdownNow();
        super.onDestroy();
    }
}
