/*
 * Shows a coin seller the diamond withdrawal requests from the server and lets them pay a pending
 * one by attaching a proof image. onCreate builds a scrolling list and calls load, which fetches
 * on a background executor and rebuilds the list on the UI thread, one card per request via row. A
 * pending card's button stores the request id in payingId and opens an image chooser.
 * onActivityResult then reads the chosen image on the same executor, uploads it, posts the
 * returned URL to that request's pay endpoint, shows the outcome and reloads.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets a coin seller pay users' diamond withdrawals, upload proof and track the requests. The
 * seller pays outside the app; picking the proof image uploads it and marks the request paid.
 */
public class SellerDiamondWithdrawalsActivity extends BaseActivity {
    /**
     * Tags the chooser launch so onActivityResult can tell its result apart from others.
     */
    private static final int REQ_PROOF = 7202;
    /**
     * One worker runs the list fetches and the uploads in the order they are submitted, so a
     * reload queued after a payment runs after it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout list;
    /** The request whose proof is being picked; it survives only as long as the screen. */
    private String payingId;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.PURPLE, Premium3D.CYAN);
        root.addView(Premium3D.header(this, "COIN SELLER", "Diamond Withdrawals", "Pay users, upload proof and track requests",
                "💎", this::finish, Premium3D.PURPLE, Premium3D.CYAN));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Clearing first swaps any old rows for the loading note, so a reload does not keep
        // showing stale statuses.
        list.removeAllViews();
        list.addView(Ui.text(this, "Loading…", 13, ThemeColors.TEXT_MUTED));
        io.execute(() -> {
            JSONArray requests = null;
            try {
                requests = new JSONObject(ApiClient.getStrict("/api/seller/withdrawals")).optJSONArray("requests");
            } catch (Exception ignored) {}
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            JSONArray shown = requests;
            runOnUiThread(() -> {
                // The fetch can finish after the screen has closed; returning here leaves the dead
                // views alone.
                if (isDestroyed()) return;
                list.removeAllViews();
                // Null covers both a failed request and a reply that has no "requests" array.
                if (shown == null) list.addView(Ui.text(this, "Could not load requests.", 13, ThemeColors.TEXT_MUTED));
                else if (shown.length() == 0) list.addView(Ui.text(this, "No withdrawal requests yet.", 13, ThemeColors.TEXT_MUTED));
                // The null check in the loop condition means a failed load adds no rows; entries
                // that are not JSON objects are skipped.
                for (int i = 0; shown != null && i < shown.length(); i++) {
                    JSONObject r = shown.optJSONObject(i);
                    if (r != null) list.addView(Ui.margin(this, row(r), 0, Ui.dp(this, 8)));
                }
            });
        });
    }

    private LinearLayout row(JSONObject r) {
        // A request without a user object falls back to an empty one, so the card shows "User" and
        // a bare "ID ".
        JSONObject user = r.optJSONObject("user") != null ? r.optJSONObject("user") : new JSONObject();
        // A missing status counts as pending, so the card still gets the pay button; any other
        // status is shown in green with no button.
        boolean pending = "pending".equals(r.optString("status", "pending"));
        LinearLayout card = Premium3D.card(this, Premium3D.PURPLE, Premium3D.CYAN);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.text(this, user.optString("name", "User"), 15, Color.WHITE, true));
        col.addView(Ui.text(this, "ID " + user.optString("userIdNum", ""), 11, ThemeColors.TEXT_MUTED));
        // With Locale.US, %,d groups thousands with commas, so 1500000 shows as "1,500,000".
        col.addView(Ui.text(this, String.format(Locale.US, "💎 %,d diamonds", r.optLong("diamonds")), 13, ThemeColors.CYAN_BRIGHT, true));
        // Trimming removes the joining space when one part is empty: method "bank" with no account
        // gives "Pay to bank", and if both are empty the line is left out.
        String to = (r.optString("method", "") + " " + r.optString("account", "")).trim();
        if (!to.isEmpty()) col.addView(Ui.text(this, "Pay to " + to, 12, ThemeColors.TEXT_SECONDARY));
        top.addView(col, Ui.weight());
        top.addView(Ui.text(this, r.optString("status", "pending").toUpperCase(Locale.US), 10,
                pending ? ThemeColors.GOLD_BRIGHT : ThemeColors.GREEN_ONLINE, true));
        card.addView(top);
        if (pending) {
            TextView pay = Premium3D.pill(this, "PAY · ATTACH PROOF", Premium3D.GREEN, Premium3D.CYAN, true);
            pay.setOnClickListener(v -> pickProof(r.optString("id")));
            card.addView(Ui.margin(this, pay, Ui.dp(this, 10), 0));
        } else if (!r.optString("proofUrl", "").isEmpty()) {
            ImageView proof = new ImageView(this);
            proof.setScaleType(ImageView.ScaleType.CENTER_CROP);
            proof.setContentDescription("Payment proof");
            ImageLoader.load(this, proof, r.optString("proofUrl"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 84));
            lp.topMargin = Ui.dp(this, 10);
            card.addView(proof, lp);
        }
        return card;
    }

    private void pickProof(String id) {
        payingId = id;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Choose payment proof"), REQ_PROOF);
    }

    /** The proof is uploaded first, then the request is marked paid with its URL. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser, an empty result or a lost payingId ends here without a message.
        if (requestCode != REQ_PROOF || resultCode != RESULT_OK || data == null || data.getData() == null || payingId == null) return;
        Uri uri = data.getData();
        // Copied so the worker uses the id chosen for this result, even if payingId is changed
        // later.
        String id = payingId;
        ApiClient.toast(this, "Uploading proof…");
        io.execute(() -> {
            String error = null;
            try (InputStream in = getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // InputStream.readAllBytes needs API 33, above this app's minimum.
                byte[] buf = new byte[8192];
                // Copies the stream in 8 KB chunks until read returns -1 at the end.
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                String b64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                String url = new JSONObject(ApiClient.postStrict("/api/upload",
                        new JSONObject().put("data", "data:image/jpeg;base64," + b64))).optString("url", "");
                // An empty URL raises a plain Exception, which skips the pay call and shows the
                // generic upload error.
                if (url.isEmpty()) throw new Exception("upload failed");
                ApiClient.postStrict("/api/seller/withdrawals/" + id + "/pay", new JSONObject().put("proofUrl", url));
            } catch (ApiClient.ApiException e) {
                error = e.getMessage() != null ? e.getMessage() : "Could not mark the request paid";
            } catch (Exception e) {
                error = "Could not upload the proof";
            }
            String err = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                ApiClient.toast(this, err == null ? "Withdrawal marked as paid" : err);
                // Reloads after both success and failure, so each card shows the status the server
                // now holds.
                load();
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts any fetch or upload still running; its UI callback also checks
        // isDestroyed before touching views.
        io.shutdownNow();
    }
}
