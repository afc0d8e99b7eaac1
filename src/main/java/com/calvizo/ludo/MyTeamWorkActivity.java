/*
 * Shows the signed-in official's team and reloads it every 7 seconds while the screen is in front.
 * Each load first reads /api/official/me. A "tag" of "agency" fetches /api/official/my-agency and
 * draws host rows through renderAgency and hostRow; any other tag fetches /api/official/tree and
 * draws indented member rows through renderTeam and treeRow. The loading flag, together with the
 * single worker thread, keeps at most one fetch in flight. onResume and onPause start and stop the
 * self-reposting refresh Runnable, and onDestroy clears the handler and stops the executor.
 */
package com.calvizo.ludo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full downline team with network level, coins and work counts plus agency host performance.
 */
public class MyTeamWorkActivity extends BaseActivity {
    /**
     * Background jobs run strictly one after another on this single thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that drives the 7-second refresh loop.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    /**
     * Recomputed from the "me" response on every successful load, so it follows a change in the
     * user's tag.
     */
    private boolean agencyView = false;
    /**
     * Set before a fetch is submitted and cleared only on the UI thread, so a call to load() that
     * overlaps a running fetch returns immediately instead of queueing a second one.
     */
    private boolean loading = false;
    private final Runnable refresh = new Runnable() {
        // The Runnable reposts itself after each run, forming a loop that ends once the activity
        // is finishing or destroyed, or when onPause removes it.
        @Override public void run() { if (!isFinishing() && !isDestroyed()) { load(false); ui.postDelayed(this, 7000); } }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = OfficialUi.screen(this);
        root.addView(OfficialUi.header(this, "MY TEAM", "Your complete official team · live details and work"));
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        content = OfficialUi.content(this);
        scroll.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        // Only this first load shows the placeholder. The onResume that follows creation calls
        // load(false), which returns at once because this fetch has already set loading.
        load(true);
    }

    /**
     * Pending callbacks are removed before posting, so resuming twice never starts two refresh
     * loops; the immediate silent load brings data up to date on return.
     */
    @Override protected void onResume() { super.onResume(); ui.removeCallbacks(refresh); ui.postDelayed(refresh, 7000); load(false); }
    @Override protected void onPause() { super.onPause(); ui.removeCallbacks(refresh); }

    private void load(boolean showLoading) {
        if (loading) return;
        loading = true;
        // Later reloads leave the old rows on screen until new data replaces them, so the list
        // does not flash back to "Loading team…" every 7 seconds.
        if (showLoading) { content.removeAllViews(); content.addView(OfficialUi.text(this, "Loading team…", 13, ThemeColors.TEXT_MUTED, false)); }
        io.execute(() -> {
            JSONObject me = null; JSONObject agency = null; JSONArray team = null; String error = null;
            try {
                me = new JSONObject(ApiClient.getStrict("/api/official/me"));
                // The tag picks which second endpoint is called; only one of agency and team can
                // end up non-null.
                String tag = me.optString("tag", "");
                if ("agency".equals(tag)) { agency = new JSONObject(ApiClient.getStrict("/api/official/my-agency")); }
                else { team = new JSONObject(ApiClient.getStrict("/api/official/tree")).optJSONArray("tree"); }
            } catch (Exception e) { error = e.getMessage() == null ? "Could not load team" : e.getMessage(); }
            JSONObject fMe = me; JSONObject fAgency = agency; JSONArray fTeam = team; String fError = error;
            runOnUiThread(() -> {
                // The flag is cleared before the destroyed check, so it is reset on every path.
                loading = false;
                if (isFinishing() || isDestroyed()) return;
                // A failed background refresh keeps the last good content; errors are shown only
                // for a load that began with the placeholder.
                if (fError != null && !showLoading) return;
                content.removeAllViews();
                if (fMe == null || fError != null) { content.addView(message(fError == null ? "Could not load team." : fError)); return; }
                agencyView = "agency".equals(fMe.optString("tag", ""));
                if (agencyView) renderAgency(fAgency); else renderTeam(fTeam);
            });
        });
    }

