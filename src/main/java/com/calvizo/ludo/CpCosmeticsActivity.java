/*
 * Loads the couple cosmetics catalog, groups the items by category and lets the user equip
 * unlocked items. load() shows a placeholder and fetches on a single worker thread. render()
 * rebuilds the page on the main thread. equip() posts the chosen code and, on success, calls
 * load() again, so the whole page redraws from what the server reports. Answers that arrive after
 * the screen is destroyed are dropped by an isDestroyed check.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.view.Gravity;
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

/**
 * The couple wardrobe of frames, badges and titles (and hearts, entry effects and rings). Items
 * unlock with the couple's level; each category has one equipped slot, which the couple profile
 * reads back as equipped.me.
 */
public class CpCosmeticsActivity extends BaseActivity {
    /**
     * A single worker thread, so an equip request and the reload it triggers run in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Cleared and refilled by load() and render(). It holds only the current state.
     */
    private LinearLayout page;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "ROYAL CP", "Couple Wardrobe", this::finish));
        ScrollView sc = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CpTheme.dp(this, 16), 0, CpTheme.dp(this, 16), CpTheme.dp(this, 28)); sc.addView(page);
        // Zero height with weight 1 lets the scroll fill everything below the header.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        load();
    }

    private void load() {
        // Shown at once and replaced when render() runs.
        page.removeAllViews(); page.addView(CpTheme.text(this, "Loading wardrobe…", 12, CpTheme.MUTED));
        io.execute(() -> {
            JSONObject d = null;
            // Any network or parse failure leaves d null. render() turns null into the error text
            // and a retry button.
            try { d = new JSONObject(ApiClient.get("/api/cp/cosmetics")); } catch (Exception ignored) {}
            JSONObject data = d;
            // The answer can arrive after the activity is gone. Drawing is skipped then.
            runOnUiThread(() -> { if (!isDestroyed()) render(data); });
        });
    }

    /** Items are grouped by category in the order the server lists them. */
    private void render(JSONObject data) {
        page.removeAllViews();
        // Items are null in three cases: no body, "ok" not true, or no "items" array. A reply with
        // "ok" true but no items is therefore also shown as a failure.
        JSONArray items = data == null || !data.optBoolean("ok") ? null : data.optJSONArray("items");
        if (items == null) {
            // The server's "error" text is shown when it sends one, otherwise the generic message.
            page.addView(CpTheme.text(this, data == null ? "Could not load the wardrobe." : data.optString("error", "Could not load the wardrobe."), 13, CpTheme.MUTED));
            // Retry runs load() again, which puts the placeholder back first.
            LinearLayout retry = CpTheme.button(this, "RETRY", CpTheme.GOLD, CpTheme.RUBY, 0); retry.setOnClickListener(v -> load()); page.addView(Ui.margin(this, retry, CpTheme.dp(this, 10), 0));
            return;
        }
        // The level defaults to 1 when the reply has none.
        page.addView(CpTheme.text(this, "Couple level " + data.optInt("level", 1) + " · higher levels unlock more", 11, CpTheme.MUTED));
        // LinkedHashMap keeps categories in first-seen order. For example, items in the order
        // frame, badge, frame give a frame group of two followed by a badge group of one.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        // Null entries are skipped. An item without a category goes into a group keyed by an empty
        // string.
        for (int i = 0; i < items.length(); i++) { JSONObject it = items.optJSONObject(i); if (it != null) groups.computeIfAbsent(it.optString("category"), k -> new ArrayList<>()).add(it); }
        for (Map.Entry<String, List<JSONObject>> e : groups.entrySet()) {
            page.addView(Ui.margin(this, CpTheme.kicker(this, CpTheme.categoryLabel(e.getKey())), CpTheme.dp(this, 14), CpTheme.dp(this, 6)));
            for (JSONObject it : e.getValue()) page.addView(Ui.margin(this, itemCard(it), 0, CpTheme.dp(this, 8)));
        }
    }

    private LinearLayout itemCard(JSONObject it) {
        // One rarity colour is shared by the glyph and the rarity pill.
        int color = CpTheme.rarityColor(it.optString("rarity"));
        LinearLayout card = CpTheme.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        TextView glyph = CpTheme.text(this, CpTheme.cosmeticGlyph(it.optString("category")), 26, color, true); glyph.setGravity(Gravity.CENTER);
        card.addView(glyph, new LinearLayout.LayoutParams(CpTheme.dp(this, 46), CpTheme.dp(this, 46)));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(CpTheme.dp(this, 8), 0, 0, 0);
        // The item's code is shown when it has no name.
        col.addView(CpTheme.text(this, it.optString("name", it.optString("code")), 14, CpTheme.TEXT, true));
        LinearLayout tags = new LinearLayout(this); tags.addView(CpTheme.pill(this, it.optString("rarity").toUpperCase(), color)); col.addView(tags);
        card.addView(col, Ui.weight());
        // Equipped takes precedence, then locked, then the EQUIP button. An item marked both
        // equipped and locked still shows EQUIPPED.
        boolean equipped = it.optBoolean("equipped"), unlocked = it.optBoolean("unlocked");
        if (equipped) card.addView(CpTheme.pill(this, "EQUIPPED", CpTheme.GREEN));
        else if (!unlocked) card.addView(CpTheme.text(this, "Level " + it.optInt("level", 1), 11, CpTheme.MUTED, true));
        else { LinearLayout equip = CpTheme.button(this, "EQUIP", CpTheme.GOLD, CpTheme.RUBY, 0); equip.setOnClickListener(v -> equip(it.optString("code"))); card.addView(equip); }
        return card;
    }

    private void equip(String code) {
        io.execute(() -> {
            JSONObject res = null;
            // Only the item code is sent. A failure before the reply leaves res null.
            try { res = new JSONObject(ApiClient.post("/api/cp/cosmetics/equip", new JSONObject().put("code", code))); } catch (Exception ignored) {}
            JSONObject r = res;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // A full reload redraws every card, so the item that was equipped before in the
                // same category loses its pill as the server reports it.
                if (r != null && r.optBoolean("ok")) load();
                else ApiClient.toast(this, r == null ? "Could not equip" : r.optString("error", "Could not equip"));
            });
        });
    }

    /**
     * Stops the worker and drops any queued loads or equips.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
