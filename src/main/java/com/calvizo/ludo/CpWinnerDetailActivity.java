/*
 * Shows one monthly couple-winner record that the caller passes as a JSON string in the intent.
 * The page is a themed header above a scrolling column holding a hero card and a card of
 * label/value rows. If the extra does not parse, the page shows only an unavailable notice.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class CpWinnerDetailActivity extends BaseActivity {
  /**
   * Intent extra key; its value must be the winner record serialized as a JSON string.
   */
  public static final String EXTRA_WINNER = "winner";
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b); Session.load(this);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
    root.addView(CpTheme.header(this, "ROYAL CP", "Winner Detail", this::finish));
    ScrollView sc = new ScrollView(this); LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
    // The scroll view gets height 0 with weight 1, so it fills the space below the header.
    page.setPadding(CpTheme.dp(this, 16), 0, CpTheme.dp(this, 16), CpTheme.dp(this, 28)); sc.addView(page); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
    // Any parse failure is swallowed and leaves w null, which the next step turns into the notice.
    JSONObject w = null; try { w = new JSONObject(getIntent().getStringExtra(EXTRA_WINNER)); } catch (Exception ignored) {}
    if (w == null) { page.addView(CpTheme.text(this, "Winner record unavailable.", 13, CpTheme.MUTED)); return; }
    // Rank 1 is gold, rank 2 cyan and every other rank ruby; a missing rank counts as 1.
    int rank = w.optInt("rank", 1); int color = rank == 1 ? CpTheme.GOLD : rank == 2 ? CpTheme.CYAN : CpTheme.RUBY;
    LinearLayout hero = CpTheme.card(this); hero.setGravity(Gravity.CENTER);
    TextView trophy = CpTheme.text(this, "♛", 62, color, true); trophy.setGravity(Gravity.CENTER); hero.addView(trophy);
    hero.addView(CpTheme.text(this, "MONTHLY CP WINNER", 9, CpTheme.GOLD_LIGHT, true));
    // A missing user object or name falls back to "User".
    JSONObject ua = w.optJSONObject("userA"), ub = w.optJSONObject("userB");
    String n1 = ua == null ? "User" : ua.optString("name", "User"), n2 = ub == null ? "User" : ub.optString("name", "User");
    hero.addView(CpTheme.text(this, n1 + "  ♥  " + n2, 20, CpTheme.TEXT, true));
    hero.addView(CpTheme.text(this, w.optString("month") + " · Rank #" + rank, 13, color, true));
    // optString without a fallback gives "" for missing keys, so a missing scope shows as empty,
    // and the country code is added only when set.
    hero.addView(CpTheme.text(this, w.optString("scope").toUpperCase() + (w.optString("countryCode").isEmpty() ? "" : " · " + w.optString("countryCode")), 11, CpTheme.MUTED));
    page.addView(hero);
    LinearLayout details = CpTheme.card(this); row(details, "Verified points", FormatUtil.formatNumber(w.optLong("score"))); row(details, "Reward", FormatUtil.formatNumber(w.optLong("rewardCoins")) + " coins");
    row(details, "Reward status", w.optString("status")); row(details, "Couple ID", w.optString("coupleId")); row(details, "Country", w.optString("countryCode").isEmpty() ? "Global / not set" : w.optString("countryCode"));
    page.addView(Ui.margin(this, details, CpTheme.dp(this, 12), 0));
    page.addView(CpTheme.text(this, "Hall of Fame records are immutable. Corrections require an audited admin workflow.", 11, CpTheme.MUTED));
  }
  /**
   * Each row puts the muted label in the weighted space and the bold value at the right edge.
   */
  private void row(LinearLayout card, String label, String value) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, CpTheme.dp(this,6), 0, CpTheme.dp(this,6)); row.addView(CpTheme.text(this, label, 12, CpTheme.MUTED), Ui.weight()); row.addView(CpTheme.text(this, value, 12, CpTheme.TEXT, true)); card.addView(row); }
}
