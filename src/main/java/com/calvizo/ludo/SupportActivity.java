/*
 * Builds a support-ticket screen entirely in code: a header, an intro card, a subject and
 * description form, an email contact card and a safety note sit in a scroll view, with a floating
 * navigation bar below. Tapping submit reads both fields on the UI thread and requires a subject.
 * It then posts a JSON body on a single background thread and hops back to the UI thread to show
 * the reply as a toast, clearing the form on success. Views added to reveal are animated in after
 * the root posts, in the order they were added, and the executor is shut down in onDestroy.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Support ticket form with an email contact card. */
public class SupportActivity extends BaseActivity {

    /**
     * Single worker thread, so ticket posts run one at a time in the order they were submitted; it
     * is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText etTitle;
    private EditText etDesc;
    /**
     * Top-level views in the order they were added; each view's position in this list is the index
     * later passed to SupportUi.animateIn.
     */
    private final List<View> reveal = new ArrayList<>();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = SupportUi.screen(this);

        View head = SupportUi.header(this, "SUPPORT TICKET", "Open Support",
                "A private message to the official Kestrel team", () -> finish());
        root.addView(head);
        reveal.add(head);

        ScrollView sc = new ScrollView(this);
        sc.setVerticalScrollBarEnabled(false);
        sc.setClipToPadding(false);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // Bottom padding of 116 dp extends the scrollable end; with clipToPadding off, content
        // scrolling through that area stays drawn.
        c.setPadding(SupportUi.dp(this, 16), 0, SupportUi.dp(this, 16), SupportUi.dp(this, 116));

