package com.calvizo.ludo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Browser of public Ludo rooms with their live seats and expiry. */
public class LudoRoomsActivity extends BaseActivity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LudoSocket socket;
    private LinearLayout list;
    /**
     * Set when a room is opened in LudoSetupActivity, which takes the shared socket over; cleared
     * when this screen is back in front. While set, onDestroy leaves the socket open.
     */
    private boolean handedOff;
    /** Asks for the list again every 5 seconds while this screen is in front, so seats stay live. */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (socket != null) socket.rooms();
            ui.postDelayed(this, 5000);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        LinearLayout root = LudoRoyalUi.page(this, "PUBLIC ROOMS", "LIVE SEATS  ·  JOIN ANY OPEN TABLE");
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(LudoUi.text(this, "Looking for open tables...", 11, LudoUi.MUTED, false));
        root.addView(list);
    }

    @Override protected void onResume() {
        super.onResume();
        handedOff = false;
        socket = LudoSocket.shared();
        socket.connect(new LudoSocket.Listener() {
            @Override public void onConnected() { ui.removeCallbacks(refresh); ui.post(refresh); }
            @Override public void onDisconnected() {}
            @Override public void onRooms(JSONObject data) { render(data.optJSONArray("rooms")); }
            @Override public void onState(JSONObject state) {}
            @Override public void onResult(JSONObject result) {}
            @Override public void onError(String message) {
                if (!isFinishing()) Toast.makeText(LudoRoomsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override protected void onPause() {
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    private void render(JSONArray rooms) {
        list.removeAllViews();
        if (rooms == null || rooms.length() == 0) {
            TextView empty = LudoUi.text(this, "No public rooms right now. Create one from the lobby and it shows here.", 11, LudoUi.MUTED, false);
            empty.setPadding(0, LudoUi.dp(this, 12), 0, 0);
            list.addView(empty);
            return;
        }
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null) list.addView(card(room));
        }
    }

    private LinearLayout card(JSONObject room) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(LudoUi.dp(this, 14), LudoUi.dp(this, 12), LudoUi.dp(this, 12), LudoUi.dp(this, 12));
        card.setBackground(LudoRoyalUi.panel(this, 16, 0xFF2B0C56, 0xFF150433, LudoRoyalUi.GOLD, 1));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        String host = room.optString("hostName", "");
        texts.addView(LudoUi.text(this, (host.isEmpty() ? "OPEN" : host.toUpperCase()) + "'S TABLE", 13, LudoRoyalUi.GOLD_LIGHT, true));
        int players = room.optInt("players", 0);
        int target = room.optInt("targetPlayers", 2);
        long seconds = Math.max(1, (room.optLong("remainingMs", 0) + 999) / 1000);
        texts.addView(LudoUi.text(this, room.optString("mode", "classic").toUpperCase() + "  ·  " + players + "/" + target
                + " SEATS  ·  CLOSES IN " + (seconds / 60) + "M " + (seconds % 60) + "S", 9.5f, LudoRoyalUi.LILAC, false));
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView join = LudoUi.button(this, "JOIN", true);
        // The room is joined by its id, through the setup screen's lobby.
        join.setOnClickListener(v -> {
            handedOff = true;
            Intent setup = new Intent(this, LudoSetupActivity.class);
            setup.putExtra(LudoSetupActivity.EXTRA_MATCH_ID, room.optString("id", ""));
            startActivity(setup);
        });
        card.addView(join, new LinearLayout.LayoutParams(LudoUi.dp(this, 86), LudoUi.dp(this, 42)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = LudoUi.dp(this, 8);
        card.setLayoutParams(lp);
        return card;
    }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        if (!handedOff && socket != null) socket.close();
        super.onDestroy();
    }
}
