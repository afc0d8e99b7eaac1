/*
 * Shows the user's owned cosmetic items as a two-column grid split into five tabbed sections, and
 * lets them equip or unequip an item by tapping its card. onCreate builds the fixed header, tab
 * row and scrolling grid, then load() fetches the inventory on a background thread and hands the
 * item list, equipped slots and per-section counts to the UI thread. buildTabs and render read
 * those fields together with the selected section code, so every change to them is followed by
 * rebuilding both. Equip and unequip requests go through the same single worker thread, toggle the
 * busy flag, and on success broadcast a profile change and reload the inventory.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class WardrobeActivity extends BaseActivity implements ProfileEvents.Listener {
    // Each entry: section code, title, fallback icon, comma-separated categories, accent colour.
    private static final String[][] SECTIONS = {
            {"badge", "Badge & Membership", "👑", "badge,vip,noble", "#FFC83D"},
            {"frame", "Avatar Frames", "🖼️", "frame", "#00D9FF"},
            {"bubble", "Chat Bubbles", "💬", "bubble", "#B47BFF"},
            {"entry", "Entrance Effects", "🚪", "entry", "#22C55E"},
            {"car", "Cars", "🚗", "car", "#FF7A9A"}
    };

    /**
     * One worker thread means the inventory fetch and equip calls run strictly in the order they
     * were submitted; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout tabsRow; private TextView sectionTitle; private TextView sectionSub; private ScrollView scroll; private LinearLayout grid;
    /**
     * equipped maps slot names (frame, bubble, entry, car, badge) to the equipped item code;
     * counts is keyed by section code, and a missing key means zero items.
     */
    private JSONObject equipped = new JSONObject(); private final List<JSONObject> items = new ArrayList<>(); private final Map<String, Integer> counts = new HashMap<>();
    /**
     * The initial "badge" value makes the first tab active; busy stays true while an equip or
     * unequip request is in flight and blocks card taps and tab switches.
     */
    private String section = "badge"; private boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets profile changes made elsewhere trigger onProfileChanged and a
        // reload; the matching unregister is in onDestroy.
        Session.load(this); ProfileEvents.register(this); CosmeticCatalog.preload(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(Lux.background(this));
        root.addView(header());
        HorizontalScrollView catScroll = new HorizontalScrollView(this); catScroll.setHorizontalScrollBarEnabled(false); catScroll.setVerticalScrollBarEnabled(false); catScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tabsRow = new LinearLayout(this); tabsRow.setPadding(dp(12), dp(5), dp(12), dp(3)); tabsRow.setGravity(Gravity.CENTER_VERTICAL); catScroll.addView(tabsRow);
        root.addView(catScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL); titleBox.setPadding(dp(16), dp(6), dp(16), dp(4));
        sectionTitle = text("MY COLLECTION", 12, ThemeColors.GOLD_BRIGHT, true); sectionTitle.setLetterSpacing(.12f); titleBox.addView(sectionTitle);
        sectionSub = text("Your premium collection", 10, ThemeColors.TEXT_MUTED); sectionSub.setPadding(0, dp(2), 0, 0); titleBox.addView(sectionSub);
        root.addView(titleBox);
        scroll = new ScrollView(this); scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false); scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        grid = new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); grid.setPadding(dp(12), dp(4), dp(12), dp(24)); scroll.addView(grid);
        // Zero height with weight 1 gives the scroll view all vertical space left below the
        // header, tabs and title block.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // buildTabs runs once before any data arrives, so the chips first appear without counts;
        // load fills in counts and items afterwards.
        setContentView(root); buildTabs(); load();
    }

    private LinearLayout header() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(10), dp(12), dp(14), dp(4));
        TextView back = text("‹", 31, ThemeColors.GOLD_BRIGHT, true); back.setGravity(Gravity.CENTER); back.setPadding(dp(5), 0, dp(9), dp(3)); back.setOnClickListener(v -> finish()); row.addView(back);
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        TextView k = text("PREMIUM WARDROBE", 9, Lux.lighten(Premium3D.GOLD, .2f), true); k.setLetterSpacing(.16f); titles.addView(k);
        TextView t = text("MY OUTFIT", 23, Color.WHITE, true); titles.addView(t); row.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView store = text("Store ›", 12, Color.BLACK, true); store.setPadding(dp(13), dp(8), dp(13), dp(8)); store.setBackground(Lux.glassGold(this, 18));
        // The store opens only when ComingSoon.gate returns false.
        store.setOnClickListener(v -> { if (!ComingSoon.gate(this, "Store")) startActivity(new Intent(this, StoreActivity.class)); }); row.addView(store);
        return row;
    }

    private void load() {
        if (io.isShutdown()) return;
        io.execute(() -> {
            JSONArray arr = new JSONArray(); JSONObject eq = new JSONObject();
            // Any failure here, whether a network error, malformed JSON or a null response turned
            // into "{}", leaves arr and eq empty, so the screen shows the empty state instead of
            // an error.
            try { JSONObject inv = new JSONObject(orEmptyJson(ApiClient.get("/api/inventory"))); JSONArray a = inv.optJSONArray("items"); if (a != null) arr = a; JSONObject e = inv.optJSONObject("equipped"); if (e != null) eq = e; } catch (Exception ignore) {}
            // Effectively final copies are needed so the UI-thread lambda can capture the results.
            JSONArray fa = arr; JSONObject feq = eq;
            runOnUiThread(() -> {
                // Clearing both collections before refilling keeps counts from accumulating across
                // repeated reloads.
                equipped = feq; items.clear(); counts.clear();
                // Each item adds one to every section whose categories it matches; for example
                // category "vip" increments only "badge". Null entries are skipped, and items
                // whose category fits no section are kept in items but never shown.
                for (int i = 0; i < fa.length(); i++) { JSONObject o = fa.optJSONObject(i); if (o == null) continue; items.add(o); String cat = o.optString("category", ""); for (String[] s : SECTIONS) if (sectionMatches(s, cat)) counts.put(s[0], (counts.containsKey(s[0]) ? counts.get(s[0]) : 0) + 1); }
                buildTabs(); render();
            });
        });
    }
    /**
     * Returns false for a null section, which render gets when the section code is unknown, so
     * nothing is listed. Example: "noble" matches the badge section but not the frame section.
     */
    private boolean sectionMatches(String[] section, String category) { if (section == null) return false; Set<String> cats = new HashSet<>(Arrays.asList(section[3].split(","))); if (cats.contains(category)) return true; return "badge".equals(section[0]) && ("vip".equals(category) || "noble".equals(category) || "badge".equals(category)); }

    private void buildTabs() {
        // Chips are recreated from scratch each time, so the old ones are removed first to avoid
        // duplicates.
        if (tabsRow == null) return; tabsRow.removeAllViews();
        for (String[] s : SECTIONS) {
            boolean active = s[0].equals(section);
            // The label gets two spaces and the count only when the section has items, e.g. "Cars
            // 3"; sections with no items show just the title.
            TextView chip = text(s[1] + (counts.containsKey(s[0]) ? "  " + counts.get(s[0]) : ""), 11, active ? Color.BLACK : ThemeColors.TEXT_SECONDARY, true);
            chip.setGravity(Gravity.CENTER); chip.setPadding(dp(12), dp(7), dp(12), dp(7));
            android.graphics.drawable.GradientDrawable bg;
            // The active chip uses a left-to-right gradient from the accent to a 25% darker shade;
            // inactive chips share one translucent fill with a thin light border.
            if (active) { int accent = Color.parseColor(s[4]); bg = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT, new int[]{accent, Lux.darken(accent, .25f)}); bg.setCornerRadius(dp(16)); }
            else bg = Lux.solid(0x332A1B4A, dp(16), 0x55FFFFFF, dp(1));
            chip.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin = dp(7); chip.setLayoutParams(lp);
            // Taps are ignored while a request is busy or when the tapped section is already
            // showing.
            chip.setOnClickListener(v -> { if (busy || s[0].equals(section)) return; section = s[0]; animateGridSwitch(); }); tabsRow.addView(chip);
        }
    }

    private void animateGridSwitch() {
        // Cancelling first stops rapid tab taps from stacking fades. After the 110 ms fade-out the
        // grid scrolls to the top, tabs are rebuilt to move the highlight, and the new content is
        // rendered, then reset to transparent and faded back in over 190 ms.
        grid.animate().cancel(); grid.animate().alpha(0f).translationY(dp(7)).setDuration(110).withEndAction(() -> { scroll.scrollTo(0, 0); buildTabs(); render(); grid.setAlpha(0f); grid.setTranslationY(dp(7)); grid.animate().alpha(1f).translationY(0f).setDuration(190).setInterpolator(new DecelerateInterpolator(1.4f)).start(); }).start();
    }

    private void render() {
        // The subtitle uses the cached count, e.g. 1 gives "1 premium item" and 3 gives "3 premium
        // items", and 0 invites a store visit.
        grid.removeAllViews(); String[] sec = sectionInfo(section); sectionTitle.setText(sec == null ? "MY COLLECTION" : sec[1].toUpperCase(Locale.US)); int count = counts.containsKey(section) ? counts.get(section) : 0; sectionSub.setText(count == 0 ? "No items owned — visit the Store" : count + (count == 1 ? " premium item" : " premium items"));
        LinearLayout row = null; int col = 0;
        for (JSONObject o : items) {
            if (!sectionMatches(sec, o.optString("category", ""))) continue;
            // A new row starts on every even column, so three matching items give rows [0,1] and
            // [2]; row is always set before its first use because col starts at 0.
            if (col % 2 == 0) { row = new LinearLayout(this); row.setGravity(Gravity.CENTER); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.bottomMargin = dp(10); grid.addView(row, rp); }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.leftMargin = dp(4); lp.rightMargin = dp(4); row.addView(itemBox(o), lp); col++;
        }
        // With an odd count, a weighted empty spacer fills the second column so the last card
        // keeps half width instead of stretching across the row.
        if (col > 0 && col % 2 == 1 && row != null) { View spacer = new View(this); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0, dp(1), 1); sp.leftMargin = dp(4); sp.rightMargin = dp(4); row.addView(spacer, sp); }
        // The fade here brings the grid back to full opacity after a successful equip or unequip,
        // which dimmed it to 0.55 and then reloaded.
        if (col == 0) grid.addView(emptyBox()); if (grid.getAlpha() < 1f) grid.animate().alpha(1f).translationY(0f).setDuration(180).start();
    }

    private String[] sectionInfo(String code) { for (String[] s : SECTIONS) if (s[0].equals(code)) return s; return null; }

    private View itemBox(JSONObject o) {
        // The accent comes from the rarity and falls back to the category's colour when the rarity
        // is unrecognised; e.g. "epic" gives purple, while "common" uses sectionAccent.
        String code = o.optString("code", ""); String category = o.optString("category", ""); String rarity = o.optString("rarity", "common"); boolean active = isEquipped(category, code); int accent = rarityColor(rarity); if (accent == ThemeColors.TEXT_MUTED) accent = sectionAccent(category);
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(dp(9), dp(11), dp(9), dp(10));
        // The gradient starts with the accent at alpha 58 when equipped or 32 otherwise, and ends
        // with the accent darkened by 82%.
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{withAlpha(accent, active ? 58 : 32), Lux.darken(accent, .82f)});
        // Equipped cards get a thicker, more opaque stroke and higher elevation to stand out.
        bg.setCornerRadius(dp(20)); bg.setStroke(dp(active ? 2 : 1), withAlpha(accent, active ? 235 : 135)); card.setBackground(bg); card.setElevation(dp(active ? 11 : 7)); card.setCameraDistance(dp(2600));
        // The touch listener returns false, so the card's click listener still fires.
        touchScale(card);
        LinearLayout.LayoutParams cp; boolean frameSection = "frame".equals(category);
        FrameLayout preview = new FrameLayout(this); preview.setClipChildren(false); preview.addView(previewFor(category, code, accent, o.optString("previewUrl", "")), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Frame previews get a fixed 140 dp square; other kinds take the full card width at 86 dp
        // tall.
        if (frameSection) { cp = new LinearLayout.LayoutParams(dp(140), dp(140)); } else { cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(86)); }
        cp.gravity = Gravity.CENTER_HORIZONTAL; card.addView(preview, cp);
        TextView id = text(code, 9.5f, withAlpha(Color.WHITE, 225), true); id.setGravity(Gravity.CENTER); id.setSingleLine(true); id.setEllipsize(TextUtils.TruncateAt.END); card.addView(id, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        TextView rar = text(rarity.toUpperCase(Locale.US), 8, accent, true); rar.setLetterSpacing(.12f); rar.setGravity(Gravity.CENTER); rar.setSingleLine(true); card.addView(rar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(13)));
        TextView action = text(active ? "EQUIPPED · TAP TO REMOVE" : "TAP TO EQUIP", 8.5f, active ? accent : withAlpha(Color.WHITE, 205), true); action.setGravity(Gravity.CENTER); action.setSingleLine(true); action.setEllipsize(TextUtils.TruncateAt.END); card.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(18)));
        // active is captured when the card is built; a successful request reloads and rebuilds the
        // cards, so the captured value stays current.
        card.setOnClickListener(v -> { if (active) unequip(category); else equip(code, category); }); return card;
    }

    private View previewFor(String category, String code, int accent, String previewUrl) {
        FrameLayout box = new FrameLayout(this); box.setClipChildren(false);
        // The catalog icon is used first; the section's fallback icon applies only when the
        // currently selected section matches this category.
        String icon = CosmeticCatalog.icon(code, "");
        if (icon.isEmpty()) for (String[] s : SECTIONS) if (s[0].equals(section) && sectionMatches(s, category)) { icon = s[2]; break; }
        // Frames get a FramePreviewView, bubbles get a pill using catalog colours that default to
        // the lightened and darkened accent, and everything else gets a large glyph with an
        // accent-coloured glow.
        if ("frame".equals(category)) { box.addView(new FramePreviewView(this, code, accent, previewUrl), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); }
        else if ("bubble".equals(category)) { TextView bubble = text(icon.isEmpty() ? "💬" : icon, 23, Color.WHITE); bubble.setGravity(Gravity.CENTER); android.graphics.drawable.GradientDrawable b = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{CosmeticCatalog.bubbleTop(code, Lux.lighten(accent, .2f)), CosmeticCatalog.bubbleBottom(code, Lux.darken(accent, .3f))}); b.setCornerRadius(dp(18)); bubble.setBackground(b); bubble.setPadding(dp(17), dp(9), dp(17), dp(9)); box.addView(bubble, new FrameLayout.LayoutParams(dp(90), dp(50), Gravity.CENTER)); }
        else { TextView i = text(icon.isEmpty() ? "🎁" : icon, 38, Color.WHITE); i.setGravity(Gravity.CENTER); i.setShadowLayer(dp(8), 0, 0, accent); box.addView(i, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)); }
        return box;
    }

    private View emptyBox() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER); card.setPadding(dp(18), dp(28), dp(18), dp(28));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{0x442A1B4A, 0xCC080D1F}); bg.setCornerRadius(dp(22)); bg.setStroke(dp(1), 0x66FFFFFF); card.setBackground(bg); card.setElevation(dp(7));
        card.addView(text("NOTHING OWNED HERE YET", 11, Premium3D.GOLD, true)); TextView sub = text("Visit the Royal Store to unlock this slot.", 12, ThemeColors.TEXT_MUTED); sub.setGravity(Gravity.CENTER); sub.setPadding(0, dp(7), 0, dp(12)); card.addView(sub);
        TextView go = text("OPEN STORE", 11, Color.BLACK, true); go.setGravity(Gravity.CENTER); go.setPadding(dp(16), dp(9), dp(16), dp(9)); go.setBackground(Lux.glassGold(this, 16)); go.setOnClickListener(v -> { if (!ComingSoon.gate(this, "Store")) startActivity(new Intent(this, StoreActivity.class)); }); card.addView(go); return card;
    }

    /**
     * vip, noble and badge all share the badge slot, where the code "none" never counts as
     * equipped; unknown categories are never equipped.
     */
    private boolean isEquipped(String category, String code) { switch (category == null ? "" : category) { case "frame": return code.equals(equipped.optString("frame", "")); case "bubble": return code.equals(equipped.optString("bubble", "")); case "entry": return code.equals(equipped.optString("entry", "")); case "car": return code.equals(equipped.optString("car", "")); case "vip": case "noble": case "badge": return code.equals(equipped.optString("badge", "")) && !"none".equals(code); default: return false; } }
    private void equip(String code, String category) {
        // The grid dims to 0.55 while the request runs and returns to full opacity on failure or
        // after the reload.
        if (busy) return; busy = true; grid.animate().alpha(.55f).setDuration(100).start();
        // Success requires "ok": true in the response; otherwise the server's error text or "Equip
        // failed" is shown, and an exception yields the connection message. On success the crown
        // is refreshed, frame changes are broadcast separately from other changes, and the
        // inventory is reloaded.
        io.execute(() -> { String error = null; try { JSONObject body = new JSONObject(); body.put("code", code); JSONObject res = new JSONObject(orEmptyJson(ApiClient.post("/api/inventory/equip", body))); if (!res.optBoolean("ok", false)) error = res.optString("error", "Equip failed"); } catch (Exception e) { error = "Equip failed — check your connection"; } String err = error; runOnUiThread(() -> { busy = false; ApiClient.toast(this, err == null ? "Equipped" : err); if (err == null) { FrameCatalog.refreshCrown(this); if ("frame".equals(category)) ProfileEvents.notifyFrameChanged(); else ProfileEvents.notifyChanged(); load(); } else grid.animate().alpha(1f).setDuration(160).start(); }); });
    }
    private void unequip(String category) {
        // The category maps to a slot the same way isEquipped does, and any category not listed
        // falls through to "frame".
        if (busy) return; busy = true; grid.animate().alpha(.55f).setDuration(100).start(); String slot = "bubble".equals(category) ? "bubble" : "entry".equals(category) ? "entry" : "car".equals(category) ? "car" : (("vip".equals(category) || "noble".equals(category) || "badge".equals(category)) ? "badge" : "frame");
        // Unlike equip, the request names the slot to clear rather than an item code.
        io.execute(() -> { String error = null; try { JSONObject body = new JSONObject(); body.put("slot", slot); JSONObject res = new JSONObject(orEmptyJson(ApiClient.post("/api/inventory/unequip", body))); if (!res.optBoolean("ok", false)) error = res.optString("error", "Unequip failed"); } catch (Exception e) { error = "Unequip failed — check your connection"; } String err = error; runOnUiThread(() -> { busy = false; ApiClient.toast(this, err == null ? "Unequipped" : err); if (err == null) { FrameCatalog.refreshCrown(this); if ("frame".equals(slot)) ProfileEvents.notifyFrameChanged(); else ProfileEvents.notifyChanged(); load(); } else grid.animate().alpha(1f).setDuration(160).start(); }); });
    }
    private void touchScale(View v) {
        // Returning false leaves the touch unconsumed so clicks still work; ACTION_CANCEL restores
        // the scale when a scroll takes over the gesture.
        v.setOnTouchListener((view, e) -> { switch (e.getActionMasked()) { case MotionEvent.ACTION_DOWN: view.animate().cancel(); view.animate().scaleX(.97f).scaleY(.97f).setDuration(80).start(); break; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: view.animate().scaleX(1f).scaleY(1f).setDuration(160).start(); break; } return false; });
    }
    private int sectionAccent(String category) { if ("frame".equals(category)) return ThemeColors.CYAN_BRIGHT; if ("bubble".equals(category)) return ThemeColors.PURPLE_BRIGHT; if ("entry".equals(category)) return ThemeColors.GREEN_ONLINE; if ("car".equals(category)) return Premium3D.PINK; return ThemeColors.GOLD_BRIGHT; }
    /**
     * Letter tiers and word names share colours, e.g. "SSR" and "legendary" both give orange;
     * anything else returns TEXT_MUTED, which itemBox reads as "no rarity colour".
     */
    private int rarityColor(String rarity) { switch (rarity == null ? "" : rarity) { case "SSS": case "mythic": return 0xFFFFD25A; case "SSR": case "legendary": return 0xFFFFB13B; case "SR": case "epic": return 0xFFB47BFF; case "rare": return 0xFF63E6FF; default: return ThemeColors.TEXT_MUTED; } }
    /**
     * Clamps alpha to 0..255 and replaces only the top byte; e.g. alpha 300 gives 0xFF over the
     * same RGB, and -5 gives 0x00.
     */
    private int withAlpha(int color, int alpha) { return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF); }
    private TextView text(String s, float size, int color) { return text(s, size, color, false); }
    private TextView text(String s, float size, int color, boolean bold) { TextView view = new TextView(this); view.setText(s); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(null, Typeface.BOLD); return view; }
    /**
     * Scales by screen density and rounds; e.g. density 2.75 turns dp(7) = 19.25 into 19 pixels.
     */
    private int dp(float dpValue) { return Math.round(getResources().getDisplayMetrics().density * dpValue); }
    /**
     * A null response becomes an empty object, so parsing yields missing fields and defaults
     * rather than an exception.
     */
    private String orEmptyJson(String s) { return s == null ? "{}" : s; }
    @Override public void onProfileChanged() { load(); }
    /**
     * Unregistering drops this activity from ProfileEvents; shutdownNow interrupts the running
     * task and discards queued ones.
     */
    @Override protected void onDestroy() { super.onDestroy(); ProfileEvents.unregister(this); io.shutdownNow(); }
}
