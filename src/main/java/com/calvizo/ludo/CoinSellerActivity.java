/*
 * Builds a reseller dashboard screen in code and fills it from the server on a background thread.
 * onCreate checks the session role and assembles the header, identity card, level card and option
 * rows. It keeps the views that change later in fields, then queues two jobs on one single-thread
 * executor. load fetches the dashboard, falling back to the signed-in user's own record, and
 * render writes it into those fields. loadPending counts pending recharge orders and rewrites the
 * requests row. Each result is posted back to the UI thread, and the option rows and top-up dialog
 * hand off to other screens or to WhatsApp.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Reseller Dashboard: identity card (avatar + ID pill), reseller
 * level + progress bar, Manage options (Diamond Withdrawals, Transfer Coins,
 * Autoresponder, Top-up), and the Recharge Requests row with a pending-request
 * badge. Data comes from /api/seller/*.
 */
public class CoinSellerActivity extends BaseActivity {

  // Theme palette.
  private static final int HERO_A = 0xFF1B3A8C;
  private static final int HERO_B = 0xFF0E5FA8;
  private static final int HERO_C = 0xFF00A6C2;
  private static final int CARD = 0xFF0C1E3E;
  private static final int CARD_STROKE = 0xFF223A63;
  private static final int TRACK = 0xFF0E2A52;
  /**
   * BAR_A and BAR_B are the two ends of the level bar's gradient fill; BAR_B also tints the cart
   * badge on the requests row, and BAR_A the avatar placeholder.
   */
  private static final int BAR_A = 0xFF00D9FF;
  private static final int BAR_B = 0xFF20E890;

  /** Coin-seller top-up WhatsApp number. */
  private static final String TOPUP_WHATSAPP = "+92 300 5550123";

