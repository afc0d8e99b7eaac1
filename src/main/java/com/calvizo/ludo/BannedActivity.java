/*
 * Builds the ban screen from the payload that launch hands over: launch turns the JSON into a
 * string extra and starts the activity, and onCreate parses that string back into an object, then
 * adds a fixed message plus optional reason and end lines to one card.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * Shown when the server broadcasts account:banned. It shows what the ban payload carries: the
 * reason and the end date when they are present.
 */
public class BannedActivity extends BaseActivity {

    /**
     * ConnectionManager calls this with the application context, so the screen needs a new task.
     */
    static void launch(Context c, JSONObject payload) {
        Intent i = new Intent(c, BannedActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The payload travels as its text, and a null one is sent as "{}", so onCreate receives an
        // object string whenever launch was used.
        i.putExtra("payload", payload == null ? "{}" : payload.toString());
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        JSONObject payload;
        // A missing extra or text that does not parse both become an empty object, so the screen
        // still opens and shows only its fixed message.
        try {
            String raw = getIntent().getStringExtra("payload");
            payload = new JSONObject(raw == null ? "{}" : raw);
        } catch (Exception e) {
            payload = new JSONObject();
        }
        LinearLayout root = Premium3D.screen(this, Premium3D.PINK, Premium3D.ORANGE);
        root.addView(Premium3D.header(this, "ACCOUNT", "Account suspended", null,
                "⛔", null, Premium3D.PINK, Premium3D.ORANGE));
        LinearLayout card = Premium3D.card(this, Premium3D.PINK, Premium3D.ORANGE);
        card.addView(Ui.text(this, "Your account has been banned.", 15, Color.WHITE, true));
        String reason = payload.optString("reason", "");
        String until = payload.optString("until", "");
        // An empty reason or end value leaves its line out.
        if (!reason.isEmpty()) card.addView(Ui.margin(this, Ui.text(this, "Reason: " + reason, 13, ThemeColors.TEXT_SECONDARY), Ui.dp(this, 8), 0));
        if (!until.isEmpty()) card.addView(Ui.margin(this, Ui.text(this, "Until: " + until, 13, ThemeColors.TEXT_SECONDARY), Ui.dp(this, 6), 0));
        LinearLayout holder = Ui.margin(this, card, Ui.dp(this, 18), 0);
        holder.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        root.addView(holder);
        setContentView(root);
    }
}
