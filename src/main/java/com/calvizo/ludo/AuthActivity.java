package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Sign-in: a new user picks a name, the server answers with a token and the user, and the session
 * is saved. WaraApp starts notifications and the socket only when a token exists at process
 * start, so a fresh sign-in starts both itself before opening MainActivity.
 */
public class AuthActivity extends BaseActivity {
    private EditText nameInput;
    private TextView errorView;
    private TextView button;
    private boolean busy;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = Premium3D.screen(this, Premium3D.CYAN, Premium3D.PURPLE);
        root.addView(Premium3D.header(this, "WELCOME", "Sign in", "Pick the name others will see",
                "👋", null, Premium3D.CYAN, Premium3D.PURPLE));
        LinearLayout card = Premium3D.card(this, Premium3D.CYAN, Premium3D.PURPLE);
        card.addView(Ui.text(this, "Your name", 12, ThemeColors.TEXT_SECONDARY, true));
        nameInput = new EditText(this);
        nameInput.setHint("e.g. Amira");
        nameInput.setHintTextColor(ThemeColors.TEXT_MUTED);
        nameInput.setTextColor(Color.WHITE);
        nameInput.setSingleLine(true);
        card.addView(nameInput, new LinearLayout.LayoutParams(-1, -2));
        errorView = Ui.text(this, "", 12, ThemeColors.RED_ERROR);
        errorView.setVisibility(View.GONE);
        card.addView(errorView);
        button = Premium3D.pill(this, "CONTINUE", Premium3D.CYAN, Premium3D.BLUE, true);
        button.setOnClickListener(v -> signIn());
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2);
        blp.topMargin = Ui.dp(this, 12);
        card.addView(button, blp);
        LinearLayout holder = Ui.margin(this, card, Ui.dp(this, 18), 0);
        holder.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        root.addView(holder);
        setContentView(root);
    }

    /**
     * An empty name is refused on the screen and sends nothing. The request blocks, so it runs on
     * a worker thread and the result comes back through runOnUiThread.
     */
    private void signIn() {
        if (busy) return;
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            showError("Please enter a name.");
            return;
        }
        busy = true;
        errorView.setVisibility(View.GONE);
        button.setText("SIGNING IN…");
        new Thread(() -> {
            String token = null;
            JSONObject user = null;
            String error = null;
            try {
                String res = ApiClient.post("/api/auth/login", new JSONObject().put("name", name));
                JSONObject out = new JSONObject(res == null ? "{}" : res);
                token = out.optString("token", "");
                user = out.optJSONObject("user");
                error = out.optString("error", "");
            } catch (Exception ignored) {}
            final String t = token;
            final JSONObject u = user;
            final String e = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                busy = false;
                button.setText("CONTINUE");
                if (t == null || t.isEmpty() || u == null) {
                    showError(e == null || e.isEmpty() ? "Could not sign in. Try again." : e);
                    return;
                }
                finishSignIn(t, u);
            });
        }, "wara-sign-in").start();
    }

    private void finishSignIn(String token, JSONObject user) {
        Session.save(this, token, user);
        NotifService.start(this);
        ConnectionManager.get().connect(this);
        Intent main = new Intent(this, MainActivity.class);
        // A fresh task, so Back from the Party tab does not return to the sign-in screen.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}
