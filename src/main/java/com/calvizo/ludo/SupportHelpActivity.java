/*
 * Builds a help-center screen in code: a hero banner, contact rows, a card that opens the
 * SupportActivity ticket form, numbered help-topic cards from a fixed string table and a safety
 * note, all in a scroll view above floating navigation. Contact rows launch external apps through
 * intents, catching launch failures and showing a short toast instead. As on the ticket screen,
 * each top-level view is appended to reveal and animated in that order once the root posts.
 * Builder methods each return a finished view that onCreate places with addBottom or addView.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Support & Help Center with contact options, a ticket entry and help topics. */
public class SupportHelpActivity extends BaseActivity {

    /**
     * Top-level views in insertion order; each view's position becomes its index for
     * SupportUi.animateIn.
     */
    private final List<View> reveal = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = SupportUi.screen(this);

        View head = SupportUi.header(this, "KESTREL CARE", "Support & Help",
                "Official help center  ·  safe, private and always here", () -> finish());
        root.addView(head);
        reveal.add(head);

        ScrollView sc = new ScrollView(this);
        sc.setVerticalScrollBarEnabled(false);
        sc.setClipToPadding(false);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // Same 116 dp bottom padding as the ticket screen, leaving scroll room at the end of the
        // content.
        c.setPadding(SupportUi.dp(this, 16), 0, SupportUi.dp(this, 16), SupportUi.dp(this, 116));

        // ── Official support hero ──
        View hero = hero();
        c.addView(hero); reveal.add(hero);

        // ── Contact official support ──
        LinearLayout contactSection = SupportUi.section(this, "CONTACT OFFICIAL");
        c.addView(contactSection); reveal.add(contactSection);
        View email = contactRow("✉", "Email support", "support@help.example", ThemeColors.CYAN_LIGHT,
                () -> openMail("support@help.example"));
        addBottom(c, email, 10); reveal.add(email);
        String whatsapp = "".trim();
        if (!whatsapp.isEmpty()) {
            View wa = contactRow("💬", "WhatsApp Admin", "Tap to chat with the official team",
                    ThemeColors.GREEN_ONLINE, this::openWhatsApp);
            addBottom(c, wa, 10); reveal.add(wa);
        }

        // ── Create a ticket ──
        LinearLayout ticketSection = SupportUi.section(this, "CREATE A TICKET");
        c.addView(ticketSection); reveal.add(ticketSection);
        View ticket = ticketCard();
        addBottom(c, ticket, 14); reveal.add(ticket);

        // ── Help topics ──
        LinearLayout topicsSection = SupportUi.section(this, "HELP TOPICS");
        c.addView(topicsSection); reveal.add(topicsSection);
        // Each row is question, answer and the badge label shown beside it; the badge text comes
        // from the third column, not the loop position, so reordering rows keeps their labels.
        String[][] q = {
            {"What is my user ID?", "Your user ID is shown on your Profile (tap it to copy). Share it so others can find and follow you.", "01"},
            {"How do I get coins?", "Coins are managed in the Assets Portal. Use Get More to open the wallet and store.", "02"},
            {"Fans, Following and Friends", "Following = people you follow. Fans = people who follow you. Friends = people who follow you back.", "03"},
            {"Store & memberships", "The Store sells frames, entry effects, SVIP and the Noble Badge using coins. Open the wallet to browse items.", "04"},
            {"Hosting", "Share your Host Code, open the Host Center to go live, and grow your Fans. Your agency page lists your families.", "05"},
            {"Could not solve your issue?", "Submit a support ticket above. It is stored with your account so the official team can follow up.", "06"},
        };
        for (String[] item : q) {
            View card = helpCard(item[0], item[1], item[2]);
            addBottom(c, card, 9); reveal.add(card);
        }

        // ── Safety note ──
        TextView note = Ui.text(this, "A real team reviews every message. Never share your password or OTP.", 10.5f, ThemeColors.TEXT_MUTED, false);
        note.setGravity(Gravity.CENTER);
        note.setPadding(SupportUi.dp(this, 12), SupportUi.dp(this, 14), SupportUi.dp(this, 12), SupportUi.dp(this, 10));
        c.addView(note); reveal.add(note);

