/*
 * Shows one of three user lists under a row of tab chips. LABELS, PATHS, KEYS, lists and tabs are
 * all indexed by the same tab number, 0 to 2. load fetches all three paths at once on a worker and
 * copies the parsed arrays into lists on the UI thread. paint redraws the chip labels and the
 * selected list from that state. Tapping a chip only changes tab and repaints, with no new
 * request. Each row opens the user's profile.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the user's friends, following and fans; the int "tab" extra (0, 1 or 2) picks the list shown first. */
public class FriendsActivity extends BaseActivity {
    /**
     * Index 0 is friends, 1 following and 2 fans, in the same order as PATHS and KEYS.
     */
    private static final String[] LABELS = {"Friends", "Following", "Fans"};
    private static final String[] PATHS = {"/api/friends", "/api/friends/following", "/api/friends/fans"};
    /** The core answers friends under "friends" and the other two lists under "users". */
    private static final String[] KEYS = {"friends", "users", "users"};

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * An entry stays null until loaded, and also when its reply could not be parsed or had no
     * array under its key.
     */
    private final JSONArray[] lists = new JSONArray[3];
    private final TextView[] tabs = new TextView[3];
    private LinearLayout list;
    private int tab;
    /**
     * Tells paint whether a null list is still loading or has failed to load.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        // The extra is clamped into range, so 5 becomes 2 and -1 becomes 0.
        tab = Math.max(0, Math.min(2, getIntent().getIntExtra("tab", 0)));
        LinearLayout root = Premium3D.screen(this, Premium3D.CYAN, Premium3D.PURPLE);
        root.addView(Premium3D.header(this, "SOCIAL", "Friends", "Friends · Following · Fans", "\uD83D\uDC65",
                this::finish, Premium3D.CYAN, Premium3D.PURPLE));
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setPadding(dp(16), dp(6), dp(16), dp(6));
        for (int i = 0; i < 3; i++) {
            int index = i;
            tabs[i] = Ui.text(this, LABELS[i], 13, Color.WHITE, true);
            Ui.chip(tabs[i]);
            tabs[i].setOnClickListener(v -> { tab = index; paint(); });
            LinearLayout.LayoutParams lp = Ui.weight();
            if (i > 0) lp.leftMargin = dp(8);
            tabRow.addView(tabs[i], lp);
        }
        root.addView(tabRow);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(4), dp(16), dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // The first paint shows labels without counts and "Loading..." before any reply.
        paint();
        load();
    }

    /** All three lists load together, so every tab shows its count. */
    private void load() {
        io.execute(() -> {
            // The replies come back indexed like PATHS, so r[i] is read with KEYS[i].
            String[] r = ApiClient.getMany(PATHS);
            JSONArray[] got = new JSONArray[3];
            for (int i = 0; i < 3; i++) {
                try {
                    // A list that fails to parse stays null and does not stop the other two from
                    // filling.
                    got[i] = new JSONObject(r[i]).optJSONArray(KEYS[i]);
                } catch (Exception ignored) {
                }
            }
            runOnUiThread(() -> {
                // lists is written only here on the UI thread, so paint never sees a copy in
                // progress.
                System.arraycopy(got, 0, lists, 0, 3);
                loaded = true;
                paint();
            });
        });
    }

    private void paint() {
        for (int i = 0; i < 3; i++) {
            // A loaded list adds its size, for example "Friends 12". A list that failed keeps the
            // bare label.
            tabs[i].setText(lists[i] == null ? LABELS[i] : LABELS[i] + " " + lists[i].length());
            tabs[i].setBackground(ApiClient.roundCard(i == tab ? ThemeColors.PURPLE : ThemeColors.CARD_NAVY, dp(14)));
        }
        list.removeAllViews();
        JSONArray users = lists[tab];
        if (users == null || users.length() == 0) {
            // Before the load, every tab reads "Loading...". Afterwards a failed list reads "Could
            // not load the list", and an empty Fans list reads "No fans yet".
            String empty = !loaded ? "Loading..." : users == null ? "Could not load the list"
                    : "No " + LABELS[tab].toLowerCase() + " yet";
            list.addView(Ui.text(this, empty, 13, ThemeColors.TEXT_MUTED));
            return;
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            // Entries that are not objects are skipped, so the chip count can be higher than the
            // number of rows.
            if (u == null) continue;
            LinearLayout row = OfficialUi.personRow(this, u);
            String id = u.optString("id", "");
            row.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class).putExtra("userId", id)));
            list.addView(row);
        }
    }

    private int dp(float v) {
        return Ui.dp(this, v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a pending fetch and drops queued work once the screen is gone.
        io.shutdownNow();
    }
}
