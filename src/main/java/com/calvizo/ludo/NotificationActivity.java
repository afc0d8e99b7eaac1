package com.calvizo.ludo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notification inbox (GET /api/notifications). A tap opens what the system notification for
 * the same item would open, using NotifService's own routing.
 */
public class NotificationActivity extends BaseActivity {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.GOLD, Premium3D.CYAN);
        root.addView(Premium3D.header(this, "INBOX", "Notifications", null,
                "🔔", this::finish, Premium3D.GOLD, Premium3D.CYAN));
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 20));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        list.addView(Ui.text(this, "Loading...", 14, ThemeColors.TEXT_MUTED));
        io.execute(() -> {
            JSONArray arr = null;
            try {
                String res = ApiClient.get("/api/notifications");
                arr = new JSONObject(res == null ? "{}" : res).optJSONArray("notifications");
            } catch (Exception ignored) {}
            final JSONArray items = arr;
            runOnUiThread(() -> render(items));
        });
    }

    /** Null means the request failed; an empty array means there is nothing yet. */
    private void render(JSONArray items) {
        if (isDestroyed()) return;
        list.removeAllViews();
        if (items == null) {
            list.addView(Ui.text(this, "Could not load notifications.", 14, ThemeColors.TEXT_MUTED));
            return;
        }
        if (items.length() == 0) {
            list.addView(Ui.text(this, "No notifications yet.", 14, ThemeColors.TEXT_MUTED));
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.optJSONObject(i);
            if (n != null) list.addView(Ui.margin(this, row(n), 0, Ui.dp(this, 8)));
        }
    }

    private LinearLayout row(JSONObject n) {
        LinearLayout card = Premium3D.card(this, Premium3D.GOLD, Premium3D.CYAN);
        card.addView(Ui.text(this, n.optString("title", "Wara Chat"), 15, Color.WHITE, true));
        String body = n.optString("body", "");
        if (!body.isEmpty()) {
            TextView text = Ui.text(this, body, 13, ThemeColors.TEXT_SECONDARY);
            text.setPadding(0, Ui.dp(this, 3), 0, 0);
            card.addView(text);
        }
        card.setOnClickListener(v -> open(n));
        Premium3D.press(card);
        return card;
    }

    /**
     * Items that NotifService sends to the inbox have no screen of their own, and this is the
     * inbox, so a tap on them does nothing.
     */
    private void open(JSONObject n) {
        // A Royal Wedding Ring waits in escrow until its receiver accepts it, and this inbox is where
        // the receiver learns of it, so the tap offers the acceptance.
        if ("cp_ring".equals(n.optString("type"))) {
            new AlertDialog.Builder(this).setTitle(n.optString("title", "Royal Wedding Ring"))
                    .setMessage(n.optString("body", ""))
                    .setPositiveButton("Accept", (d, w) -> acceptRing(n.optString("refId", "")))
                    .setNegativeButton("Later", null).show();
            return;
        }
        Intent target = NotifService.routeFor(this, n);
        if (NotificationActivity.class.getName().equals(target.getComponent().getClassName())) return;
        startActivity(target);
    }

    private void acceptRing(String ringId) {
        io.execute(() -> {
            JSONObject res = null;
            try { res = new JSONObject(ApiClient.post("/api/cp/ring/" + ringId + "/accept", new JSONObject())); } catch (Exception ignored) {}
            final JSONObject r = res;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (r != null && r.optBoolean("ok")) startActivity(new Intent(this, CoupleProfileActivity.class));
                else ApiClient.toast(this, r == null ? "Could not accept the ring" : r.optString("error", "Could not accept the ring"));
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }
}