        sc.addView(c);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(NavHelper.buildFloating(this, "Profile"));
        setContentView(root);
        // Runs after onCreate returns; indices follow insertion order, e.g. header 0, hero 1,
        // contact heading 2, email row 3.
        root.post(() -> { for (int i = 0; i < reveal.size(); i++) SupportUi.animateIn(reveal.get(i), i); });
    }

    /**
     * Builds the banner as a frame: the text column fills the width while the 62 dp glyph is
     * pinned to the top-end corner over it.
     */
    private View hero() {
        FrameLayout h = new FrameLayout(this);
        h.setBackground(Lux.foil(this, 28, ThemeColors.GOLD_BRIGHT, ThemeColors.PURPLE_BRIGHT));
        SupportUi.depth(h, 16);
        h.setPadding(SupportUi.dp(this, 18), SupportUi.dp(this, 18), SupportUi.dp(this, 18), SupportUi.dp(this, 18));
        // Children may draw outside the frame's bounds instead of being cut at its edge.
        h.setClipChildren(false);

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        // The 74 dp right padding keeps the text clear of the 62 dp glyph, leaving a 12 dp gap
        // between them.
        col.setPadding(0, 0, SupportUi.dp(this, 74), 0);
        TextView kicker = Ui.text(this, "KESTREL SUPPORT", 9f, ThemeColors.GOLD_LIGHT, true);
        kicker.setLetterSpacing(0.18f); col.addView(kicker);
        TextView t = Ui.text(this, "How can we help?", 20f, 0xFFFFFFFF, true);
        t.setPadding(0, SupportUi.dp(this, 4), 0, 0); col.addView(t);
        TextView sub = Ui.text(this, "Talk to the official team or open a private ticket. We read every message.", 12f, ThemeColors.TEXT_SECONDARY, false);
        sub.setLineSpacing(0f, 1.12f); sub.setPadding(0, SupportUi.dp(this, 7), 0, 0); col.addView(sub);

        LinearLayout chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setPadding(0, SupportUi.dp(this, 13), 0, 0);
        chips.addView(heroChip("✓  OFFICIAL", ThemeColors.GOLD_LIGHT));
        // -2 is WRAP_CONTENT; only the second chip gets the 7 dp left margin, which becomes the
        // gap between the two chips.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.leftMargin = SupportUi.dp(this, 7);
        chips.addView(heroChip("●  SECURE", ThemeColors.GREEN_ONLINE), cp);
        col.addView(chips);
        h.addView(col, new FrameLayout.LayoutParams(-1, -2));

        TextView glyph = SupportUi.icon(this, "🎧", ThemeColors.GOLD_BRIGHT, 62);
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(SupportUi.dp(this, 62), SupportUi.dp(this, 62), Gravity.TOP | Gravity.END);
        h.addView(glyph, gp);
        return h;
    }

    /**
     * Pill-shaped label tinted from one colour: withAlpha 18 for the fill and 100 for the border,
     * so the border reads stronger than the fill.
     */
    private TextView heroChip(String text, int color) {
        TextView t = Ui.text(this, text, 8.5f, color, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(SupportUi.dp(this, 9), SupportUi.dp(this, 4), SupportUi.dp(this, 9), SupportUi.dp(this, 4));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemeColors.withAlpha(color, 18));
        bg.setCornerRadius(SupportUi.dp(this, 12));
        // Math.max keeps the stroke at least one pixel in case 1 dp converts to zero pixels.
        bg.setStroke(Math.max(1, SupportUi.dp(this, 1)), ThemeColors.withAlpha(color, 100));
        t.setBackground(bg);
        return t;
    }

    /**
     * Shared layout for each contact option: an icon, a weighted title and value column and a
     * round chevron, all tinted with accent; tapping anywhere on the row runs click.
     */
    private View contactRow(String glyph, String title, String value, int accent, Runnable click) {
        LinearLayout r = SupportUi.glassCard(this, true);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(SupportUi.dp(this, 13), SupportUi.dp(this, 11), SupportUi.dp(this, 12), SupportUi.dp(this, 11));
        r.addView(SupportUi.icon(this, glyph, accent, 44), new LinearLayout.LayoutParams(SupportUi.dp(this, 44), SupportUi.dp(this, 44)));
        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(SupportUi.dp(this, 12), 0, 0, 0);
        TextView t1 = Ui.text(this, title, 15f, 0xFFFFFFFF, true); mid.addView(t1);
        TextView v = Ui.text(this, value, 11.5f, accent, false); v.setSingleLine(true);
        // The value stays on one line and is cut with an ellipsis at the end, so a long address
        // cannot wrap and make the row taller.
        v.setEllipsize(TextUtils.TruncateAt.END); v.setPadding(0, SupportUi.dp(this, 2), 0, 0); mid.addView(v);
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView chev = Ui.text(this, "›", 24f, accent, true); chev.setGravity(Gravity.CENTER);
        GradientDrawable cb = new GradientDrawable(); cb.setShape(GradientDrawable.OVAL);
        cb.setColor(ThemeColors.withAlpha(accent, 20)); chev.setBackground(cb);
        r.addView(chev, new LinearLayout.LayoutParams(SupportUi.dp(this, 30), SupportUi.dp(this, 30)));
        r.setOnClickListener(x -> click.run()); SupportUi.press(r);
        return r;
    }

    /**
     * Gold card that is the entry to the ticket form: tapping it starts SupportActivity on top of
     * this screen, so finishing that screen returns here.
     */
    private View ticketCard() {
        LinearLayout r = SupportUi.goldCard(this);
        r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(SupportUi.icon(this, "🎧", ThemeColors.GOLD_BRIGHT, 48), new LinearLayout.LayoutParams(SupportUi.dp(this, 48), SupportUi.dp(this, 48)));
        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.VERTICAL);
        mid.setPadding(SupportUi.dp(this, 12), 0, 0, 0);
        TextView t1 = Ui.text(this, "Open Support", 16f, 0xFFFFFFFF, true); mid.addView(t1);
        TextView d = Ui.text(this, "Describe your issue. Your ticket is saved with your account.", 11.5f, ThemeColors.TEXT_SECONDARY, false);
        d.setPadding(0, SupportUi.dp(this, 3), 0, 0); d.setLineSpacing(0f, 1.08f); mid.addView(d);
        r.addView(mid, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView chev = Ui.text(this, "↗", 18f, ThemeColors.GOLD_BRIGHT, true); chev.setGravity(Gravity.CENTER);
        GradientDrawable cb = new GradientDrawable(); cb.setShape(GradientDrawable.OVAL);
        cb.setColor(ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 35));
        cb.setStroke(Math.max(1, SupportUi.dp(this, 1)), ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 150));
        chev.setBackground(cb);
        r.addView(chev, new LinearLayout.LayoutParams(SupportUi.dp(this, 32), SupportUi.dp(this, 32)));
        r.setOnClickListener(v -> startActivity(new Intent(this, SupportActivity.class)));
        SupportUi.press(r);
        return r;
    }

    /**
     * Card with a round numbered badge and the question in one row, and the answer below.
     */
    private View helpCard(String question, String answer, String number) {
        LinearLayout q = SupportUi.glassCard(this, false);
        q.setOrientation(LinearLayout.VERTICAL);
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView num = Ui.text(this, number, 9f, ThemeColors.GOLD_BRIGHT, true); num.setGravity(Gravity.CENTER);
        GradientDrawable nb = new GradientDrawable(); nb.setShape(GradientDrawable.OVAL);
        nb.setColor(ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 25));
        nb.setStroke(Math.max(1, SupportUi.dp(this, 1)), ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 125));
        num.setBackground(nb);
        head.addView(num, new LinearLayout.LayoutParams(SupportUi.dp(this, 28), SupportUi.dp(this, 28)));
        TextView t = Ui.text(this, question, 14f, ThemeColors.CYAN_LIGHT, true); t.setPadding(SupportUi.dp(this, 10), 0, 0, 0);
        head.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
        q.addView(head);
        TextView a = Ui.text(this, answer, 12.5f, ThemeColors.TEXT_SECONDARY, false);
        // Left padding of 38 dp is the 28 dp badge plus the question's 10 dp left padding, so the
        // answer lines up under the question text.
        a.setLineSpacing(0f, 1.15f); a.setPadding(SupportUi.dp(this, 38), SupportUi.dp(this, 7), 0, 0); q.addView(a);
        return q;
    }

    /**
     * Width fills the parent (-1) and height wraps (-2), with a gap below the child given in dp
     * and converted to pixels.
     */
    private void addBottom(LinearLayout parent, View child, int bottomDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = SupportUi.dp(this, bottomDp);
        parent.addView(child, lp);
    }

    /**
     * Same mailto launch as the ticket screen, reporting a missing mail app through this class's
     * own toast helper.
     */
    private void openMail(String email) {
        try { Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)); startActivity(i); }
        catch (Exception e) { toast("No email app found"); }
    }

    private void openWhatsApp() {
        String num = "".trim();
        if (num.isEmpty()) { toast("WhatsApp admin is not configured"); return; }
        // Keeps only digits, e.g. "+12 (345) 67" becomes "1234567", so the value forms a plain
        // path segment.
        String n = num.replaceAll("[^0-9]", "");
        // ACTION_VIEW on the https URI lets the system pick any app that handles it; a failure to
        // launch is caught and shown as a toast.
        try { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + n)); startActivity(i); }
        catch (Exception e) { toast("Could not open WhatsApp"); }
    }

    /**
     * Short toast bound to this activity; the ticket screen uses ApiClient.toast instead.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
