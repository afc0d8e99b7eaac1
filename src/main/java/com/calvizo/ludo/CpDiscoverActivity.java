/*
 * Searches for possible couple partners and opens the ring screen for the one chosen. load() reads
 * the query on the main thread, increases the generation counter and fetches the discover list on
 * a single worker thread. render() draws the answer only if no newer search has started and the
 * screen is still alive. Tapping a row starts SendRingActivity with the receiver's id, name and
 * avatar URL. onDestroy increases the counter and stops the worker, so late answers are ignored.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds a couple partner: the users without a Royal CP, friends first, searchable by name or ID.
 * Choosing one opens the ring for them, as their profile's invite card does.
 */
public class CpDiscoverActivity extends BaseActivity {
    /**
     * Searches run one at a time. Answers to outdated searches are discarded through the
     * generation counter.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout list;
    /**
     * Read only on the main thread, inside load(), before the request is handed to the worker.
     */
    private EditText query;
    /** Bumped by each search, so only the newest answer is drawn. */
    private int generation;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackground(CpTheme.background(this));
        root.addView(CpTheme.header(this, "ROYAL CP", "Find your Couple", this::finish));
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(CpTheme.dp(this, 14), 0, CpTheme.dp(this, 14), CpTheme.dp(this, 8));
        query = new EditText(this); query.setHint("Name or ID"); query.setSingleLine(true); query.setTextColor(CpTheme.TEXT); query.setHintTextColor(CpTheme.MUTED);
        query.setBackground(Premium3D.glassBg(this, CpTheme.GOLD, CpTheme.RUBY, 14)); query.setPadding(CpTheme.dp(this, 12), CpTheme.dp(this, 9), CpTheme.dp(this, 12), CpTheme.dp(this, 9));
        bar.addView(query, Ui.weight());
        LinearLayout search = CpTheme.button(this, "SEARCH", CpTheme.GOLD, CpTheme.RUBY, 0); search.setOnClickListener(v -> load());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2); sp.leftMargin = CpTheme.dp(this, 8); bar.addView(search, sp);
        root.addView(bar);
        ScrollView sc = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(CpTheme.dp(this, 14), 0, CpTheme.dp(this, 14), CpTheme.dp(this, 28)); sc.addView(list);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1)); setContentView(root);
        load();
    }

    private void load() {
        // The number for this search is captured before the request. Example: two quick searches
        // take numbers 1 and 2. When the first answer arrives, the counter is already 2, so that
        // answer is dropped.
        int gen = ++generation; String q = query.getText().toString().trim();
        // Old results are cleared at once and the placeholder is shown until the answer arrives.
        list.removeAllViews(); list.addView(CpTheme.text(this, "Looking for partners…", 12, CpTheme.MUTED));
        io.execute(() -> {
            JSONObject d = null;
            // Uri.encode keeps spaces or an "&" in the query from breaking the parameter. An empty
            // query sends no q parameter at all.
            try { d = new JSONObject(ApiClient.get("/api/cp/discover" + (q.isEmpty() ? "" : "?q=" + Uri.encode(q)))); } catch (Exception ignored) {}
            JSONObject data = d;
            // Both checks run on the main thread, where generation is also changed, so each
            // comparison sees the current value.
            runOnUiThread(() -> { if (gen == generation && !isDestroyed()) render(data); });
        });
    }

    private void render(JSONObject data) {
        list.removeAllViews();
        // A missing body, "ok" not true, or no "users" array are all treated as a failure.
        JSONArray users = data == null || !data.optBoolean("ok") ? null : data.optJSONArray("users");
        if (users == null) { list.addView(CpTheme.text(this, "Could not load partners.", 13, CpTheme.MUTED)); return; }
        // An empty result gets its own message, separate from a load failure.
        if (users.length() == 0) { list.addView(CpTheme.text(this, "Nobody free for a Royal CP matches.", 13, CpTheme.MUTED)); return; }
        for (int i = 0; i < users.length(); i++) { JSONObject u = users.optJSONObject(i); if (u != null) list.addView(Ui.margin(this, row(u), 0, CpTheme.dp(this, 8))); }
    }

    private LinearLayout row(JSONObject u) {
        // The id falls back to an empty string and the name to "User" when the reply lacks them.
        String id = u.optString("id"), name = u.optString("name", "User"), avatarUrl = u.optString("avatarUrl", "");
        LinearLayout card = CpTheme.card(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.CENTER_VERTICAL);
        CircleAvatar avatar = new CircleAvatar(this); avatar.setRing(CpTheme.GOLD, 1.6f, 2.4f); avatar.setAvatar(name, avatarUrl);
        card.addView(avatar, new LinearLayout.LayoutParams(CpTheme.dp(this, 46), CpTheme.dp(this, 46)));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(CpTheme.dp(this, 10), 0, 0, 0);
        col.addView(CpTheme.text(this, name, 14, CpTheme.TEXT, true));
        String flag = Badges.flag(u.optString("countryCode", ""));
        // Subtitle in the form "ID <number>", then the flag if Badges returns a non-empty one,
        // then "·  Friend" when the friend flag is true.
        col.addView(CpTheme.text(this, "ID " + u.optString("userIdNum", "") + (flag.isEmpty() ? "" : "  " + flag) + (u.optBoolean("friend") ? "  ·  Friend" : ""), 10, CpTheme.MUTED));
        card.addView(col, Ui.weight());
        card.addView(CpTheme.text(this, "SEND RING  ›", 10, CpTheme.GOLD, true));
        Premium3D.press(card);
        // Passes the same id, name and avatar URL that the row shows to the ring screen.
        card.setOnClickListener(v -> startActivity(new Intent(this, SendRingActivity.class)
                .putExtra("receiverId", id).putExtra("receiverName", name).putExtra("receiverAvatar", avatarUrl)));
        return card;
    }

    /**
     * Increasing the counter makes any answer already posted to the main thread fail the check.
     * shutdownNow stops the worker.
     */
    @Override protected void onDestroy() { super.onDestroy(); generation++; io.shutdownNow(); }
}
