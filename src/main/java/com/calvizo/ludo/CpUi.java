/*
 * Builds the couple-feature cards that go on profile pages. attachProfileCard fetches the couple
 * status and the signed-in user on a one-thread background executor. It then posts the results to
 * the main thread, where build picks a couple card, a recovery card or the invite card from
 * emptyCard, and appends it to the page. attachPartnerCard and attachInviteCard build their cards
 * right away from values the caller passes in. The static helpers turn slugs, recovery deadlines
 * and start timestamps into display text.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Couple Profile summary card shown on the user's own profile.
// Loads /api/cp/status + /api/auth/me and renders the card.
final class CpUi {

  private CpUi() {}

  static void attachProfileCard(final Activity a, final LinearLayout page) {
    // A new executor is made on every call and is shut down in the finally of the posted UI task,
    // so it lives only until this one card has been handled.
    ExecutorService io = Executors.newSingleThreadExecutor();
    Handler ui = new Handler(Looper.getMainLooper());
    io.execute(() -> {
      JSONObject data = null, me = null;
      try {
        // The responses come back in the same order as the paths; a null entry is skipped, and a
        // parse error keeps any value already assigned before it.
        String[] r = ApiClient.getMany("/api/cp/status", "/api/auth/me");
        if (r[0] != null) data = new JSONObject(r[0]);
        // me is set only when the second body holds a "user" object; otherwise it stays null and
        // build falls back to Session.
        if (r[1] != null && new JSONObject(r[1]).optJSONObject("user") != null) {
          me = new JSONObject(r[1]).optJSONObject("user");
        }
      } catch (Exception e) { /* non-fatal */ }
      final JSONObject fdata = data;
      final JSONObject fme = me;
      // Views are created and attached only on the main looper; the background thread only fetches
      // and parses.
      ui.post(() -> {
        try {
          // A missing status or "ok" false adds nothing to the page, but the finally still shuts
          // the executor down.
          if (fdata == null || !fdata.optBoolean("ok", false)) return; // render nothing on failure
          LinearLayout card = build(a, fdata, fme);
          if (card != null) page.addView(card);
        } finally { io.shutdownNow(); }
      });
    });
  }

  /**
   * Picks one of three layouts: a couple object gives the full card with level and XP; no couple
   * but a recovery object gives the recovery card; neither gives the invite card.
   */
  private static LinearLayout build(final Activity a, final JSONObject data, final JSONObject me) {
    JSONObject couple = data.optJSONObject("couple");
    // Married OR recovery-period profiles both show the CP card.
    JSONObject partnerForRecovery = null;
    boolean inRecovery = false;
    if (couple == null) {
      JSONObject recovery = data.optJSONObject("recovery");
      if (recovery != null) {
        inRecovery = true;
        partnerForRecovery = recovery.optJSONObject("partner");
      }
      if (recovery == null) return emptyCard(a); // free user: invite card
    }
    // During recovery the partner comes from recovery.partner instead of the top-level partner
    // key.
    JSONObject partner = inRecovery ? partnerForRecovery : data.optJSONObject("partner");
    JSONObject equipped = data.optJSONObject("equipped");
    // optJSONObject returns null for a missing or non-object key, so this and the next two steps
    // make sure later optString calls always have an object.
    JSONObject meEq = equipped == null ? new JSONObject() : equipped.optJSONObject("me");
    JSONObject peEq = equipped == null ? new JSONObject() : equipped.optJSONObject("partner");
    if (meEq == null) meEq = new JSONObject();
    if (peEq == null) peEq = new JSONObject();

    final LinearLayout card = Premium3D.card(a, Premium3D.PINK, Premium3D.PURPLE);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    Premium3D.press(card);
    card.setOnClickListener(v -> a.startActivity(new Intent(a, CoupleProfileActivity.class)));

    // My avatar with equipped frame.
    CircleAvatar av = new CircleAvatar(a);
    // An empty frame slug is passed when nothing is equipped; CpTheme.frameColor decides the ring
    // colour for it.
    av.setRing(CpTheme.frameColor(meEq.optString("frame", "")), 1.7f, 3);
    // Name fallback order is displayName, then username, then Session.name(); with no user object
    // the session name is used directly.
    String myName = me == null ? Session.name() : me.optString("displayName", me.optString("username", Session.name()));
    String myAv = me == null ? "" : me.optString("avatarUrl", "");
    av.setAvatar(myName == null ? "You" : myName, myAv);
    card.addView(av, new LinearLayout.LayoutParams(dp(a, 46), dp(a, 46)));

    // Heart / matching ring in the middle, tinted by equipped heart style.
    CpHeartView heart = new CpHeartView(a);
    String hs = meEq.optString("heart", "");
    // The heart style is matched by substring, so any slug containing "cyan" or "ruby" is
    // recoloured and any other keeps the view's default palette.
    if (hs.contains("cyan")) heart.setPalette(CpTheme.CYAN, CpTheme.PURPLE, 0xFFFFFFFF);
    else if (hs.contains("ruby")) heart.setPalette(CpTheme.RUBY, 0xFFFFB4BE, CpTheme.GOLD);
    card.addView(heart, new LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)));

    CircleAvatar pav = new CircleAvatar(a);
    pav.setRing(CpTheme.frameColor(peEq.optString("frame", "")), 1.7f, 3);
    String pName = partner == null ? "Partner" : partner.optString("name", "Partner");
    // With no partner object the right avatar gets only its ring and no image or name.
    if (partner != null) pav.setAvatar(pName, partner.optString("avatarUrl", ""));
    card.addView(pav, new LinearLayout.LayoutParams(dp(a, 46), dp(a, 46)));

    // Right column: titles + level/xp + equipped summary.
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(a, 10), 0, 0, 0);
    // Recovery period shows its label + remaining time instead of level/XP.
    TextView title = Ui.text(a, inRecovery ? "ROYAL CP \u00b7 RECOVERY" : "ROYAL CP", 13f, 0xFFFFFFFF, true);
    col.addView(title);
    // The flag is appended after two spaces only when Badges.flag returns a non-empty string.
    String flag = partner == null ? "" : Badges.flag(partner.optString("countryCode", ""));
    col.addView(Ui.text(a, (inRecovery ? "Recover with " : "With ") + pName + (flag.isEmpty() ? "" : "  " + flag), 11f, ThemeColors.TEXT_SECONDARY));
    // couple is null here only in the recovery case, which shows time left instead of the level
    // bar.
    if (couple != null) {
      int level = couple.optInt("level", 1);
      long xp = couple.optLong("xp", 0);
      // Level L covers XP from (L-1)²·1000 up to L²·1000; for level 3 with 6500 XP that is 4000 to
      // 9000, so the bar shows (2500·100)/5000 = 50%.
      long curXp = (long) (level - 1) * (level - 1) * 1000L;
      long nextXp = (long) level * level * 1000L;
      // The floor of 1 prevents division by zero; for example level 0 gives curXp 1000 and nextXp
      // 0, and the span becomes 1.
      long prog = Math.max(1, nextXp - curXp);
      // The percentage is clamped to 1..100, so the bar always shows some fill even when the XP is
      // below the level's lower bound.
      int pct = (int) Math.max(1, Math.min(100, (xp - curXp) * 100 / prog));
      col.addView(Ui.text(a, "Level " + level + " \u00b7 XP " + FormatUtil.formatNumber(xp) + " \u00b7 " + duration(couple.optString("startedAt", "")) + " together", 10f, Premium3D.GOLD));
      LinearLayout bar = new LinearLayout(a);
      bar.setBackground(ApiClient.roundCard(ThemeColors.withAlpha(0xFFFFFFFF, 45), dp(a, 3)));
      View filled = new View(a); filled.setBackground(StatusUi.vibrantBg(a, Premium3D.GOLD, Premium3D.PINK, 3));
      // Fill and remainder split the bar by weight; at 100% the remainder keeps weight 1, so the
      // fill takes 100 of 101 parts.
      bar.addView(filled, new LinearLayout.LayoutParams(0, dp(a, 5), pct));
      View rest = new View(a);
      bar.addView(rest, new LinearLayout.LayoutParams(0, dp(a, 5), Math.max(1, 100 - pct)));
      LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(a, 5));
      bp.topMargin = dp(a, 4); col.addView(bar, bp);
    } else {
      // Recovery: show remaining recovery time.
      col.addView(Ui.text(a, "Recovery " + recoveryLeft(data.optJSONObject("recovery")), 10f, Premium3D.GOLD));
    }
    // The badge and title are joined with a middle dot only when both are set; the line is left
    // out when neither is.
    String bd = meEq.optString("badge", ""), ti = meEq.optString("title", "");
    if (!bd.isEmpty() || !ti.isEmpty()) {
      col.addView(Ui.text(a, (bd.isEmpty() ? "" : pretty(bd)) + (bd.isEmpty() || ti.isEmpty() ? "" : " \u00b7 ")
          + (ti.isEmpty() ? "" : pretty(ti)), 9.5f, Premium3D.CYAN, true));
    }
    card.addView(col, Ui.weight());

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(a, 10);
    // The card is wrapped so that its top margin applies inside the wrapper, which the page then
    // adds with default parameters.
    LinearLayout wrap = new LinearLayout(a); wrap.addView(card, lp);
    return wrap;
  }

  /**
   * Invite card for users with neither a couple nor a recovery; tapping it opens
   * CpDiscoverActivity.
   */
  private static LinearLayout emptyCard(final Activity a) {
    final LinearLayout card = Premium3D.card(a, CpTheme.GOLD, CpTheme.RUBY);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    Premium3D.press(card);
    card.setOnClickListener(v -> a.startActivity(new Intent(a, CpDiscoverActivity.class)));
    CpHeartView heart = new CpHeartView(a);
    card.addView(heart, new LinearLayout.LayoutParams(dp(a, 50), dp(a, 50)));
    LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(dp(a, 10), 0, 0, 0);
    col.addView(Ui.text(a, "ROYAL CP", 9.5f, CpTheme.GOLD_LIGHT, true));
    col.addView(Ui.text(a, "Find your Couple", 14f, 0xFFFFFFFF, true));
    col.addView(Ui.text(a, "Send a Royal Wedding Ring from a real profile.", 10f, CpTheme.MUTED));
    card.addView(col, Ui.weight());
    col.addView(Ui.text(a, "OPEN  \u203a", 10f, CpTheme.GOLD, true));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(a, 10);
    LinearLayout wrap = new LinearLayout(a); wrap.addView(card, lp);
    return wrap;
  }

  // Shows the Royal CP couple on another user's profile, with links to both profiles.
  static void attachPartnerCard(final Activity a, final LinearLayout page, final JSONObject cp, final String userId, final String userName, final String userAvatar) {
    // Missing arguments or a cp object without a partner add nothing to the page.
    if (a == null || page == null || cp == null) return;
    JSONObject partner = cp.optJSONObject("partner");
    if (partner == null) return;
    final String partnerId = partner.optString("id", "");
    final String partnerName = partner.optString("name", "Partner");
    final String partnerAvatar = partner.optString("avatarUrl", "");
    final boolean mine = cp.optBoolean("isMine", false);

    LinearLayout card = Premium3D.card(a, CpTheme.RUBY, CpTheme.PURPLE);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);

    CircleAvatar left = new CircleAvatar(a);
    left.setRing(CpTheme.GOLD, 1.9f, 3.5f);
    left.setAvatar(userName == null ? "User" : userName, userAvatar);
    card.addView(left, new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)));
    // Each avatar opens that person's profile only when an id is known; an empty id leaves it not
    // clickable.
    if (userId != null && !userId.isEmpty()) left.setOnClickListener(v ->
        a.startActivity(new Intent(a, ProfileActivity.class).putExtra("userId", userId)));

    CpHeartView heart = new CpHeartView(a);
    card.addView(heart, new LinearLayout.LayoutParams(dp(a, 44), dp(a, 44)));

    CircleAvatar right = new CircleAvatar(a);
    right.setRing(CpTheme.RUBY, 1.9f, 3.5f);
    right.setAvatar(partnerName, partnerAvatar);
    card.addView(right, new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48)));
    if (!partnerId.isEmpty()) right.setOnClickListener(v ->
        a.startActivity(new Intent(a, ProfileActivity.class).putExtra("userId", partnerId)));

    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(a, 10), 0, 0, 0);
    col.addView(Ui.text(a, mine ? "YOUR ROYAL CP" : "ROYAL CP", 9.5f, CpTheme.GOLD_LIGHT, true));
    col.addView(Ui.text(a, (userName == null ? "User" : userName) + "  \u2665  " + partnerName, 13.5f, 0xFFFFFFFF, true));
    // The level shown is at least 1, whatever the server sends.
    String level = "Level " + Math.max(1, cp.optInt("level", 1));
    if (cp.optBoolean("private", false)) level += "  \u00b7  private";
    col.addView(Ui.text(a, level, 9.5f, CpTheme.MUTED));
    card.addView(col, Ui.weight());

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(a, 10);
    page.addView(card, lp);
  }

  // Invite card that lets the viewer send the Royal Wedding Ring straight to this user.
  static void attachInviteCard(final Activity a, final LinearLayout page, final String userId, final String userName, final String userAvatar) {
    // A non-empty userId is required because it becomes the receiverId for SendRingActivity.
    if (a == null || page == null || userId == null || userId.isEmpty()) return;
    LinearLayout card = Premium3D.card(a, CpTheme.GOLD, CpTheme.RUBY);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    Premium3D.press(card);
    CpRingView ring = new CpRingView(a);
    card.addView(ring, new LinearLayout.LayoutParams(dp(a, 52), dp(a, 52)));
    LinearLayout col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(a, 10), 0, 0, 0);
    col.addView(Ui.text(a, "ROYAL CP", 9.5f, CpTheme.GOLD_LIGHT, true));
    col.addView(Ui.text(a, "Send Royal Wedding Ring", 13.5f, 0xFFFFFFFF, true));
    col.addView(Ui.text(a, "Escrow protected \u00b7 server-quoted price", 9.5f, CpTheme.MUTED));
    card.addView(col, Ui.weight());
    card.addView(Ui.text(a, "OPEN  \u203a", 10f, CpTheme.GOLD, true));
    card.setOnClickListener(v -> a.startActivity(new Intent(a, SendRingActivity.class)
        .putExtra("receiverId", userId)
        .putExtra("receiverName", userName)
        .putExtra("receiverAvatar", userAvatar)));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(a, 10);
    page.addView(card, lp);
  }

  /**
   * Turns a slug into a label, for example "cp_golden_rose" becomes "Golden Rose"; empty pieces
   * from doubled or trailing underscores are dropped.
   */
  private static String pretty(String slug) {
    if (slug == null) return "";
    String s = slug.startsWith("cp_") ? slug.substring(3) : slug;
    s = s.replace('_', ' ');
    StringBuilder b = new StringBuilder();
    for (String part : s.split(" ")) {
      if (part.isEmpty()) continue;
      if (b.length() > 0) b.append(' ');
      b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return b.toString();
  }

  /**
   * Returns the time left until recoveryUntil as "Nd Hh left", "expired" once the time has passed,
   * or "" for a null object or an unparseable time.
   */
  static String recoveryLeft(JSONObject recovery) {
    if (recovery == null) return "";
    String to = recovery.optString("recoveryUntil", "");
    try {
      // A string without "Z" or "+" is treated as UTC and may use a space instead of "T"; a
      // trailing "Z" is removed before parsing because the pattern has no zone field.
      String iso = to.endsWith("Z") || to.contains("+") ? to : to.replace(' ', 'T') + "Z";
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC"));
      long ms = f.parse(iso.endsWith("Z") ? iso.substring(0, iso.length()-1) : iso).getTime() - System.currentTimeMillis();
      if (ms <= 0) return "expired";
      // Whole days, then the hours left over; for example 190,800,000 ms gives 2 days and
      // 18,000,000 ms, so "2d 5h left".
      long days = ms / 86400000L, hrs = (ms % 86400000L) / 3600000L;
      return days + "d " + hrs + "h left";
    } catch (Exception e) { return ""; }
  }

  /**
   * Formats the time since a start timestamp: "N day"/"N days" once a full day has passed,
   * otherwise whole hours with a minimum of "1h"; an empty, null or unparseable value gives "0
   * days".
   */
  static String duration(String iso) {
    try {
      if (iso == null || iso.isEmpty()) return "0 days";
      String s = iso.endsWith("Z") || iso.contains("+") ? iso : iso.replace(' ', 'T') + "Z";
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); f.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The value from FormatUtil.offsetMs is subtracted from the parsed instant, and a start time
      // in the future clamps to zero elapsed.
      long ms = Math.max(0, System.currentTimeMillis() - (f.parse(s.endsWith("Z") ? s.substring(0, s.length()-1) : s).getTime() - FormatUtil.offsetMs(s)));
      long days = ms / 86400000L;
      if (days > 0) return days + (days == 1 ? " day" : " days");
      long h = ms / 3600000L;
      return Math.max(1, h) + "h";
    } catch (Exception e) { return "0 days"; }
  }

  /**
   * Shorthand so the card builders can convert dp values through Ui.dp.
   */
  private static int dp(Activity a, float v) { return Ui.dp(a, v); }
}
