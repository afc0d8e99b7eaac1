/*
 * Shows a coin seller's orders on two tabs, sold orders and recharge requests, loaded one request
 * at a time on a single worker. The recharge field records which tab is showing. show() updates
 * it, and row() reads it to choose between a status label and an Approve button. A reply that
 * arrives after the user has switched tabs is discarded by comparing the tab it was asked for with
 * the current one. Approving posts to the server and then reloads the recharge tab, so the list
 * reflects the server's new state.
 */
package com.calvizo.ludo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A coin seller's order history: the coins sold, and on the second tab the recharge orders that
 * users sent this seller, where a pending one is approved from the reseller balance. The boolean
 * extra "showRecharge" opens that tab.
 */
public class CoinSellerHistoryActivity extends BaseActivity {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout list;
    private TextView soldTab;
    private TextView rechargeTab;
    /**
     * True while the recharge tab is showing. It is set only by show(), and row() relies on it.
     */
    private boolean recharge;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.CYAN, Premium3D.BLUE);
        root.addView(Premium3D.header(this, "COIN SELLER", "History", "Coins sold and recharge requests",
                "🧾", this::finish, Premium3D.CYAN, Premium3D.BLUE));
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 4));
        soldTab = Ui.text(this, "Sell Orders", 13, Color.WHITE, true);
        rechargeTab = Ui.text(this, "Recharge Requests", 13, Color.WHITE, true);
        for (TextView t : new TextView[] {soldTab, rechargeTab}) {
            Ui.chip(t);
            // Tapping the recharge tab passes true, and tapping the sold tab passes false.
            t.setOnClickListener(v -> show(v == rechargeTab));
            LinearLayout.LayoutParams lp = Ui.weight();
            lp.leftMargin = t == rechargeTab ? Ui.dp(this, 8) : 0;
            tabs.addView(t, lp);
        }
        root.addView(tabs);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 16), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 24));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Without the "showRecharge" extra the screen opens on Sell Orders.
        show(getIntent().getBooleanExtra("showRecharge", false));
    }

    private void show(boolean rechargeTabShown) {
        recharge = rechargeTabShown;
        // The selected tab gets BLUE and the other gets CARD_NAVY.
        soldTab.setBackground(ApiClient.roundCard(recharge ? ThemeColors.CARD_NAVY : ThemeColors.BLUE, Ui.dp(this, 16)));
        rechargeTab.setBackground(ApiClient.roundCard(recharge ? ThemeColors.BLUE : ThemeColors.CARD_NAVY, Ui.dp(this, 16)));
        list.removeAllViews();
        list.addView(Ui.text(this, "Loading…", 13, ThemeColors.TEXT_MUTED));
        // Captured so that the worker fetches this tab's list and the reply can be checked against
        // the tab showing when it lands.
        boolean wanted = recharge;
        io.execute(() -> {
            // Stays null on any failure and also when the reply has no "orders" array. Both cases
            // show "Could not load orders."
            JSONArray orders = null;
            try {
                orders = new JSONObject(ApiClient.getStrict(wanted ? "/api/seller/recharge-orders" : "/api/seller/orders"))
                        .optJSONArray("orders");
            } catch (Exception ignored) {}
            JSONArray shown = orders;
            runOnUiThread(() -> {
                // A reply for the tab left meanwhile is dropped.
                if (isDestroyed() || wanted != recharge) return;
                list.removeAllViews();
                if (shown == null) {
                    list.addView(Ui.text(this, "Could not load orders.", 13, ThemeColors.TEXT_MUTED));
                } else if (shown.length() == 0) {
                    list.addView(Ui.text(this, wanted ? "No recharge requests yet." : "No coins sold yet.", 13, ThemeColors.TEXT_MUTED));
                }
                // The null check in the loop condition skips the loop after a failed load.
                for (int i = 0; shown != null && i < shown.length(); i++) {
                    JSONObject o = shown.optJSONObject(i);
                    if (o != null) list.addView(Ui.margin(this, row(o), 0, Ui.dp(this, 8)));
                }
            });
        });
    }

    private LinearLayout row(JSONObject order) {
        // A missing user object falls back to "User" and an empty ID.
        JSONObject user = order.optJSONObject("user") != null ? order.optJSONObject("user") : new JSONObject();
        LinearLayout card = Premium3D.card(this, Premium3D.CYAN, Premium3D.BLUE);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.text(this, user.optString("name", "User"), 15, Color.WHITE, true));
        col.addView(Ui.text(this, "ID " + user.optString("userIdNum", ""), 11, ThemeColors.TEXT_MUTED));
        // Locale.US with %,d groups thousands with commas, so 12500 is shown as "12,500 coins".
        col.addView(Ui.text(this, String.format(Locale.US, "%,d coins", order.optLong("coins")), 13, ThemeColors.GOLD_BRIGHT, true));
        card.addView(col, Ui.weight());
        // A sold order tells how it was sold; a recharge order its status, where a missing one
        // counts as pending, as the dashboard's count does.
        String status = recharge ? order.optString("status", "pending") : order.optString("kind", "transfer");
        if (recharge && "pending".equals(status)) {
            TextView approve = Premium3D.pill(this, "APPROVE", Premium3D.GREEN, Premium3D.CYAN, true);
            approve.setOnClickListener(v -> approve(order.optString("id"), approve));
            card.addView(approve);
        } else {
            // The label is upper-cased, so "approved" shows as "APPROVED" and a sold order without
            // "kind" shows "TRANSFER".
            card.addView(Ui.text(this, status.toUpperCase(Locale.US), 10, ThemeColors.GREEN_ONLINE, true));
        }
        return card;
    }

    /** Approving sells the ordered coins to the user; a short balance is refused by the server. */
    private void approve(String id, TextView button) {
        // Disabled right away so a second tap cannot send the same approval again while the
        // request is running.
        button.setEnabled(false);
        io.execute(() -> {
            String error = null;
            try {
                ApiClient.postStrict("/api/seller/recharge-orders/" + id + "/approve", new JSONObject());
            } catch (ApiClient.ApiException e) {
                // The server's own error text is shown when there is one.
                error = e.getMessage() != null ? e.getMessage() : "Could not approve the order";
            }
            String err = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                ApiClient.toast(this, err == null ? "Order approved · coins sent" : err);
                // Returns to and reloads the recharge tab after both success and failure, so the
                // row shows the server's current status.
                show(true);
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued loads or approvals and interrupts the running one; callbacks that still
        // arrive check isDestroyed.
        io.shutdownNow();
    }
}
