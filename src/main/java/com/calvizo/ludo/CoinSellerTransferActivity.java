/*
 * Lets a coin seller sell coins to a user. On open, it reads the reseller balance from the seller
 * dashboard. The sell form checks only that both fields are filled, then posts the user ID and
 * amount on the same single worker, so the calls run one after another. On success, the result
 * line, the balance and the fields are updated from the server's reply. On failure, a toast shows
 * the server's message and the inputs are kept.
 */
package com.calvizo.ludo;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Lets a coin seller sell coins to a user by their ID. The server moves the coins from the
 * seller's reseller balance to the user's wallet, and refuses an unknown ID or an amount that the
 * balance does not cover, so this screen only shows what it answers.
 */
public class CoinSellerTransferActivity extends BaseActivity {
    /** One worker, so the balance load finishes before a sale that follows it. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Shows "—" until the first balance arrives, and keeps it if that load fails.
     */
    private TextView balanceView;
    private TextView resultView;
    private EditText idInput;
    private EditText coinsInput;
    private TextView sellButton;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.GREEN, Premium3D.CYAN);
        root.addView(Premium3D.header(this, "COIN SELLER", "Transfer Coins", "Sell coins to a user by their ID",
                "⇄", this::finish, Premium3D.GREEN, Premium3D.CYAN));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 24));

        LinearLayout balance = Premium3D.card(this, Premium3D.GOLD, Premium3D.GREEN);
        balance.addView(Ui.text(this, "Reseller balance", 12, ThemeColors.TEXT_SECONDARY));
        balanceView = Ui.text(this, "—", 24, ThemeColors.GOLD_BRIGHT, true);
        balance.addView(balanceView);
        body.addView(balance);

        LinearLayout form = Premium3D.card(this, Premium3D.CYAN, Premium3D.GREEN);
        form.addView(Ui.text(this, "User ID", 12, ThemeColors.TEXT_SECONDARY, true));
        idInput = input("Enter the user's ID");
        form.addView(idInput, new LinearLayout.LayoutParams(-1, -2));
        form.addView(Ui.margin(this, Ui.text(this, "Coins", 12, ThemeColors.TEXT_SECONDARY, true), Ui.dp(this, 12), 0));
        coinsInput = input("Number of coins");
        form.addView(coinsInput, new LinearLayout.LayoutParams(-1, -2));
        sellButton = Premium3D.pill(this, "SELL COINS", Premium3D.GREEN, Premium3D.CYAN, true);
        sellButton.setOnClickListener(v -> sell());
        form.addView(Ui.margin(this, sellButton, Ui.dp(this, 16), 0));
        resultView = Ui.text(this, "", 13, ThemeColors.GREEN_ONLINE, true);
        form.addView(Ui.margin(this, resultView, Ui.dp(this, 10), 0));
        body.addView(Ui.margin(this, form, Ui.dp(this, 12), 0));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        loadBalance();
    }

    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(ThemeColors.TEXT_MUTED);
        e.setTextColor(Color.WHITE);
        e.setSingleLine(true);
        // Numeric input type brings up a digit keyboard, but the amount can still be too large to
        // parse.
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        return e;
    }

    private void loadBalance() {
        io.execute(() -> {
            // -1 marks a failed load, and the UI leaves the placeholder in place. A dashboard
            // without "balance" counts as 0 coins.
            long balance = -1;
            try {
                balance = new JSONObject(ApiClient.getStrict("/api/seller/dashboard"))
                        .getJSONObject("dashboard").optLong("balance", 0);
            } catch (Exception ignored) {}
            long shown = balance;
            // The balance is only shown when the load worked and the screen still exists.
            runOnUiThread(() -> { if (shown >= 0 && !isDestroyed()) showBalance(shown); });
        });
    }

    private void showBalance(long coins) {
        balanceView.setText(String.format(Locale.US, "%,d coins", coins));
    }

    /** An empty field sends nothing; the amount and the ID are otherwise the server's to judge. */
    private void sell() {
        String ident = idInput.getText().toString().trim();
        String coins = coinsInput.getText().toString().trim();
        if (ident.isEmpty() || coins.isEmpty()) {
            ApiClient.toast(this, "Enter a User ID and the coins");
            return;
        }
        // Stays disabled until the reply is handled, then is re-enabled on success and failure
        // alike.
        sellButton.setEnabled(false);
        resultView.setText("");
        io.execute(() -> {
            JSONObject done = null;
            String error;
            try {
                // Long.parseLong throws for an amount beyond the long range, for example 20
                // digits. That lands in the generic catch as "Could not send the coins".
                JSONObject body = new JSONObject().put("ident", ident).put("coins", Long.parseLong(coins));
                done = new JSONObject(ApiClient.postStrict("/api/seller/transfer", body));
                error = null;
            } catch (ApiClient.ApiException e) {
                // An ApiException's message carries the server's refusal, such as an unknown ID or
                // a short balance, and is shown as given.
                error = e.getMessage() != null ? e.getMessage() : "Could not send the coins";
            } catch (Exception e) {
                error = "Could not send the coins";
            }
            JSONObject result = done;
            String err = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                sellButton.setEnabled(true);
                if (result == null) {
                    ApiClient.toast(this, err);
                    return;
                }
                // The reply carries the order with the buyer as the server knows them.
                JSONObject order = result.optJSONObject("order") != null ? result.optJSONObject("order") : new JSONObject();
                JSONObject user = order.optJSONObject("user") != null ? order.optJSONObject("user") : new JSONObject();
                // For example, an order of 5000 coins reads "Sold 5,000 coins to <name> · ID
                // <id>". The ID falls back to what was typed when the reply has no userIdNum.
                resultView.setText(String.format(Locale.US, "Sold %,d coins to %s · ID %s", order.optLong("coins"),
                        user.optString("name", ""), user.optString("userIdNum", ident)));
                // The new balance comes from the reply, not from a fresh dashboard load. A reply
                // without "balance" shows 0.
                showBalance(result.optLong("balance"));
                // The fields are cleared only after a sale succeeds; a failure returns earlier and
                // leaves them for another try.
                idInput.setText("");
                coinsInput.setText("");
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued request and interrupts the running one; the callbacks check isDestroyed
        // before touching views.
        io.shutdownNow();
    }
}