        LinearLayout intro = SupportUi.glassCard(this, true);
        intro.setOrientation(LinearLayout.HORIZONTAL);
        intro.setGravity(Gravity.CENTER_VERTICAL);
        intro.addView(SupportUi.icon(this, "✍", ThemeColors.GOLD_BRIGHT, 46),
                new LinearLayout.LayoutParams(SupportUi.dp(this, 46), SupportUi.dp(this, 46)));
        LinearLayout icopy = new LinearLayout(this);
        icopy.setOrientation(LinearLayout.VERTICAL);
        icopy.setPadding(SupportUi.dp(this, 12), 0, 0, 0);
        icopy.addView(Ui.text(this, "Tell us what happened", 16f, 0xFFFFFFFF, true));
        TextView sub = Ui.text(this, "Clear details help the team resolve your issue faster. Your ticket is saved with your account.", 11.5f, ThemeColors.TEXT_SECONDARY, false);
        sub.setPadding(0, SupportUi.dp(this, 3), 0, 0);
        sub.setLineSpacing(0f, 1.1f);
        icopy.addView(sub);
        // Zero width with weight 1 lets the text column fill the space beside the fixed 46 dp
        // icon, so long copy wraps instead of widening the card.
        intro.addView(icopy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addBottom(c, intro, 14); reveal.add(intro);

        LinearLayout form = SupportUi.glassCard(this, false);
        form.setPadding(SupportUi.dp(this, 16), SupportUi.dp(this, 8), SupportUi.dp(this, 16), SupportUi.dp(this, 16));
        form.addView(label("SUBJECT"));
        etTitle = input("Brief summary", false);
        form.addView(etTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SupportUi.dp(this, 48)));
        form.addView(label("DESCRIBE THE ISSUE"));
        etDesc = input("Tell us what happened...", true);
        etDesc.setMinLines(4);
        // Fixed 132 dp height; with the top-start gravity set in input, text starts at the
        // top-left and the box keeps its size as lines are added.
        form.addView(etDesc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SupportUi.dp(this, 132)));
        TextView send = Ui.text(this, "SUBMIT TICKET", 12f, ThemeColors.BG_NAVY, true);
        send.setGravity(Gravity.CENTER); send.setLetterSpacing(0.08f);
        GradientDrawable sendBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ThemeColors.GOLD_LIGHT, ThemeColors.GOLD_BRIGHT, ThemeColors.GOLD_LIGHT});
        sendBg.setCornerRadius(SupportUi.dp(this, 22)); send.setBackground(sendBg);
        send.setElevation(SupportUi.dp(this, 9));
        SupportUi.depth(send, 9); SupportUi.press(send);
        send.setOnClickListener(v -> submit());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SupportUi.dp(this, 50));
        sp.topMargin = SupportUi.dp(this, 18); form.addView(send, sp);
        addBottom(c, form, 14); reveal.add(form);

        LinearLayout mail = SupportUi.glassCard(this, true);
        mail.setOrientation(LinearLayout.HORIZONTAL); mail.setGravity(Gravity.CENTER_VERTICAL);
        mail.addView(SupportUi.icon(this, "✉", ThemeColors.CYAN_LIGHT, 42),
                new LinearLayout.LayoutParams(SupportUi.dp(this, 42), SupportUi.dp(this, 42)));
        LinearLayout mc = new LinearLayout(this); mc.setOrientation(LinearLayout.VERTICAL); mc.setPadding(SupportUi.dp(this, 11), 0, 0, 0);
        mc.addView(Ui.text(this, "Prefer email?", 14f, 0xFFFFFFFF, true));
        mc.addView(Ui.text(this, "support@help.example", 11.5f, ThemeColors.CYAN_LIGHT, false));
        mail.addView(mc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView chev = Ui.text(this, "›", 23f, ThemeColors.CYAN_LIGHT, true); chev.setGravity(Gravity.CENTER);
        mail.addView(chev, new LinearLayout.LayoutParams(SupportUi.dp(this, 28), SupportUi.dp(this, 28)));
        mail.setOnClickListener(v -> openMail("support@help.example")); SupportUi.press(mail);
        addBottom(c, mail, 10); reveal.add(mail);

        TextView safe = Ui.text(this, "Never share your password, OTP or private keys. Support will never ask for them.", 10.5f, ThemeColors.TEXT_MUTED, false);
        safe.setGravity(Gravity.CENTER); safe.setPadding(SupportUi.dp(this, 12), SupportUi.dp(this, 8), SupportUi.dp(this, 12), 0);
        c.addView(safe); reveal.add(safe);

        sc.addView(c);
        // -1 is MATCH_PARENT; zero height with weight 1 gives the scroll view the space its
        // siblings in root leave over.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(NavHelper.buildFloating(this, "Profile"));
        setContentView(root);
        // Posted so the animations start after onCreate returns and the tree is attached; i is
        // each view's insertion index, e.g. header 0, intro 1, form 2, mail 3, safety note 4.
        root.post(() -> { for (int i = 0; i < reveal.size(); i++) SupportUi.animateIn(reveal.get(i), i); });
    }

    private TextView label(String text) {
        TextView t = Ui.text(this, text, 9.5f, ThemeColors.GOLD_LIGHT, true);
        t.setLetterSpacing(0.13f); t.setPadding(SupportUi.dp(this, 2), SupportUi.dp(this, 12), SupportUi.dp(this, 2), SupportUi.dp(this, 6));
        return t;
    }

    private EditText input(String hint, boolean multi) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setHintTextColor(ThemeColors.TEXT_MUTED); e.setTextColor(0xFFFFFFFF); e.setTextSize(14f);
        e.setBackground(Lux.glassSoft(this, 16));
        e.setPadding(SupportUi.dp(this, 13), SupportUi.dp(this, 10), SupportUi.dp(this, 13), SupportUi.dp(this, 10));
        e.setGravity(Gravity.TOP | Gravity.START);
        // Multi-line fields keep the multi-line flag and capitalise sentences; single-line fields
        // are forced onto one line, so Enter adds no newline to the subject.
        if (multi) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        else e.setSingleLine(true);
        return e;
    }

    private void submit() {
        // Both fields are read and trimmed here on the UI thread, before the hand-off, because the
        // worker must not touch the EditTexts; an all-space subject trims to empty and is
        // rejected.
        String title = etTitle == null ? "" : etTitle.getText().toString().trim();
        String desc = etDesc == null ? "" : etDesc.getText().toString().trim();
        // Only the subject is required; an empty description is still sent.
        if (title.isEmpty()) { ApiClient.toast(this, "Enter a subject"); return; }
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Category is always general; title and description are the trimmed values
                // captured above.
                body.put("category", "general"); body.put("title", title); body.put("description", desc);
                String r = ApiClient.post("/api/support", body);
                // A null reply parses as an empty object, which reads as ok false with no error,
                // so the toast falls back to Failed; a non-JSON reply throws and lands in the
                // catch.
                JSONObject j = new JSONObject(r == null ? "{}" : r);
                runOnUiThread(() -> { ApiClient.toast(this, j.optBoolean("ok") ? "Ticket submitted" : j.optString("error", "Failed"));
                    // Fields are cleared only on success, so a failed attempt keeps the user's
                    // text for a retry.
                    if (j.optBoolean("ok")) { etTitle.setText(""); etDesc.setText(""); } });
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Failed")); }
        });
    }

    private void openMail(String email) {
        // ACTION_SENDTO with a mailto URI limits matches to mail apps; if none is installed
        // startActivity throws ActivityNotFoundException, which is caught and shown as a toast.
        try { Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)); startActivity(i); }
        catch (Exception e) { ApiClient.toast(this, "No email app found"); }
    }

    private void addBottom(LinearLayout parent, View child, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = SupportUi.dp(this, dp); parent.addView(child, lp);
    }

    /**
     * shutdownNow interrupts a post in progress and drops queued ones, so a reply may never be
     * shown once the screen is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
