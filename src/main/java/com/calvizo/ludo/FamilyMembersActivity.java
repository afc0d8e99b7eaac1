/*
 * Shows a family's members and, when the server's reply includes them, its pending join requests,
 * where the viewer can approve or refuse each one. onCreate reads the extras, shows a loading line
 * and calls load. load fetches the members endpoint on the single worker and then rebuilds the
 * whole column on the UI thread from the "members" and "requests" arrays. Every row starts from
 * userRow: memberRow adds a role badge, and requestRow adds two answer pills. An answer posts on
 * the same worker and calls load again when it succeeds. onDestroy stops the worker.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members of the family named by the String extras "familyId" and "familyName", each with a role
 * badge. The owner also sees the pending join requests and approves or refuses them here.
 */
public class FamilyMembersActivity extends BaseActivity {
    /** One worker, so an answer to a request is sent only after the list before it has loaded. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private String familyId;
    private LinearLayout col;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        // A missing extra becomes an empty id, so the request paths are still built, with an empty
        // segment where the id would be.
        familyId = getIntent().getStringExtra("familyId");
        if (familyId == null) familyId = "";
        String familyName = getIntent().getStringExtra("familyName");
        LinearLayout root = Premium3D.screen(this, Premium3D.PURPLE, Premium3D.GOLD);
        root.addView(Premium3D.header(this, "FAMILY", familyName == null ? "Family" : familyName,
                "Members and join requests", "👪", this::finish, Premium3D.PURPLE, Premium3D.GOLD));
        ScrollView s = new ScrollView(this); col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        // This placeholder stays until load's reply replaces every child of the column, either
        // with the lists or with the error line.
        col.addView(Ui.text(this, "Loading members...", 14, ThemeColors.TEXT_MUTED));
        s.addView(col); root.addView(s, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root); load();
    }

    /** Redraws the whole list from the server; the requests section comes only for the owner. */
    private void load() {
        io.execute(() -> {
            try {
                // A reply with no "members" array counts as a failure. Its "error" text only
                // becomes the exception message, because the catch below always shows its own
                // fixed line.
                JSONObject o = new JSONObject(ApiClient.get("/api/families/" + familyId + "/members"));
                JSONArray members = o.optJSONArray("members"), requests = o.optJSONArray("requests");
                if (members == null) throw new Exception(o.optString("error", "no members"));
                runOnUiThread(() -> {
                    col.removeAllViews();
                    // A missing "requests" array and an empty one look the same, so the section
                    // and its header appear only when at least one request is pending.
                    if (requests != null && requests.length() > 0) {
                        // The header counts every entry, for example "JOIN REQUESTS · 3" for three
                        // pending requests. Entries that are not objects are still counted, but
                        // the loop skips them.
                        col.addView(Premium3D.section(this, "JOIN REQUESTS · " + requests.length(), Premium3D.GOLD));
                        for (int i = 0; i < requests.length(); i++) { JSONObject r = requests.optJSONObject(i); if (r != null) col.addView(requestRow(r)); }
                    }
                    col.addView(Premium3D.section(this, "MEMBERS · " + members.length(), Premium3D.PURPLE));
                    for (int i = 0; i < members.length(); i++) { JSONObject m = members.optJSONObject(i); if (m != null) col.addView(memberRow(m)); }
                    Premium3D.enterTab(col);
                });
            } catch (Exception e) { runOnUiThread(() -> { col.removeAllViews(); col.addView(Ui.text(this, "Could not load members.", 14, ThemeColors.TEXT_MUTED)); }); }
        });
    }