  /**
   * These views are created once by the builder methods with placeholder text and are later
   * overwritten by render and loadPending rather than rebuilt.
   */
  private TextView nameView, idView, levelPill, levelPct, levelLeft,
      levelRight, requestsSub;
  private TextView balanceView, rechargeView, ordersView;
  private ImageView avatarView;
  /**
   * barFill and barRest are weighted siblings inside the level track; their weights, not their
   * widths, set how full the bar looks.
   */
  private View barFill, barRest;
  /**
   * One worker thread means queued jobs run strictly in order, so the two requests started from
   * onCreate never overlap.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /** So the "you have a new request" prompt only shows once per visit. */
  private boolean requestsAlertShown = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Session.load(this);
    // Either role is admitted; anyone else gets a toast and the activity closes before any view is
    // built or any request is queued.
    if (!Session.isCoinSeller() && !Session.isAdmin()) {
      Toast.makeText(this, "Coin Seller access only", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xFF04091A, 0xFF0A1738, 0xFF07132B }));

    root.addView(header());

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(6), dp(16), dp(28));
    body.addView(heroCard());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(14);
    body.addView(levelCard(), lp);

    body.addView(sectionTitle("Manage"));
    body.addView(requestsRow());
    // Each row receives its own click handler, so adding an option needs only another optionRow
    // call here; only Top-up stays on this screen, by opening a dialog.
    body.addView(optionRow("💎", 0xFFB14DFF, 0xFF241038,
        "Diamond Withdrawals", "Pay users, upload proof and track requests",
        v -> startActivity(new Intent(this, SellerDiamondWithdrawalsActivity.class))));
    body.addView(optionRow("⇄", 0xFF20E890, 0xFF0C2B4A,
        "Transfer Coins", "Sell coins to a user by their ID",
        v -> startActivity(new Intent(this, CoinSellerTransferActivity.class))));
    body.addView(optionRow("💬", 0xFFFFC83D, 0xFF2A2410,
        "Autoresponder Settings", "Auto reply when users visit your profile",
        v -> startActivity(new Intent(this, SellerAutoresponderActivity.class))));
    body.addView(optionRow("＋", 0xFFB14DFF, 0xFF241038,
        "Top-up", "WhatsApp +92 300 5550123",
        v -> showTopup()));

    scroll.addView(body);
    // Zero height with weight 1 gives the scroll view all the space the header leaves, and
    // fillViewport stretches the body when content is short.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);

    // Both jobs go onto the single io thread, so the dashboard request completes before the
    // pending-count request starts.
    load();
    loadPending();
  }

  /** The "Recharge Requests" row with its live pending badge + tap-through. */
  private View requestsRow() {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(14), dp(14), dp(14), dp(14));
    row.setBackground(rounded(CARD, 18, CARD_STROKE, 1));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(10);
    row.setLayoutParams(lp);

    TextView badge = text("🛒", 18, BAR_B, true);
    badge.setGravity(Gravity.CENTER);
    badge.setBackground(rounded(0xFF0C2B4A, 12, 0, 0));
    row.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
    cp.leftMargin = dp(14);
    col.addView(text("Recharge Requests", 15, 0xFFFFFFFF, true));
    // Kept as a field because loadPending replaces this default subtitle once the count arrives.
    requestsSub = text("Approve incoming coin requests", 12,
        ThemeColors.TEXT_MUTED, false);
    requestsSub.setPadding(0, dp(3), 0, 0);
    col.addView(requestsSub);
    row.addView(col, cp);
    row.addView(text("›", 22, ThemeColors.CYAN_BRIGHT, false));
    row.setOnClickListener(v -> openRequests());
    return row;
  }

  /** The recharge-request queue (opens the history screen on its request tab). */
  private void openRequests() {
    Intent i = new Intent(this, CoinSellerHistoryActivity.class);
    // The extra asks the history screen to open on its recharge tab; the header's History button
    // starts the same screen without it.
    i.putExtra("showRecharge", true);
    startActivity(i);
  }

  /** Count pending recharge orders and surface a "New request" badge + prompt. */
  private void loadPending() {
    io.execute(() -> {
      // -1 marks the count as unknown, either because the request failed or because there was no
      // orders array, and leaves the subtitle at its default.
      int pending = -1;
      try {
        JSONArray arr = new JSONObject(
            ApiClient.getStrict("/api/seller/recharge-orders"))
            .optJSONArray("orders");
        if (arr != null) {
          pending = 0;
          for (int i = 0; i < arr.length(); i++) {
            JSONObject r = arr.optJSONObject(i);
            // An order with no status field counts as pending, and null entries are skipped. For
            // example, statuses pending, approved and missing give a count of 2.
            if (r != null && "pending".equals(r.optString("status", "pending"))) {
              pending++;
            }
          }
        }
      } catch (Exception ignore) { pending = -1; /* leave badge default */ }
      final int p = pending;
      runOnUiThread(() -> {
        // Skips all UI work if the requests row was never built.
        if (requestsSub == null) return;
        if (p > 0) {
          // A count of 1 reads "1 pending request — tap to approve", and 3 reads "3 pending
          // requests — tap to approve"; zero switches to a neutral message in muted colour.
          requestsSub.setText(p + " pending request" + (p == 1 ? "" : "s") + " — tap to approve");
          requestsSub.setTextColor(0xFFFFD75E);
        } else if (p == 0) {
          requestsSub.setText("No pending requests");
          requestsSub.setTextColor(ThemeColors.TEXT_MUTED);
        }
        // The prompt fires at most once per activity instance, only when the count is above zero,
        // and not once the screen is going away.
        if (p > 0 && !requestsAlertShown && !isFinishing() && !isDestroyed()) {
          requestsAlertShown = true;
          showRequestsAlert(p);
        }
      });
    });
  }

  private void showRequestsAlert(int count) {
    // Review goes to the same recharge tab as tapping the row, while Later only dismisses the
    // dialog.
    new android.app.AlertDialog.Builder(this)
        .setTitle("New recharge request" + (count == 1 ? "" : "s"))
        .setMessage("You have " + count + " pending coin recharge request"
            + (count != 1 ? "s" : "") + " waiting for approval.")
        .setPositiveButton("Review", (d, w) -> openRequests())
        .setNegativeButton("Later", null)
        .show();
  }

  // ── Header (back · title · history) ────────────────────────────────────

  private View header() {
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(12), dp(14), dp(14), dp(8));

    TextView back = text("‹", 30, ThemeColors.CYAN_BRIGHT, true);
    back.setGravity(Gravity.CENTER);
    back.setPadding(dp(4), 0, dp(6), dp(2));
    back.setOnClickListener(v -> finish());
    bar.addView(back);
    TextView title = text("COIN SELLER", 17, 0xFFFFFFFF, true);
    title.setLetterSpacing(0.14f);
    bar.addView(title);
    // A zero-width spacer with weight 1 pushes the History pill to the right edge.
    bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    TextView history = text("History", 13, ThemeColors.CYAN_BRIGHT, true);
    history.setPadding(dp(14), dp(8), dp(14), dp(8));
    history.setBackground(rounded(0x2200D9FF, 18, 0x8800D9FF, 1));
    history.setOnClickListener(v -> startActivity(
        new Intent(this, CoinSellerHistoryActivity.class)));
    bar.addView(history);
    return bar;
  }

  // ── Hero identity card ─────────────────────────────────────────────────

  private View heroCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(18), dp(18), dp(18), dp(16));
    GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { HERO_A, HERO_B, HERO_C });
    bg.setCornerRadius(dp(22));
    bg.setStroke(dp(1), 0x6640E0FF);
    card.setBackground(bg);

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);

    // Avatar with glowing-style ring.
    FrameLayout ring = new FrameLayout(this);
    GradientDrawable ringBg = new GradientDrawable();
    ringBg.setShape(GradientDrawable.OVAL);
    ringBg.setColor(0x33FFFFFF);
    ringBg.setStroke(dp(2), 0x99DDF3FF);
    ring.setBackground(ringBg);
    // The gradient oval shows until render loads a picture, and setClipToOutline crops the loaded
    // image to that oval background.
    avatarView = new ImageView(this);
    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    GradientDrawable av = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { BAR_A, 0xFF1B3A8C });
    av.setShape(GradientDrawable.OVAL);
    avatarView.setBackground(av);
    avatarView.setClipToOutline(true);
    FrameLayout.LayoutParams avp = new FrameLayout.LayoutParams(dp(64), dp(64));
    avp.gravity = Gravity.CENTER;
    ring.addView(avatarView, avp);
    top.addView(ring, new LinearLayout.LayoutParams(dp(76), dp(76)));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
    cp.leftMargin = dp(14);
    // Placeholder texts stand until render replaces them; on the null path only name and ID are
    // replaced.
    nameView = text("Coin Seller", 20, 0xFFFFFFFF, true);
    col.addView(nameView);
    idView = text("ID: —", 13, 0xFFCFE4FF, false);
    idView.setPadding(0, dp(3), 0, dp(8));
    col.addView(idView);
    levelPill = text("V0 Reseller", 11, 0xFFFFFFFF, true);
    levelPill.setPadding(dp(10), dp(4), dp(10), dp(4));
    levelPill.setBackground(rounded(0x33FFFFFF, 10, 0x55FFFFFF, 1));
    col.addView(levelPill);
    top.addView(col, cp);
    card.addView(top);

    // Stats row.
    LinearLayout stats = new LinearLayout(this);
    stats.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
    sp.topMargin = dp(16);
    stats.setLayoutParams(sp);
    // stat returns the value view, so these three fields point at the numbers, not the labels.
    balanceView = stat(stats, "Balance", 0xFFFFD75E);
    stats.addView(divider());
    rechargeView = stat(stats, "Total Recharge", 0xFF6EE7FF);
    stats.addView(divider());
    ordersView = stat(stats, "Sell Orders", 0xFF5BE8A8);
    card.addView(stats);
    return card;
  }

  private View divider() {
    View d = new View(this);
    d.setBackgroundColor(0x33FFFFFF);
    d.setLayoutParams(new LinearLayout.LayoutParams(dp(1), dp(30)));
    return d;
  }

  /**
   * Each column gets weight 1 at zero width, so the stats share the row equally however long their
   * numbers are; the value starts as "—".
   */
  private TextView stat(LinearLayout row, String label, int color) {
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER);
    col.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
    TextView value = text("—", 17, color, true);
    value.setGravity(Gravity.CENTER);
    col.addView(value);
    TextView l = text(label, 11, 0xFFBFD6F5, false);
    l.setGravity(Gravity.CENTER);
    l.setPadding(0, dp(4), 0, 0);
    col.addView(l);
    row.addView(col);
    return value;
  }

  // ── Reseller level card ────────────────────────────────────────────────

  private View levelCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(16), dp(16), dp(16));
    card.setBackground(rounded(CARD, 18, CARD_STROKE, 1));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.addView(text("Reseller Level", 14, 0xFFFFFFFF, true));
    top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    levelPct = text("0%", 13, ThemeColors.CYAN_BRIGHT, true);
    top.addView(levelPct);
    card.addView(top);

    // Progress track + fill.
    LinearLayout track = new LinearLayout(this);
    track.setOrientation(LinearLayout.HORIZONTAL);
    track.setBackground(rounded(TRACK, 6, 0, 0));
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, dp(10));
    tp.topMargin = dp(12);
    track.setLayoutParams(tp);
    barFill = new View(this);
    GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] { BAR_A, BAR_B });
    fill.setCornerRadius(dp(6));
    barFill.setBackground(fill);
    barRest = new View(this);
    // Starting weights of 0 and 100 draw an empty bar until render sets real proportions.
    track.addView(barFill, new LinearLayout.LayoutParams(0, -1, 0));
    track.addView(barRest, new LinearLayout.LayoutParams(0, -1, 100));
    card.addView(track);

    LinearLayout bottom = new LinearLayout(this);
    bottom.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
    bp.topMargin = dp(10);
    bottom.setLayoutParams(bp);
    // The default denominator matches the levelNext that fromUser supplies, so the fallback shows
    // the same text.
    levelLeft = text("0 / 1.5B", 12, ThemeColors.TEXT_SECONDARY, false);
    bottom.addView(levelLeft);
    bottom.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    levelRight = text("Next: V1 Reseller", 12, ThemeColors.TEXT_MUTED, false);
    bottom.addView(levelRight);
    card.addView(bottom);
    return card;
  }

  // ── Section + option rows ──────────────────────────────────────────────

  private View sectionTitle(String s) {
    // Uppercasing with Locale.US keeps the title the same on devices whose own locale has other
    // case rules.
    TextView t = text(s.toUpperCase(java.util.Locale.US), 12, 0xFF7FA3D8, true);
    t.setLetterSpacing(0.1f);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(20);
    lp.bottomMargin = dp(4);
    t.setLayoutParams(lp);
    return t;
  }

  /**
   * Builds a card row from an icon badge, a bold label over a muted subtitle and a chevron, with
   * the whole row clickable through the given listener.
   */
  private View optionRow(String icon, int iconColor, int iconBg,
      String label, String sub, View.OnClickListener click) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(14), dp(14), dp(14), dp(14));
    row.setBackground(rounded(CARD, 16, CARD_STROKE, 1));
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
    rp.topMargin = dp(10);
    row.setLayoutParams(rp);

    TextView badge = text(icon, 16, iconColor, true);
    badge.setGravity(Gravity.CENTER);
    badge.setBackground(rounded(iconBg, 12, 0, 0));
    row.addView(badge, new LinearLayout.LayoutParams(dp(42), dp(42)));

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
    cp.leftMargin = dp(14);
    col.addView(text(label, 15, 0xFFFFFFFF, true));
    TextView s = text(sub, 12, ThemeColors.TEXT_MUTED, false);
    s.setPadding(0, dp(3), 0, 0);
    col.addView(s);
    row.addView(col, cp);
    row.addView(text("›", 22, ThemeColors.CYAN_BRIGHT, false));
    row.setOnClickListener(click);
    return row;
  }

  /**
   * Top-up dialog: dark gradient card, centred message, WhatsApp number pill,
   * full-width green WhatsApp button and a secondary Close button.
   */
  private void showTopup() {
    android.app.Dialog dialog = new android.app.Dialog(this);
    // The title bar is removed so only the custom card is visible; the dialog closes on back or on
    // a tap outside.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setPadding(dp(22), dp(20), dp(22), dp(18));
    GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { 0xFF111A2E, 0xFF0A1224, 0xFF070E1E });
    bg.setCornerRadius(dp(24));
    bg.setStroke(dp(1), 0x8850E0FF);
    card.setBackground(bg);

    TextView orb = text("＋", 22, 0xFFFFFFFF, true);
    orb.setGravity(Gravity.CENTER);
    GradientDrawable orbBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xFFB14DFF, 0xFF6C2BD9, 0xFF00A6C2 });
    orbBg.setShape(GradientDrawable.OVAL);
    orbBg.setStroke(dp(2), 0x99EAD6FF);
    orb.setBackground(orbBg);
    LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(dp(44), dp(44));
    op.gravity = Gravity.CENTER_HORIZONTAL;
    card.addView(orb, op);

    TextView title = text("Top-up", 23, 0xFFFFFFFF, true);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
    tp.topMargin = dp(7);
    card.addView(title, tp);

    TextView msg = text("Message our official WhatsApp support and we'll credit your reseller balance.",
        13, 0xFFC7D7F5);
    msg.setGravity(Gravity.CENTER);
    msg.setLineSpacing(dp(3), 1f);
    // Unlimited lines with no ellipsis let the message wrap fully instead of being cut off.
    msg.setMaxLines(Integer.MAX_VALUE);
    msg.setEllipsize(null);
    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
    mp.topMargin = dp(7);
    card.addView(msg, mp);

    TextView phone = text("💬  " + TOPUP_WHATSAPP, 13, 0xFF6EE7FF, true);
    phone.setGravity(Gravity.CENTER);
    phone.setPadding(dp(12), dp(7), dp(12), dp(7));
    phone.setBackground(rounded(0x1A00D9FF, 14, 0x5500D9FF, 1));
    LinearLayout.LayoutParams php = new LinearLayout.LayoutParams(-2, -2);
    php.gravity = Gravity.CENTER_HORIZONTAL;
    php.topMargin = dp(12);
    card.addView(phone, php);

    TextView whatsapp = text("🟢  WhatsApp Support", 14, 0xFFFFFFFF, true);
    whatsapp.setGravity(Gravity.CENTER);
    whatsapp.setPadding(0, dp(12), 0, dp(12));
    GradientDrawable waBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        new int[] { 0xFF25D366, 0xFF0E9F5B });
    waBg.setCornerRadius(dp(15));
    waBg.setStroke(dp(1), 0x99B9FFD2);
    whatsapp.setBackground(waBg);
    // The dialog is dismissed first, so it is already gone when control returns from the WhatsApp
    // launch.
    whatsapp.setOnClickListener(v -> {
      dialog.dismiss();
      openWhatsapp(TOPUP_WHATSAPP);
    });
    LinearLayout.LayoutParams wap = new LinearLayout.LayoutParams(-1, -2);
    wap.topMargin = dp(14);
    card.addView(whatsapp, wap);

    TextView close = text("Close", 13, 0xFFC7D7F5, true);
    close.setGravity(Gravity.CENTER);
    close.setPadding(0, dp(11), 0, dp(11));
    close.setBackground(rounded(0x14FFFFFF, 15, 0x332E4A78, 1));
    close.setOnClickListener(v -> dialog.dismiss());
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
    cp.topMargin = dp(8);
    card.addView(close, cp);

    // The outer frame's side padding keeps the rounded card off the window edges.
    FrameLayout outer = new FrameLayout(this);
    outer.setPadding(dp(18), 0, dp(18), 0);
    outer.addView(card, new FrameLayout.LayoutParams(-1, -2));
    dialog.setContentView(outer);
    dialog.show();

    // The window is configured after show(). Width is the smaller of 360dp and 88% of the screen.
    // For example, a 1080px screen at density 3 gives min(1080, 950) = 950px.
    Window win = dialog.getWindow();
    if (win != null) {
      // A transparent window background lets the card's rounded corners show instead of the
      // default dialog frame.
      win.setBackgroundDrawableResource(android.R.color.transparent);
      win.setDimAmount(0.78f);
      int width = Math.min(dp(360),
          Math.round(getResources().getDisplayMetrics().widthPixels * 0.88f));
      win.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /** Open the given number in WhatsApp (falls back to a toast). */
  private void openWhatsapp(String phone) {
    // Every non-digit is stripped, so a number given with a leading plus keeps its digits. A
    // leading 0 is replaced with 92, so digits 0123 become 92123.
    String digits = phone.replaceAll("[^0-9]", "");
    if (digits.startsWith("0")) digits = "92" + digits.substring(1); // local → international
    try {
      // If no app can handle the link, the catch shows the raw number in a toast instead.
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://wa.me/" + digits)));
    } catch (Exception e) {
      ApiClient.toast(this, phone);
    }
  }

  // ── Data ───────────────────────────────────────────────────────────────

  private void load() {
    io.execute(() -> {
      JSONObject dash = null;
      String err = null;
      try {
        JSONObject res = new JSONObject(
            ApiClient.getStrict("/api/seller/dashboard"));
        dash = res.optJSONObject("dashboard");
      } catch (ApiClient.ApiException ex) {
        // Code 401 and code -2 get their own messages; any other API failure, or a parse error
        // below, gets the generic one.
        err = ex.code == 401 ? "Session expired. Please log in again."
            : ex.code == -2 ? "No network connection." : "Couldn't load dashboard.";
      } catch (Exception ignored) {
        err = "Couldn't load dashboard.";
      }
      // Fall back to the user's own reseller balance if the dashboard fails.
      if (dash == null) {
        // This also runs when the response parsed but had no dashboard object. A successful
        // fallback clears the error, so no toast appears. If fromUser returns null, dash and err
        // both end up null and render silently shows session values.
        JSONObject u = fetchMe();
        if (u != null) {
          dash = fromUser(u);
          err = null;
        }
      }
      final JSONObject d = dash;
      final String error = err;
      // Views are only touched on the UI thread, so the result is handed across with final copies.
      runOnUiThread(() -> render(d, error));
    });
  }

  /** Build a minimal dashboard object from the signed-in user's own fields. */
  private JSONObject fromUser(JSONObject user) {
    try {
      JSONObject d = new JSONObject();
      // The name comes from displayName, then username, then "Coin Seller", depending on which
      // keys the user object has.
      d.put("name", user.optString("displayName",
          user.optString("username", "Coin Seller")));
      d.put("userIdNum", user.optString("userIdNum", Session.userId()));
      d.put("avatarUrl", user.optString("avatarUrl", ""));
      d.put("balance", user.optLong("resellerBalance", 0));
      d.put("totalRecharge", 0);
      d.put("orders", 0);
      d.put("level", 0);
      d.put("levelTitle", "V0 Reseller");
      // fmtBig renders this as "1.5B", matching the level card's default text; the stats and
      // progress it cannot know are zero.
      d.put("levelNext", 1500000000L);
      d.put("levelProgress", 0);
      return d;
    } catch (Exception e) {
      // Returning null here leaves load with no dashboard and no error message.
      return null;
    }
  }

  private JSONObject fetchMe() {
    try {
      // Any failure, from network to parsing, becomes null, which load treats as a failed
      // fallback.
      return new JSONObject(ApiClient.getStrict("/api/auth/me")).optJSONObject("user");
    } catch (Exception e) {
      return null;
    }
  }

  private void render(JSONObject d, String errMsg) {
    // Without data, only name and ID are filled from the session; the stats keep "—" and the bar
    // stays empty. A toast appears only when an error message was passed in.
    if (d == null) {
      nameView.setText(Session.name() != null ? Session.name() : "Coin Seller");
      idView.setText("ID: " + (Session.userId() != null ? Session.userId() : "—"));
      if (errMsg != null) ApiClient.toast(this, errMsg);
      return;
    }
    nameView.setText(d.optString("name", "Coin Seller"));
    idView.setText("ID: " + d.optString("userIdNum", "—"));
    balanceView.setText(fmtBig(d.optLong("balance", 0)));
    rechargeView.setText(fmtBig(d.optLong("totalRecharge", 0)));
    ordersView.setText(String.valueOf(d.optInt("orders", 0)));

    levelPill.setText(d.optString("levelTitle", "V0 Reseller"));

    String url = d.optString("avatarUrl", "");
    // The image is requested only for a non-empty URL, so without one the gradient placeholder
    // stays.
    if (!url.isEmpty()) ImageLoader.loadAvatar(this, avatarView, resolveUrl(url));

    long total = d.optLong("totalRecharge", 0);
    long next = d.optLong("levelNext", 0);
    int level = d.optInt("level", 0);
    // Server progress is clamped to 0–100, so 130 shows as 100% and -5 as 0%, which also keeps
    // both bar weights non-negative.
    int pct = Math.max(0, Math.min(100, d.optInt("levelProgress", 0)));
    levelPct.setText(pct + "%");
    // Shows total recharge against the next threshold; for example, 300,000,000 against
    // 1,500,000,000 reads "300M / 1.5B".
    levelLeft.setText(fmtBig(total) + " / " + fmtBig(next));
    // The next level label is the server's level plus one, so level 0 reads "Next: V1 Reseller".
    levelRight.setText("Next: V" + (level + 1) + " Reseller");

    // Drive the progress bar via weights (fill : rest).
    LinearLayout.LayoutParams fp = (LinearLayout.LayoutParams) barFill.getLayoutParams();
    LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) barRest.getLayoutParams();
    // The two weights always add up to 100. For example, 37% gives the fill 37 and the rest 63, so
    // the fill takes 37% of the track.
    fp.weight = pct;
    rp.weight = 100 - pct;
    // Assigning the changed params back makes the track lay itself out again with the new weights.
    barFill.setLayoutParams(fp);
    barRest.setLayoutParams(rp);
  }

  private String resolveUrl(String raw) {
    if (raw == null || raw.isEmpty()) return "";
    // Only paths under /uploads/ are prefixed with the configured server base; full URLs and any
    // other value pass through unchanged.
    if (raw.startsWith("/uploads/")) return ServerConfig.baseUrl() + raw;
    return raw;
  }

  private String fmtBig(long n) {
    // The cutoffs sit just below each unit, so rounding never prints "1000K": 999,950 gives
    // 0.99995M, which formats as "1M", while 999,949 stays "999.9K". Likewise 1,234,567 gives
    // "1.2M", 1,000 gives "1K", and anything under 1,000, including negatives, prints as is.
    if (n >= 999_950_000L) return trim(n / 1_000_000_000d) + "B";
    if (n >= 999_950L) return trim(n / 1_000_000d) + "M";
    if (n >= 1_000L) return trim(n / 1_000d) + "K";
    return String.valueOf(n);
  }

  private String trim(double v) {
    // Formats to one decimal with a US dot and drops a trailing ".0", so 1.0 becomes "1" but 1.5
    // stays "1.5".
    String s = String.format(java.util.Locale.US, "%.1f", v);
    if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
    return s;
  }

  // ── small helpers ──────────────────────────────────────────────────────

  private int dp(int v) {
    // Scales by screen density and rounds to whole pixels; for example, 16dp at density 2.75 gives
    // 44px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable rounded(int fill, int radiusDp, int strokeColor, int strokeDp) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    d.setCornerRadius(dp(radiusDp));
    // A stroke colour of 0 means no border; otherwise the width is at least 1dp even when 0 is
    // passed.
    if (strokeColor != 0) d.setStroke(dp(Math.max(1, strokeDp)), strokeColor);
    return d;
  }

  /**
   * Shorthand for a regular-weight label.
   */
  private TextView text(String s, float sp, int color) {
    return text(s, sp, color, false);
  }

  private TextView text(String s, float sp, int color, boolean bold) {
    TextView v = new TextView(this);
    v.setText(s);
    v.setTextSize(sp);
    v.setTextColor(color);
    if (bold) v.setTypeface(null, Typeface.BOLD);
    return v;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdownNow stops the worker and drops any job still queued once the screen is gone.
    io.shutdownNow();
  }
}
