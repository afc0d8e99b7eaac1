/*
 * Lets the signed-in user ask for an admin review of gender eligibility and shows their earlier
 * requests. onCreate builds the page, including a status card that starts with only its heading,
 * then calls loadStatus to fill that card from a GET on the gender-exception endpoint. submit
 * checks the reason locally and POSTs it to the same path. On success the activity is recreated,
 * so onCreate and loadStatus run again and the list is fetched afresh. Both network calls run on
 * one single-thread executor, one after another, and each hands its UI work back through
 * runOnUiThread; the executor is shut down in onDestroy.
 */
package com.calvizo.ludo;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** User-facing gender eligibility (admin reviewed; never silent). */
public class CpGenderAuditActivity extends BaseActivity {
    private LinearLayout page;
    private Spinner gender;
    private EditText reason;
    /**
     * A single worker thread means a status load and a submit never run at the same time, and
     * shutdownNow in onDestroy interrupts whatever is still queued or running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "ROYAL CP · SAFETY", "Gender Eligibility Review", this::finish));
        ScrollView sc = new ScrollView(this); page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CpTheme.dp(this, 16), 0, CpTheme.dp(this, 16), CpTheme.dp(this, 28));
        // The scroll view gets height 0 with weight 1, so it fills whatever space is left below
        // the header.
        sc.addView(page); root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1f)); setContentView(root);
        LinearLayout intro = CpTheme.card(this);
        intro.addView(CpTheme.kicker(this, "CONTROLLED REVIEW"));
        intro.addView(CpTheme.text(this, "Royal CP normally requires one eligible male and one eligible female account. A gender exception is reviewed by an admin and never silently changes your profile gender.", 13, CpTheme.MUTED));
        page.addView(intro);
        // Placeholder card whose heading is only seen until the load finishes, because loadStatus
        // clears it and re-adds the heading together with the rows.
        LinearLayout status = CpTheme.card(this);
        status.addView(CpTheme.kicker(this, "YOUR REQUESTS"));
        page.addView(Ui.margin(this, status, CpTheme.dp(this, 12), 0));
        LinearLayout form = CpTheme.card(this);
        form.addView(CpTheme.kicker(this, "REQUEST REVIEW"));
        form.addView(CpTheme.text(this, "Requested eligibility", 11, CpTheme.MUTED));
        gender = new Spinner(this);
        // submit lowercases the selected label, so the server receives female or male.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Female", "Male"});
        gender.setAdapter(adapter);
        form.addView(gender, new LinearLayout.LayoutParams(-1, CpTheme.dp(this, 48)));
        form.addView(CpTheme.text(this, "Reason (required)", 11, CpTheme.MUTED));
        reason = new EditText(this); reason.setHint("Explain the review request with factual details"); reason.setTextColor(CpTheme.TEXT); reason.setHintTextColor(CpTheme.MUTED);
        reason.setBackground(Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.RUBY, 14));
        reason.setPadding(CpTheme.dp(this, 12), CpTheme.dp(this, 10), CpTheme.dp(this, 12), CpTheme.dp(this, 10));
        reason.setMinLines(3); form.addView(reason);
        LinearLayout submit = CpTheme.button(this, "SUBMIT FOR ADMIN REVIEW", CpTheme.GOLD, CpTheme.RUBY, 0);
        submit.setOnClickListener(v -> submit());
        form.addView(Ui.margin(this, submit, CpTheme.dp(this, 12), 0));
        page.addView(Ui.margin(this, form, CpTheme.dp(this, 12), 0));
        loadStatus(status);
    }

    /**
     * Any network or parse failure shows a load error instead of the "No review requests yet."
     * text used for an empty server list.
     */
    private void loadStatus(LinearLayout holder) {
        io.execute(() -> {
            JSONArray arr = null; boolean failed = false;
            // A response without a requests array leaves arr null, which the UI step treats as an
            // empty list rather than a failure.
            try { JSONObject r = new JSONObject(ApiClient.get("/api/cp/gender-exception"));
                arr = r.optJSONArray("requests"); } catch (Exception e) { failed = true; }
            // The lambda below can only capture effectively final locals, hence these copies of
            // arr and failed.
            final JSONArray items = arr; final boolean loadFailed = failed;
            runOnUiThread(() -> {
                // Clearing first keeps repeated loads from stacking rows; the heading is added
                // back because removeAllViews drops it too.
                holder.removeAllViews();
                holder.addView(CpTheme.kicker(this, "YOUR REQUESTS"));
                if (loadFailed) { holder.addView(CpTheme.text(this, "Could not load your requests. Please try again later.", 12, CpTheme.MUTED)); return; }
                if (items == null || items.length() == 0) { holder.addView(CpTheme.text(this, "No review requests yet.", 12, CpTheme.MUTED)); return; }
                for (int i = 0; i < items.length(); i++) {
                    // Entries that are not JSON objects are skipped without any message.
                    JSONObject o = items.optJSONObject(i); if (o == null) continue;
                    // A missing status is shown as pending; it is colored gold like any value
                    // other than approved (green) or rejected (ruby).
                    String status = o.optString("status", "pending");
                    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, CpTheme.dp(this, 6), 0, CpTheme.dp(this, 6));
                    // The gender is read from requested_gender and falls back to requestedGender,
                    // so a row renders with either key.
                    row.addView(CpTheme.text(this, o.optString("requested_gender", o.optString("requestedGender")) + " · " + o.optString("reason", ""), 11, CpTheme.MUTED), Ui.weight());
                    row.addView(CpTheme.pill(this, status.toUpperCase(), "approved".equals(status) ? CpTheme.GREEN : "rejected".equals(status) ? CpTheme.RUBY : CpTheme.GOLD));
                    holder.addView(row);
                }
            });
        });
    }

    private void submit() {
        String why = reason.getText().toString().trim();
        // A trimmed reason shorter than 8 characters is refused before any network call; for
        // example "because" has 7 characters and only shows a toast.
        if (why.length() < 8) { ApiClient.toast(this, "Write a clear reason first"); return; }
        io.execute(() -> { try { JSONObject body = new JSONObject();
            body.put("requestedGender", String.valueOf(gender.getSelectedItem()).toLowerCase()); body.put("reason", why);
            JSONObject res = new JSONObject(ApiClient.post("/api/cp/gender-exception", body));
            // recreate rebuilds the activity so the list reloads; a response without ok true shows
            // the server's error text, or a generic message when there is none.
            runOnUiThread(() -> { if (res.optBoolean("ok")) { ApiClient.toast(this, "Request submitted for admin review"); reason.setText(""); recreate(); } else ApiClient.toast(this, res.optString("error", "Could not submit")); });
        } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not submit")); } });
    }

    /**
     * shutdownNow interrupts a request still in progress when the screen goes away.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
