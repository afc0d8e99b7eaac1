package com.calvizo.ludo;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Sends a wedding ring to the user given by the String extras "receiverId", "receiverName" and
 * "receiverAvatar". The price is the one the server quotes, and it is sent back with the ring so
 * that a changed price is refused rather than charged. The coins stay in escrow until the
 * receiver accepts; only then does the server report the couple.
 */
public class SendRingActivity extends BaseActivity {
    /** One worker, so the quote is in before a send that follows it. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String receiverId, receiverName;
    private TextView priceView;
    /** Holds the send button, or the waiting note once a ring is on its way. */
    private LinearLayout action;
    private boolean busy;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        receiverId = getIntent().getStringExtra("receiverId");
        String name = getIntent().getStringExtra("receiverName");
        receiverName = name == null || name.isEmpty() ? "User" : name;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "ROYAL CP", "Royal Wedding Ring", this::finish));
        ScrollView sc = new ScrollView(this); LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(CpTheme.dp(this, 16), 0, CpTheme.dp(this, 16), CpTheme.dp(this, 28)); sc.addView(page);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);

        LinearLayout card = CpTheme.card(this); card.setGravity(Gravity.CENTER);
        card.addView(new CpRingView(this), new LinearLayout.LayoutParams(CpTheme.dp(this, 120), CpTheme.dp(this, 120)));
        CircleAvatar avatar = new CircleAvatar(this); avatar.setRing(CpTheme.RUBY, 2f, 3); avatar.setAvatar(receiverName, getIntent().getStringExtra("receiverAvatar"));
        card.addView(avatar, new LinearLayout.LayoutParams(CpTheme.dp(this, 64), CpTheme.dp(this, 64)));
        card.addView(CpTheme.kicker(this, "PROPOSE ROYAL CP TO"));
        card.addView(CpTheme.text(this, receiverName, 20, CpTheme.TEXT, true));
        priceView = CpTheme.text(this, "Loading ring price…", 14, CpTheme.GOLD_LIGHT, true); card.addView(priceView);
        TextView terms = CpTheme.text(this, "Escrow protected: your coins are held until " + receiverName + " accepts. The Couple Room unlocks once the server confirms the acceptance.", 12, CpTheme.MUTED);
        terms.setGravity(Gravity.CENTER); card.addView(terms);
        page.addView(card);
        action = new LinearLayout(this); action.setOrientation(LinearLayout.VERTICAL);
        page.addView(Ui.margin(this, action, CpTheme.dp(this, 12), 0));
        quote();
    }

    /** A missing receiver or a failed quote leaves only the retry button, so nothing is sent unpriced. */
    private void quote() {
        action.removeAllViews();
        io.execute(() -> {
            JSONObject q = null;
            try { q = new JSONObject(ApiClient.get("/api/cp/ring/quote?receiverId=" + Uri.encode(receiverId == null ? "" : receiverId))); } catch (Exception ignored) {}
            JSONObject res = q;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (res == null || !res.optBoolean("ok")) {
                    priceView.setText(res == null ? "Could not load the ring price." : res.optString("error", "Could not load the ring price."));
                    LinearLayout retry = CpTheme.button(this, "RETRY", CpTheme.GOLD, CpTheme.RUBY, 0); retry.setOnClickListener(v -> quote()); action.addView(retry);
                    return;
                }
                long price = res.optLong("price");
                priceView.setText("Ring price · " + FormatUtil.formatNumber(price) + " coins");
                if (res.optBoolean("pending")) { waiting(); return; }
                LinearLayout send = CpTheme.button(this, "SEND RING · " + FormatUtil.formatNumber(price) + " COINS", CpTheme.GOLD, CpTheme.RUBY, 0);
                send.setOnClickListener(v -> send(price)); action.addView(send);
            });
        });
    }

    private void send(long price) {
        if (busy) return; busy = true;
        io.execute(() -> {
            JSONObject res = null;
            try { res = new JSONObject(ApiClient.post("/api/cp/ring/send", new JSONObject().put("receiverId", receiverId).put("price", price))); } catch (Exception ignored) {}
            JSONObject r = res;
            runOnUiThread(() -> {
                busy = false;
                if (isDestroyed()) return;
                if (r != null && r.optBoolean("ok")) { ApiClient.toast(this, "Ring sent · waiting for " + receiverName); waiting(); }
                else ApiClient.toast(this, r == null ? "Could not send the ring" : r.optString("error", "Could not send the ring"));
            });
        });
    }

    private void waiting() {
        action.removeAllViews();
        TextView note = CpTheme.pill(this, "RING SENT · WAITING FOR " + receiverName.toUpperCase(), CpTheme.GREEN); note.setGravity(Gravity.CENTER);
        action.addView(note, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
