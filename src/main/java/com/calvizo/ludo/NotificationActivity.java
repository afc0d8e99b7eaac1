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
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject n = items.optJSONObject(i);
            if (n == null) continue;
            list.addView(Ui.margin(this, row(n), 0, Ui.dp(this, 8)));
            ids.put(n.opt("id"));
        }
        // The items listed here have now been seen, so they count as read; the Messages row and the
        // tab badges ask for the unread count again when they come back.
        io.execute(() -> {
            try { ApiClient.post("/api/notifications/read", new JSONObject().put("ids", ids)); } catch (Exception ignored) {}
        });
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
        // the receiver learns of it, so the tap offers the acceptance until the item is handled.
        if ("cp_ring".equals(n.optString("type")) && !n.optBoolean("handled")) {
            new AlertDialog.Builder(this).setTitle(n.optString("title", "Royal Wedding Ring"))
                    .setMessage(n.optString("body", ""))
                    .setPositiveButton("Accept", (d, w) -> acceptRing(n))
                    .setNegativeButton("Later", null).show();
            return;
        }
        // An official's ID invite waits for its target's approval, which this inbox (Official
        // Messages) offers in the same way.
        if ("official_invite".equals(n.optString("type")) && !n.optBoolean("handled")) {
            new AlertDialog.Builder(this).setTitle(n.optString("title", "Official invite"))
                    .setMessage(n.optString("body", ""))
                    .setPositiveButton("Approve", (d, w) -> approveInvite(n))
                    .setNegativeButton("Later", null).show();
            return;
        }
        Intent target = NotifService.routeFor(this, n);
        if (NotificationActivity.class.getName().equals(target.getComponent().getClassName())) return;
        startActivity(target);
    }

    /** Once accepted, the item is handled here too, as the server marks it, and no longer offers Accept. */
    private void acceptRing(JSONObject n) {
        io.execute(() -> {
            JSONObject res = null;
            try {
                res = new JSONObject(ApiClient.post("/api/cp/ring/" + n.optString("refId", "") + "/accept", new JSONObject()));
                if (res.optBoolean("ok")) n.put("handled", true);
            } catch (Exception ignored) {}
            final JSONObject r = res;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (r != null && r.optBoolean("ok")) startActivity(new Intent(this, CoupleProfileActivity.class));
                else ApiClient.toast(this, r == null ? "Could not accept the ring" : r.optString("error", "Could not accept the ring"));
            });
        });
    }

    private void approveInvite(JSONObject n) {
        io.execute(() -> {
            JSONObject res = null;
            try {
                res = new JSONObject(ApiClient.post("/api/official/invite/id/accept", new JSONObject().put("inviteId", n.optString("refId", ""))));
                if (res.optBoolean("ok")) n.put("handled", true);
            } catch (Exception ignored) {}
            final JSONObject r = res;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (r != null && r.optBoolean("ok")) ApiClient.toast(this, r.optString("message", "Invite approved"));
                else ApiClient.toast(this, r == null ? "Could not approve the invite" : r.optString("error", "Could not approve the invite"));
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }
}
