/*
 * Shows a post's comments and lets the user add one. onCreate builds the screen and calls load(),
 * which fetches the comment list on a worker thread and rebuilds the list on the UI thread. send()
 * posts the typed text on the same worker and, on success, clears the input and calls load()
 * again. The worker runs one task at a time, so a reload queued after a post always runs after
 * that post. onDestroy stops the worker, and both load() and the send callback check for that
 * before queuing more work.
 */
package com.calvizo.ludo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows the comments of the feed post named by the "postId" extra, headed by its "postPreview" text. */
public class CommentsActivity extends BaseActivity {
    /**
     * A single thread runs every request in the order it was queued. onDestroy stops it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Read once in onCreate and placed into both the GET and the POST path.
     */
    private String postId;
    /**
     * Holds either one status line or one row per comment. Each load answer rebuilds it
     * completely.
     */
    private LinearLayout list;
    private EditText input;
    /**
     * Kept disabled while a post is in flight, so repeated taps cannot queue the same comment
     * twice.
     */
    private TextView send;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        postId = getIntent().getStringExtra("postId");
        String preview = getIntent().getStringExtra("postPreview");

        LinearLayout root = Premium3D.screen(this, Premium3D.CYAN, Premium3D.PINK);
        root.addView(Premium3D.header(this, "POST", "Comments", null, "\uD83D\uDCAC", this::finish,
                Premium3D.CYAN, Premium3D.PINK));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(6), dp(16), dp(16));
        // A missing or empty preview extra shows no card at all.
        if (preview != null && !preview.isEmpty()) {
            LinearLayout card = Premium3D.card(this, Premium3D.CYAN, Premium3D.PURPLE);
            TextView text = Ui.text(this, preview, 14, Color.WHITE);
            text.setMaxLines(4);
            card.addView(text);
            page.addView(card, new LinearLayout.LayoutParams(-1, -2));
        }
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // Placeholder that is removed when the first load answer arrives.
        list.addView(Ui.text(this, "Loading comments...", 13, ThemeColors.TEXT_MUTED));
        page.addView(Ui.margin(this, list, dp(10), 0));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        // Zero height with weight 1 makes the scroll take the space between the header and the
        // composer, which keeps the composer at the bottom.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout composer = new LinearLayout(this);
        composer.setGravity(Gravity.CENTER_VERTICAL);
        composer.setPadding(dp(12), dp(8), dp(12), dp(12));
        input = new EditText(this);
        input.setHint("Add a comment...");
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(ThemeColors.TEXT_MUTED);
        input.setMaxLines(4);
        composer.addView(input, Ui.weight());
        send = Premium3D.pill(this, "SEND", Premium3D.GOLD, Premium3D.ORANGE, true);
        send.setOnClickListener(v -> send());
        // The send pill wraps its width and has a fixed 44dp height.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, dp(44));
        sp.leftMargin = dp(8);
        composer.addView(send, sp);
        root.addView(composer);
        setContentView(root);
        load();
    }

    private void load() {
        // A reload can be asked for after the screen closed, when the worker is gone.
        if (io.isShutdown()) return;
        io.execute(() -> {
            JSONArray comments = null;
            try {
                // Any failure leaves comments null: no network, a body that is not JSON, or no
                // "comments" array. A null result shows the error line instead of the empty-state
                // line.
                comments = new JSONObject(ApiClient.get("/api/posts/" + postId + "/comments")).optJSONArray("comments");
            } catch (Exception ignored) {
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            JSONArray got = comments;
            runOnUiThread(() -> {
                // Clears the placeholder or the earlier rows, so a reload replaces rows instead of
                // adding to them.
                list.removeAllViews();
                if (got == null) {
                    list.addView(Ui.text(this, "Could not load comments", 13, ThemeColors.TEXT_MUTED));
                    return;
                }
                // An empty array shows the invitation line. The loop below then adds nothing.
                if (got.length() == 0) list.addView(Ui.text(this, "No comments yet. Be the first!", 13, ThemeColors.TEXT_MUTED));
                for (int i = 0; i < got.length(); i++) {
                    JSONObject c = got.optJSONObject(i);
                    // Array entries that are not JSON objects are skipped without a row.
                    if (c != null) list.addView(row(c));
                }
            });
        });
    }

    private void send() {
        // Trimmed, so text made only of whitespace counts as empty and is not sent.
        String content = input.getText().toString().trim();
        if (content.isEmpty()) {
            ApiClient.toast(this, "Write a comment");
            return;
        }
        send.setEnabled(false);
        io.execute(() -> {
            boolean ok = false;
            try {
                JSONObject body = new JSONObject().put("content", content);
                // Success needs "ok": true in the reply. A reply without "ok" counts as a failure,
                // because optBoolean defaults to false.
                ok = new JSONObject(ApiClient.post("/api/posts/" + postId + "/comments", body)).optBoolean("ok");
            } catch (Exception ignored) {
            }
            boolean done = ok;
            runOnUiThread(() -> {
                // Re-enabled on both success and failure.
                send.setEnabled(true);
                if (!done) {
                    ApiClient.toast(this, "Could not add comment");
                    return;
                }
                // Cleared only on success. After a failure the text stays, so the user can tap
                // SEND again.
                input.setText("");
                // The screen may have closed while the post ran. A stopped worker would refuse the
                // reload.
                if (!io.isShutdown()) load();
            });
        });
    }

    private LinearLayout row(JSONObject c) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(8), 0, dp(8));
        // "User" is used only when the reply has no name.
        String name = c.optString("name", "User");
        CircleAvatar avatar = new CircleAvatar(this);
        avatar.setAvatar(name, c.optString("avatarUrl", ""));
        row.addView(avatar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(10), 0, 0, 0);
        // Heading line in the form "name  ·  time". A missing time leaves the separator with
        // nothing after it.
        col.addView(Ui.text(this, name + "  \u00b7  " + c.optString("time", ""), 12, ThemeColors.TEXT_SECONDARY, true));
        col.addView(Ui.text(this, c.optString("content", ""), 14, Color.WHITE));
        row.addView(col, Ui.weight());
        return row;
    }

    private int dp(float v) {
        return Ui.dp(this, v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running request and drops queued ones. A UI callback already
        // posted can still run afterwards.
        io.shutdownNow();
    }
}
