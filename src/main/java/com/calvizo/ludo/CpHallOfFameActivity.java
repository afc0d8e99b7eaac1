/*
 * Shows finalized monthly winners fetched from the hall-of-fame endpoint, grouped under month
 * headings beneath a strip of month filter tabs. load fetches on a background thread. On success
 * it stores the winners array, builds the tabs from the server's months list and calls render; on
 * any failure it shows an error with a retry button that calls load again. The selected month
 * lives in the month field, where an empty string means all months. Each tab click sets it,
 * rebuilds the tabs to move the highlight, and re-renders. render redraws the whole page from
 * winners every time, and each winner card opens a detail screen.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Archive of finalized monthly CP winners, grouped by month. */
public class CpHallOfFameActivity extends BaseActivity {
    private LinearLayout page;
    private LinearLayout monthTabs;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Holds the last successful winners list, so switching tabs only re-renders and never sends a
     * new request.
     */
    private JSONArray winners = new JSONArray();
    /**
     * Empty selects the ALL tab; otherwise only winners whose month string equals this value are
     * shown.
     */
    private String month = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "ROYAL CP", "Hall of Fame", this::finish));
        ScrollView sc = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CpTheme.dp(this, 14), 0, CpTheme.dp(this, 14), CpTheme.dp(this, 28)); sc.addView(page);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root);
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false);
        // The horizontal scroller holding the tabs is the first child of page; both load and
        // render clear page, and render adds this scroller back through monthTabs.getParent().
        monthTabs = new LinearLayout(this); monthTabs.setPadding(0, 0, 0, CpTheme.dp(this, 10)); hs.addView(monthTabs); page.addView(hs);
        load();
    }
    private void load() {
        // Clearing page here also detaches the tab scroller, so the loading text and the error
        // view appear without tabs until render runs.
        page.removeAllViews(); page.addView(CpTheme.text(this, "Loading Hall of Fame…", 12, CpTheme.MUTED));
        // Any exception, whether from the network or from JSON parsing, leaves data null and takes
        // the error branch below, as does a response whose ok flag is not true.
        io.execute(() -> { JSONObject data = null; try { data = new JSONObject(ApiClient.get("/api/cp/hall-of-fame")); } catch (Exception ignored) {} final JSONObject d = data;
            runOnUiThread(() -> { if (d != null && d.optBoolean("ok")) { winners = d.optJSONArray("winners") == null ? new JSONArray() : d.optJSONArray("winners"); buildMonthTabs(d.optJSONArray("months")); render(); }
                else { page.removeAllViews(); page.addView(CpTheme.text(this, "Could not load Hall of Fame.", 13, CpTheme.MUTED)); LinearLayout retry = CpTheme.button(this, "RETRY", CpTheme.GOLD, CpTheme.RUBY, 0); retry.setOnClickListener(v -> load()); page.addView(Ui.margin(this, retry, CpTheme.dp(this, 10), 0)); } });
        });
    }
    private void buildMonthTabs(JSONArray months) {
        // With no months from the server the strip stays empty and even the ALL tab is left out.
        monthTabs.removeAllViews(); java.util.List<String> ms = new java.util.ArrayList<>(); if (months != null) for (int i = 0; i < months.length(); i++) ms.add(months.optString(i)); if (ms.isEmpty()) return;
        // Each click rebuilds the whole strip from the same months array, so the active style
        // follows the new selection.
        TextView all = monthTab("ALL", month.isEmpty()); all.setOnClickListener(v -> { month = ""; buildMonthTabs(months); render(); }); monthTabs.addView(all);
        for (String m : ms) { TextView t = monthTab(m, m.equals(month)); t.setOnClickListener(v -> { month = m; buildMonthTabs(months); render(); }); monthTabs.addView(t); }
    }
    /**
     * The active tab gets the vibrant background at full opacity; the others get the glass
     * background at 70% alpha.
     */
    private TextView monthTab(String label, boolean active) { TextView t = CpTheme.text(this, label, 10, CpTheme.TEXT, true); t.setGravity(Gravity.CENTER); t.setPadding(CpTheme.dp(this, 14), CpTheme.dp(this, 8), CpTheme.dp(this, 14), CpTheme.dp(this, 8)); t.setBackground(active ? StatusUi.vibrantBg(this, CpTheme.GOLD, CpTheme.RUBY, 18) : Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.MUTED, 18)); t.setAlpha(active ? 1f : .70f); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = CpTheme.dp(this, 8); t.setLayoutParams(lp); return t; }
    private void render() {
        page.removeAllViews();
        // keep the month tab strip at the top of the page
        page.addView((View) monthTabs.getParent());
        // LinkedHashMap keeps months in the order of their first winner in the server array;
        // winners in months B, A, B give headings B then A.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (int i = 0; i < winners.length(); i++) { JSONObject w = winners.optJSONObject(i); if (w == null) continue; String m = w.optString("month", ""); if (!month.isEmpty() && !month.equals(m)) continue; groups.computeIfAbsent(m, k -> new ArrayList<>()).add(w); }
        // Reached when winners is empty or when no winner matches the selected month.
        if (groups.isEmpty()) { page.addView(CpTheme.text(this, "No finalized Hall of Fame winners yet.", 13, CpTheme.MUTED)); return; }
        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(0, CpTheme.dp(this, 12), 0, CpTheme.dp(this, 5));
            head.addView(CpTheme.text(this, e.getKey(), 18, CpTheme.GOLD_LIGHT, true), Ui.weight()); head.addView(CpTheme.text(this, e.getValue().size() + " winners", 10, CpTheme.MUTED)); page.addView(head);
            // Only the first three entries of each month become cards, while the heading counts
            // all of them; a month with five winners reads "5 winners" above three cards.
            List<JSONObject> list = e.getValue(); int n = Math.min(3, list.size()); for (int i = 0; i < n; i++) page.addView(Ui.margin(this, winnerCard(list.get(i)), 0, CpTheme.dp(this, 9)));
        }
    }
    private LinearLayout winnerCard(JSONObject w) {
        // A missing rank counts as 1. Rank 2 gets cyan and the ② medal, and any other rank, not
        // only 3, gets ruby and ③.
        int rank = w.optInt("rank", 1); int color = rank == 1 ? CpTheme.GOLD : rank == 2 ? CpTheme.CYAN : CpTheme.RUBY;
        LinearLayout card = CpTheme.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        TextView medal = CpTheme.text(this, rank == 1 ? "♛" : rank == 2 ? "②" : "③", 30, color, true); medal.setGravity(Gravity.CENTER); card.addView(medal, new LinearLayout.LayoutParams(CpTheme.dp(this, 48), CpTheme.dp(this, 48)));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(CpTheme.dp(this, 8), 0, 0, 0);
        // A missing user object or a missing name falls back to User on each side.
        JSONObject userA = w.optJSONObject("userA"), userB = w.optJSONObject("userB"); col.addView(CpTheme.text(this, (userA == null ? "User" : userA.optString("name", "User")) + "  ♥  " + (userB == null ? "User" : userB.optString("name", "User")), 14, CpTheme.TEXT, true));
        // The country part is added only when countryCode is non-empty; score and reward fall back
        // to 0 through optLong.
        col.addView(CpTheme.text(this, "Rank #" + rank + " · " + FormatUtil.formatNumber(w.optLong("score")) + " verified points", 10, CpTheme.MUTED)); col.addView(CpTheme.text(this, w.optString("scope").toUpperCase() + (w.optString("countryCode").isEmpty() ? "" : " · " + w.optString("countryCode")) + " · " + FormatUtil.formatNumber(w.optLong("rewardCoins")) + " coins", 10, color));
        // The winner is passed to the detail screen as its JSON string in the winner extra.
        card.addView(col, Ui.weight()); card.setOnClickListener(v -> startActivity(new Intent(this, CpWinnerDetailActivity.class).putExtra("winner", w.toString()))); return card;
    }
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