    /** The shared start of a row: the user's avatar, which opens the profile, then name and ID. */
    private LinearLayout userRow(JSONObject u, int accentA, int accentB) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(10, 10, 10, 10); Premium3D.styleCard(row, accentA, accentB);
        // Without an "id", the profile intent and the request paths get an empty string.
        String uid = u.optString("id", ""), name = u.optString("name", "User");
        CircleAvatar avatar = new CircleAvatar(this); avatar.setRing(accentA, 1.8f, 3f); avatar.setAvatar(name, u.optString("avatarUrl", ""));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)); alp.rightMargin = Ui.dp(this, 12);
        row.addView(avatar, alp);
        avatar.setOnClickListener(v -> { Intent i = new Intent(this, ProfileActivity.class); i.putExtra("userId", uid); startActivity(i); });
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        text.addView(Ui.text(this, name, 15, Color.WHITE, true));
        // The numeric ID line appears only when the reply carries a non-empty "userIdNum".
        if (!u.optString("userIdNum", "").isEmpty()) text.addView(Ui.text(this, "ID " + u.optString("userIdNum"), 11, ThemeColors.TEXT_MUTED));
        row.addView(text, Ui.weight());
        return row;
    }

    /** Owners get a gold badge, every other role a purple one. */
    private LinearLayout memberRow(JSONObject m) {
        // A missing role reads as "member", so its badge shows "MEMBER" with the purple accents.
        String role = m.optString("role", "member");
        boolean owner = "owner".equals(role);
        LinearLayout row = userRow(m, owner ? Premium3D.GOLD : Premium3D.PURPLE, owner ? Premium3D.ORANGE : Premium3D.CYAN);
        TextView badge = Ui.text(this, role.toUpperCase(), 9.5f, owner ? ThemeColors.GOLD : ThemeColors.TEXT_SECONDARY, true); Ui.chip(badge);
        badge.setBackground(Premium3D.glassBg(this, owner ? Premium3D.GOLD : Premium3D.PURPLE, owner ? Premium3D.PURPLE : Premium3D.CYAN, 14));
        row.addView(badge);
        return Ui.margin(this, row, 0, Ui.dp(this, 8));
    }

    private LinearLayout requestRow(JSONObject r) {
        LinearLayout row = userRow(r, Premium3D.GOLD, Premium3D.PURPLE);
        // The request object's own "id" names the user whose request is answered, and it becomes a
        // segment of the answer path.
        String uid = r.optString("id", "");
        TextView approve = Premium3D.pill(this, "Approve", Premium3D.GREEN, Premium3D.TEAL, true);
        approve.setOnClickListener(v -> answer(uid, "approve", "Request approved"));
        row.addView(approve);
        TextView refuse = Premium3D.pill(this, "Refuse", Premium3D.PINK, Premium3D.PURPLE, false);
        refuse.setOnClickListener(v -> answer(uid, "refuse", "Request refused"));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2); rp.leftMargin = Ui.dp(this, 6);
        row.addView(refuse, rp);
        return Ui.margin(this, row, 0, Ui.dp(this, 8));
    }

    /** The server's refusal is shown as it is; on success the list reloads without the request. */
    private void answer(String userId, String action, String done) {
        io.execute(() -> {
            // The body is an empty JSON object. The action word, "approve" or "refuse", is the
            // last path segment.
            String reply = ApiClient.post("/api/families/" + familyId + "/requests/" + userId + "/" + action, new JSONObject());
            // A reply that cannot be parsed leaves o null, and the toast below then reports a
            // network error.
            JSONObject o; try { o = new JSONObject(reply); } catch (Exception e) { o = null; }
            // o is assigned in two places, so it is not effectively final. The copy r is what the
            // UI lambda captures.
            JSONObject r = o;
            runOnUiThread(() -> {
                if (r == null) ApiClient.toast(this, "Network error");
                else if (!r.optBoolean("ok")) ApiClient.toast(this, r.optString("error", "Failed"));
                else { ApiClient.toast(this, done); if (!io.isShutdown()) load(); }
            });
        });
    }

    /**
     * shutdownNow interrupts the running request and drops queued ones, so no reload starts after
     * the screen is gone.
     */
    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