    private void renderAgency(JSONObject res) {
        // A null response falls through to "Agency not found.", the same as a response without an
        // "agency" object.
        JSONObject agency = res == null ? null : res.optJSONObject("agency");
        JSONArray hosts = res == null ? null : res.optJSONArray("hosts");
        if (agency == null) { content.addView(message("Agency not found.")); return; }
        LinearLayout head = OfficialUi.card(this);
        TextView kicker = OfficialUi.text(this, "MY AGENCY", 9.5f, ThemeColors.GOLD_BRIGHT, true);
        kicker.setLetterSpacing(0.14f); head.addView(kicker);
        head.addView(OfficialUi.text(this, agency.optString("name", "Agency"), 21, 0xFFFFFFFF, true));
        TextView count = OfficialUi.text(this, (hosts == null ? 0 : hosts.length()) + " hosts · auto-updated", 11, ThemeColors.CYAN_BRIGHT, false);
        count.setPadding(0, OfficialUi.dp(this, 4), 0, 0); head.addView(count); content.addView(head);
        // The header card stays on screen even when there are no hosts; the message is added below
        // it.
        if (hosts == null || hosts.length() == 0) { content.addView(message("No hosts have joined your agency yet.")); return; }
        for (int i = 0; i < hosts.length(); i++) {
            JSONObject host = hosts.optJSONObject(i);
            if (host != null) content.addView(hostRow(host));
        }
    }

    /** Full downline team: every ID added under this official user, with its own team and details. */
    private void renderTeam(JSONArray team) {
        if (team == null || team.length() == 0) {
            content.addView(message("No team members are assigned under this ID yet."));
            return;
        }
        LinearLayout head = OfficialUi.card(this);
        TextView h = OfficialUi.text(this, "MY DOWNLINE TEAM  " + team.length(), 10, ThemeColors.CYAN_BRIGHT, true);
        h.setLetterSpacing(0.12f); head.addView(h);
        head.addView(OfficialUi.text(this, "Every ID added under you, with their own team and work.", 12, ThemeColors.TEXT_MUTED, false));
        content.addView(head);
        for (int i = 0; i < team.length(); i++) {
            JSONObject u = team.optJSONObject(i);
            if (u != null) content.addView(treeRow(u));
        }
    }

