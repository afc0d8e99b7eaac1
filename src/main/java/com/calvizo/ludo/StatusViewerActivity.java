/*
 * Plays one author's statuses full screen, one item at a time, with a progress bar and a position
 * label. load fetches the whole stories list on a background thread, keeps the items of the group
 * whose userId matches the extra and hands them to the main thread. show is the single draw path:
 * it cancels the pending advance, releases the previous video, renders the item, schedules the
 * next step and records a view for other users' statuses. Taps, the timer, onResume and the
 * lifecycle callbacks all move or replay the index through show.
 */
package com.calvizo.ludo;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays the statuses of the user named by "statusUserId" / "statusUserName", starting at the optional "statusIndex". */
public class StatusViewerActivity extends BaseActivity {
    /** How long a text or photo status stays up, and a video whose length is unknown. */
    private static final long STILL_MS = 5000;

    /**
     * Runs the network work: the initial load and the view posts, one at a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so advance and the show it triggers run on the UI thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the pending advance.
     */
    private final Runnable advance = this::next;
    /**
     * One controller serves every item; show releases the previous video before the next item
     * starts.
     */
    private final VideoPlayerController player = new VideoPlayerController();
    private String userId, userName;
    /** The author's items, oldest first, as GET /api/stories lists them. */
    private JSONArray items = new JSONArray();
    private int index;
    private FrameLayout stage;
    private LinearLayout bars;
    private TextView position;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        userId = getIntent().getStringExtra("statusUserId");
        userName = getIntent().getStringExtra("statusUserName");
        // Clamped once the items are known, in load.
        index = getIntent().getIntExtra("statusIndex", 0);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));

        // A tap on the left third goes back one status, anywhere else goes on.
        LinearLayout taps = new LinearLayout(this); taps.setOrientation(LinearLayout.HORIZONTAL);
        View prev = new View(this); prev.setContentDescription("Previous status"); prev.setOnClickListener(v -> previous());
        View next = new View(this); next.setContentDescription("Next status"); next.setOnClickListener(v -> next());
        // Weights 1 and 2 make the back area the left third and the forward area the right two
        // thirds.
        taps.addView(prev, new LinearLayout.LayoutParams(0, -1, 1)); taps.addView(next, new LinearLayout.LayoutParams(0, -1, 2));
        // Added after the stage so taps reach these views; the header added later sits above them,
        // so the close button still gets its taps.
        root.addView(taps, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        bars = new LinearLayout(this); bars.setOrientation(LinearLayout.HORIZONTAL);
        top.addView(bars, new LinearLayout.LayoutParams(-1, Ui.dp(this, 3)));
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, Ui.dp(this, 10), 0, 0);
        LinearLayout names = new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL);
        TextView name = Ui.text(this, userName == null ? "Status" : userName, 16, Color.WHITE, true);
        name.setShadowLayer(Ui.dp(this, 4), 0, 0, ThemeColors.SHADOW); names.addView(name);
        position = Ui.text(this, "", 12, Lux.alpha(Color.WHITE, 200)); names.addView(position);
        head.addView(names, Ui.weight());
        FrameLayout close = StatusUi.iconCircle(this, R.drawable.ic_status_close, Premium3D.PURPLE, Premium3D.PINK, 38, "Close");
        close.setOnClickListener(v -> finish());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        top.addView(head);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        setContentView(root);
        load();
    }

    private void load() {
        io.execute(() -> {
            JSONArray found = null;
            boolean failed = false;
            try {
                // Any network or JSON error lands in the catch below and marks the load as failed.
                JSONArray groups = new JSONObject(ApiClient.get("/api/stories")).optJSONArray("statuses");
                for (int i = 0; groups != null && i < groups.length(); i++) {
                    JSONObject g = groups.optJSONObject(i);
                    // The loop does not stop at a match, so if several groups share the userId the
                    // last one wins; a missing or unmatched userId leaves found null.
                    if (g != null && g.optString("userId").equals(userId)) found = g.optJSONArray("items");
                }
            } catch (Exception e) { failed = true; }
            // Copied into final locals so the UI-thread lambda can read them.
            JSONArray list = found;
            boolean loadFailed = failed;
            runOnUiThread(() -> {
                if (loadFailed) { ApiClient.toast(this, "Couldn't load this status"); finish(); return; }
                if (list == null || list.length() == 0) { ApiClient.toast(this, "This status is no longer available"); finish(); return; }
                // Clamps the requested index, e.g. statusIndex 7 with 3 items becomes 2 and a
                // negative one becomes 0.
                items = list; index = Math.max(0, Math.min(index, items.length() - 1));
                show();
            });
        });
    }

    /** Draws the current item, starts its timer and, for someone else's status, records the view. */
    private void show() {
        if (isFinishing()) return;
        // Order matters: the old timer must not fire and the old video must stop before the stage
        // is cleared for the new item.
        timer.removeCallbacks(advance); player.release(); stage.removeAllViews();
        JSONObject it = items.optJSONObject(index);
        // kind defaults to "image", so any kind other than text or video is drawn as a picture.
        String kind = it.optString("kind", "image"), content = it.optString("content", "");
        long shownMs = STILL_MS;
        if ("text".equals(kind)) {
            int color = Premium3D.PINK;
            // A missing or unparsable bgColor makes parseColor throw, and the text stays on the
            // pink default.
            try { color = Color.parseColor(it.optString("bgColor")); } catch (Exception ignored) {}
            stage.setBackground(StatusUi.vibrantBg(this, color, StatusUi.partnerColor(color), 0));
            TextView t = Ui.text(this, content, 26, Color.WHITE, true); t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(this, 28), 0, Ui.dp(this, 28), 0);
            stage.addView(t, new FrameLayout.LayoutParams(-1, -1));
        } else {
            stage.setBackgroundColor(Color.BLACK);
            String url = VideoApi.abs(it.optString("mediaUrl"));
            if ("video".equals(kind)) {
                TextureView texture = new TextureView(this);
                stage.addView(texture, new FrameLayout.LayoutParams(-1, -1));
                // Playback is unmuted; an error only shows a toast, and the timer still advances.
                player.play(this, texture, url, false, new VideoPlayerController.Listener() {
                    @Override public void onState(int state) {}
                    @Override public void onError(String message) { ApiClient.toast(StatusViewerActivity.this, "Video unavailable"); }
                });
                // A positive durationMs sets the display time, e.g. 12000 keeps the video up for
                // 12s; otherwise it gets the 5s default, and the player's repeat mode replays a
                // shorter clip until then.
                if (it.optLong("durationMs", 0) > 0) shownMs = it.optLong("durationMs");
            } else {
                ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                ImageLoader.loadFull(this, iv, url);
                stage.addView(iv, new FrameLayout.LayoutParams(-1, -1));
            }
            // For photos and videos the content becomes a caption strip over the bottom edge.
            if (!content.isEmpty()) {
                TextView cap = Ui.text(this, content, 15, Color.WHITE); cap.setGravity(Gravity.CENTER);
                cap.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 28));
                cap.setBackgroundColor(Lux.alpha(Color.BLACK, 120));
                stage.addView(cap, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            }
        }
        // Shown 1-based, e.g. the first of three items reads "1 / 3".
        position.setText((index + 1) + " / " + items.length());
        drawBars();
        timer.postDelayed(advance, shownMs);
        String id = it.optString("id");
        // Runs on every call to show, so replaying an item, as onResume does, posts the view
        // again.
        if (!userId.equals(Session.userId())) io.execute(() -> ApiClient.post("/api/stories/" + id + "/view", new JSONObject()));
    }

    /** One segment per item: the ones up to the current item lit, later ones dim. */
    private void drawBars() {
        bars.removeAllViews();
        for (int i = 0; i < items.length(); i++) {
            // Segments up to and including the current item are lit, e.g. index 1 of 4 lights two
            // and dims two.
            View seg = new View(this); seg.setBackground(ApiClient.roundCard(i <= index ? Color.WHITE : Lux.alpha(Color.WHITE, 80), Ui.dp(this, 2)));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1); if (i > 0) lp.leftMargin = Ui.dp(this, 4);
            bars.addView(seg, lp);
        }
    }

    /**
     * Past the last item the viewer closes; before load delivers, items is empty and taps do
     * nothing.
     */
    private void next() { if (items.length() == 0) return; if (index < items.length() - 1) { index++; show(); } else finish(); }

    /**
     * On the first item a back tap does nothing.
     */
    private void previous() { if (index > 0) { index--; show(); } }

    /** Leaving stops the clock; coming back replays the current item from its start. */
    @Override protected void onPause() { super.onPause(); timer.removeCallbacks(advance); player.pause(); }
    /**
     * onResume also runs right after onCreate, before load returns; the empty check keeps it from
     * drawing then.
     */
    @Override protected void onResume() { super.onResume(); if (items.length() > 0) show(); }
    /**
     * shutdownNow also interrupts a load or view post still running.
     */
    @Override protected void onDestroy() { super.onDestroy(); timer.removeCallbacks(advance); player.release(); io.shutdownNow(); }
}