    /**
     * Depth is clamped to 0–8 and adds 18 dp of left padding per level on top of 10 dp. For
     * example, depth 3 gives 10 + 54 = 64 dp, and any depth over 8 stops at 154 dp.
     */
    private LinearLayout treeRow(JSONObject u) {
        String uid = u.optString("id", "");
        // Display name falls back from "name" to "username" to "Member", and the shown ID falls
        // back from "userIdNum" to the internal "id".
        String name = u.optString("name", u.optString("username", "Member"));
        String idNum = u.optString("userIdNum", uid);
        int depth = Math.max(0, Math.min(8, u.optInt("depth", 0)));
        LinearLayout card = OfficialUi.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(OfficialUi.dp(this, 10 + depth * 18), OfficialUi.dp(this, 9), OfficialUi.dp(this, 10), OfficialUi.dp(this, 9));
        // The tap opens the profile only when the row has an "id"; rows without one ignore taps.
        card.setOnClickListener(v -> { if (!uid.isEmpty()) startActivity(new Intent(this, ProfileActivity.class).putExtra("userId", uid)); });
        CircleAvatar photo = new CircleAvatar(this);
        photo.setAvatar(name, u.optString("avatarUrl", ""));
        card.addView(photo, new LinearLayout.LayoutParams(OfficialUi.dp(this, 48), OfficialUi.dp(this, 48)));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL); col.setPadding(OfficialUi.dp(this, 11), 0, 0, 0);
        LinearLayout nameRow = new LinearLayout(this); nameRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView n = OfficialUi.text(this, name, 15, 0xFFFFFFFF, true); n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END);
        // The name takes the remaining width with weight 1, so a long name is cut with an ellipsis
        // and the ONLINE badge stays visible.
        nameRow.addView(n, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (u.optBoolean("online")) nameRow.addView(OfficialUi.text(this, "ONLINE", 8.5f, ThemeColors.GREEN_ONLINE, true));
        col.addView(nameRow);
        col.addView(OfficialUi.text(this, "ID " + idNum, 11, ThemeColors.TEXT_MUTED, false));
        String tag = u.optString("officialTag", ""); 
        if (!tag.isEmpty()) { LinearLayout tagWrap = new LinearLayout(this); tagWrap.setPadding(0, OfficialUi.dp(this, 4), 0, 0); tagWrap.addView(OfficialUi.tagPill(this, tag)); col.addView(tagWrap); }
        int level = u.optInt("level", 0);
        long coins = u.optLong("coins", 0L);
        int direct = u.optInt("directCount", 0);
        // For example, level 12, 2,500,000 coins and 3 direct members give "LV 12 · 2.5M coins · 3
        // direct"; the direct part is dropped when the count is 0.
        String detail = "LV " + level + "  ·  " + compact(coins) + " coins";
        if (direct > 0) detail += "  ·  " + direct + " direct";
        col.addView(OfficialUi.text(this, detail, 10.5f, ThemeColors.CYAN_BRIGHT, true));
        card.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return Ui.margin(this, card, 0, OfficialUi.dp(this, 7));
    }

    private LinearLayout hostRow(JSONObject host) {
        String uid = host.optString("id", "");
        String idNum = host.optString("userIdNum", uid);
        String name = host.optString("displayName", host.optString("username", "Host"));
        // Prefers "diamondsReceived", then "diamonds", then 0.
        long received = host.optLong("diamondsReceived", host.optLong("diamonds", 0));
        LinearLayout card = OfficialUi.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setOnClickListener(v -> { if (!uid.isEmpty()) startActivity(new Intent(this, ProfileActivity.class).putExtra("userId", uid)); });
        // Only frameId "gold_crown_host" gets the crown. The holder then grows to
        // CrownFrame.sizeFor(picture), and the 54 dp avatar is offset inside it by leftFor/topFor
        // instead of being centred.
        boolean crownFrame = "gold_crown_host".equals(host.optString("frameId", ""));
        int picture = OfficialUi.dp(this, 54);
        int holderPx = crownFrame ? CrownFrame.sizeFor(picture) : picture;
        FrameLayout avatarBox = new FrameLayout(this);
        // Turned off so children are not clipped to the box's bounds.
        avatarBox.setClipChildren(false);
        FrameLayout.LayoutParams ap = crownFrame
                ? new FrameLayout.LayoutParams(picture, picture)
                : new FrameLayout.LayoutParams(picture, picture, Gravity.CENTER);
        if (crownFrame) {
            ap.leftMargin = CrownFrame.leftFor(holderPx, picture);
            ap.topMargin = CrownFrame.topFor(holderPx, picture);
        }
        avatarBox.addView(OfficialUi.avatar(this, name, host.optString("avatarUrl", ""), 54), ap);
        // Added after the avatar, so the crown draws on top of the picture.
        if (crownFrame) avatarBox.addView(CrownFrame.view(this), new FrameLayout.LayoutParams(holderPx, holderPx));
        card.addView(avatarBox, new LinearLayout.LayoutParams(holderPx, holderPx));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL); col.setPadding(OfficialUi.dp(this, 12), 0, 0, 0);
        TextView n = OfficialUi.text(this, name, 16, 0xFFFFFFFF, true); n.setSingleLine(true); col.addView(n);
        LinearLayout idRow = new LinearLayout(this); idRow.setGravity(Gravity.CENTER_VERTICAL); idRow.setPadding(0, OfficialUi.dp(this, 3), 0, 0);
        TextView id = OfficialUi.text(this, "ID " + idNum, 11.5f, ThemeColors.TEXT_MUTED, false); idRow.addView(id);
        // The copy button copies idNum, which is the internal id when "userIdNum" is missing.
        ImageView copy = new ImageView(this); copy.setImageResource(R.drawable.ic_ludo_copy); copy.setColorFilter(ThemeColors.GOLD_BRIGHT); copy.setPadding(OfficialUi.dp(this, 5), OfficialUi.dp(this, 5), OfficialUi.dp(this, 5), OfficialUi.dp(this, 5)); copy.setContentDescription("Copy ID"); copy.setOnClickListener(v -> copyId(idNum));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(OfficialUi.dp(this, 30), OfficialUi.dp(this, 30)); cp.leftMargin = OfficialUi.dp(this, 6); idRow.addView(copy, cp); col.addView(idRow);
        TextView diamonds = OfficialUi.text(this, "💎 " + FormatUtil.formatNumber(received) + " diamonds received", 11.5f, ThemeColors.CYAN_BRIGHT, true); diamonds.setPadding(0, OfficialUi.dp(this, 5), 0, 0); col.addView(diamonds);
        int days = host.optInt("days", 0), hours = host.optInt("hours", 0), minutes = host.optInt("minutes", 0);
        TextView duration = OfficialUi.text(this, "⏱ " + durationText(days, hours, minutes) + " in your agency", 10.5f, ThemeColors.TEXT_MUTED, false); duration.setPadding(0, OfficialUi.dp(this, 3), 0, 0); col.addView(duration);
        JSONObject week = host.optJSONObject("week");
        if (week != null) {
            // Required days and target are floored at 1, with defaults of 5 days and 2,000,000.
            int weekValid = week.optInt("validDaysDone", 0), weekRequired = Math.max(1, week.optInt("validDaysRequired", 5));
            long income = week.optLong("income", 0L), target = Math.max(1L, week.optLong("target", 2000000L));
            boolean targetDone = week.optBoolean("targetComplete", false), validDone = week.optBoolean("validDaysComplete", false);
            double salary = week.optDouble("salaryUsd", 0);
            TextView weekLine = OfficialUi.text(this, "🎯 " + compact(income) + " / " + compact(target) + "  ·  " + weekValid + "/" + weekRequired + " valid days", 10.5f, ThemeColors.GOLD_BRIGHT, true); weekLine.setPadding(0, OfficialUi.dp(this, 3), 0, 0); col.addView(weekLine);
            // Missing valid days outranks the target state. For example, validDaysComplete true,
            // targetComplete true and salaryUsd 150.0 give "TARGET COMPLETE · $150" in green,
            // while validDaysComplete false shows the red "NO VALID DAYS" text whatever the
            // target.
            String status = !validDone ? "NO VALID DAYS · NO TARGET" : targetDone ? "TARGET COMPLETE · $" + salaryText(salary) : "TARGET PENDING";
            TextView st = OfficialUi.text(this, status, 9.5f, !validDone ? ThemeColors.RED_ERROR : targetDone ? ThemeColors.GREEN_ONLINE : ThemeColors.CYAN_BRIGHT, true); st.setPadding(0, OfficialUi.dp(this, 2), 0, 0); col.addView(st);
            TextView live = OfficialUi.text(this, "⏱ Weekly live: " + week.optString("totalLiveLabel", "0h 0m"), 9.5f, ThemeColors.TEXT_MUTED, false); live.setPadding(0, OfficialUi.dp(this, 2), 0, 0); col.addView(live);
        }
        card.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(OfficialUi.text(this, "HOST", 9, ThemeColors.GREEN_ONLINE, true));
        return Ui.margin(this, card, 0, OfficialUi.dp(this, 8));
    }

    /**
     * From one million up, the value is shown with one decimal unless it is whole: 2,500,000 gives
     * "2.5M" and 3,000,000 gives "3M". Thousands are truncated, so 1,999 gives "1K" and 999,999
     * gives "999K". Values below 1,000 print as is, and negatives print as "0".
     */
    private String compact(long value) {
        if (value >= 1_000_000L) { double m = value / 1_000_000d; return (m == Math.floor(m) ? String.valueOf((long)m) : String.format(Locale.US, "%.1f", m)) + "M"; }
        if (value >= 1000L) return (value / 1000L) + "K"; return String.valueOf(Math.max(0, value));
    }

    /**
     * Whole amounts drop the decimal (150.0 gives "150"); others keep one place (12.5 gives
     * "12.5").
     */
    private String salaryText(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }

    /**
     * Zero parts are skipped, so 1 day, 0 h and 5 min gives "1 day 5m", and all zeros give "just
     * now"; the final trim removes the trailing space left by, for example, "2 days ".
     */
    private String durationText(int days, int hours, int minutes) {
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append(days == 1 ? " day " : " days ");
        if (hours > 0) out.append(hours).append("h ");
        if (minutes > 0) out.append(minutes).append("m");
        if (out.length() == 0) out.append("just now");
        return out.toString().trim();
    }

    /**
     * An empty ID does nothing, and the confirmation toast appears only when the clipboard service
     * is available.
     */
    private void copyId(String id) {
        if (id == null || id.isEmpty()) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("WaraChat ID", id)); ApiClient.toast(this, "ID copied · " + id); }
    }

    /**
     * Same centred, muted status card used for load errors and empty lists.
     */
    private LinearLayout message(String text) { LinearLayout card = OfficialUi.card(this); TextView t = OfficialUi.text(this, text, 13, ThemeColors.TEXT_MUTED, false); t.setGravity(Gravity.CENTER); t.setPadding(0, OfficialUi.dp(this, 12), 0, OfficialUi.dp(this, 12)); card.addView(t); return card; }
    /**
     * removeCallbacksAndMessages(null) stops the refresh loop, and shutdownNow interrupts a
     * running fetch; a result already posted is still dropped by the isDestroyed check.
     */
    @Override protected void onDestroy() { super.onDestroy(); ui.removeCallbacksAndMessages(null); io.shutdownNow(); }
}
