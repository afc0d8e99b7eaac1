/*
 * Shows creator analytics for the user ID passed in the intent, or for the signed-in user when
 * none is given. onCreate builds a header and a scrollable page, then load fetches the analytics
 * on a single background thread. render replaces the page contents on the UI thread with an
 * overview card, a daily views bar chart and tappable top-video rows. The executor is shut down in
 * onDestroy.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creator analytics for a user's videos: overview stats (views, unique viewers,
 * likes, comments, shares, followers, average watch, completion), a daily view
 * chart and top videos.
 */
public class VideoAnalyticsActivity extends BaseActivity {
    /**
     * When this extra is missing or empty, the activity falls back to the session user.
     */
    public static final String EXTRA_USER_ID = "analyticsUserId";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private LinearLayout page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is loaded before the ID is read so the fallback sees the stored user.
        com.calvizo.ludo.Session.load(this);
        String passed = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_USER_ID);
        final String userId = (passed == null || passed.isEmpty()) ? com.calvizo.ludo.Session.userId() : passed;

        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackground(StatusUi.background(this, Premium3D.CYAN, Premium3D.GREEN, Premium3D.PURPLE));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 6));
        FrameLayout back = StatusUi.iconCircle(this, R.drawable.ic_arrow_back_white,
                Premium3D.CYAN, Premium3D.GREEN, 40, "Back");
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        TextView title = Ui.text(this, "CREATOR ANALYTICS", 18, Color.WHITE, true);
        title.setPadding(Ui.dp(this, 12), 0, 0, 0);
        header.addView(title);
        screen.addView(header);

        ScrollView scroll = new ScrollView(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        scroll.addView(page);
        // Zero height with weight 1 makes the scroll view fill the space left under the header.
        screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));
        setContentView(screen);
        load(userId);
    }

    private void load(String userId) {
        // The placeholder is cleared by render or by the error branch.
        page.addView(Ui.text(this, "Loading real analytics…", 13, ThemeColors.TEXT_MUTED));
        io.execute(() -> {
            try {
                // Any exception shows "Analytics unavailable." If the response has no "analytics"
                // object, render receives null and leaves the page blank.
                JSONObject analytics = VideoApi.get("/api/videos/user/" + userId + "/analytics")
                        .optJSONObject("analytics");
                runOnUiThread(() -> render(analytics));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    page.removeAllViews();
                    page.addView(Ui.text(this, "Analytics unavailable.", 13, ThemeColors.TEXT_MUTED));
                });
            }
        });
    }

    private void render(JSONObject analytics) {
        page.removeAllViews();
        // A null result leaves the page empty, with no message.
        if (analytics == null) return;

        page.addView(Premium3D.section(this, "OVERVIEW", Premium3D.CYAN));
        LinearLayout overview = Premium3D.card(this, Premium3D.CYAN, Premium3D.BLUE);
        LinearLayout row1 = new LinearLayout(this);
        row1.setGravity(Gravity.CENTER);
        // weight() gives each stat an equal share of the row, three per row.
        row1.addView(stat("Views", VideoApi.count(analytics, "views")), weight());
        row1.addView(stat("Unique", VideoApi.count(analytics, "uniqueViewers")), weight());
        row1.addView(stat("Likes", VideoApi.count(analytics, "likes")), weight());
        overview.addView(row1);
        LinearLayout row2 = new LinearLayout(this);
        row2.setGravity(Gravity.CENTER);
        row2.setPadding(0, Ui.dp(this, 10), 0, 0);
        row2.addView(stat("Comments", VideoApi.count(analytics, "comments")), weight());
        row2.addView(stat("Shares", VideoApi.count(analytics, "shares")), weight());
        row2.addView(stat("Followers", VideoApi.count(analytics, "followers")), weight());
        overview.addView(row2);
        LinearLayout row3 = new LinearLayout(this);
        row3.setGravity(Gravity.CENTER);
        row3.setPadding(0, Ui.dp(this, 10), 0, 0);
        row3.addView(stat("Avg watch",
                (analytics.optLong("averageWatchMs", 0) / 1000) + "s"), weight());
        row3.addView(stat("Completion",
                analytics.optInt("completionRate", 0) + "%"), weight());
        row3.addView(stat("New follows",
                "+" + analytics.optInt("followerGrowth7d", 0)), weight());
        overview.addView(row3);
        page.addView(Ui.margin(this, overview, 0, 8));

        JSONArray daily = analytics.optJSONArray("daily");
        if (daily != null && daily.length() > 0) {
            page.addView(Premium3D.section(this, "LAST 14 DAYS", Premium3D.GREEN));
            LinearLayout chart = Premium3D.card(this, Premium3D.GREEN, Premium3D.TEAL);
            // Starting at 1 keeps the division below from dividing by zero when every day has 0
            // views; the busiest day sets the scale.
            long maxViews = 1;
            for (int i = 0; i < daily.length(); i++) {
                maxViews = Math.max(maxViews, daily.optJSONObject(i).optLong("views", 0));
            }
            LinearLayout bars = new LinearLayout(this);
            bars.setGravity(Gravity.BOTTOM);
            bars.setPadding(0, Ui.dp(this, 8), 0, 0);
            // One bar is drawn for each entry in daily, whatever the array's length.
            for (int i = 0; i < daily.length(); i++) {
                JSONObject d = daily.optJSONObject(i);
                View bar = new View(this);
                int height = Ui.dp(this, 80);
                // The height is proportional to the busiest day. With a maximum of 200 views, a
                // day with 50 views gets a quarter of the 80dp height.
                int barHeight = (int) ((d.optLong("views", 0) / (double) maxViews) * height);
                bar.setBackground(StatusUi.vibrantBg(this, Premium3D.CYAN, Premium3D.GREEN, 4));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        Math.max(Ui.dp(this, 3), barHeight), 1);
                lp.setMargins(Ui.dp(this, 1), 0, Ui.dp(this, 1), 0);
                bars.addView(bar, lp);
            }
            chart.addView(bars);
            page.addView(Ui.margin(this, chart, 0, 8));
        }

        JSONArray top = analytics.optJSONArray("topVideos");
        if (top != null && top.length() > 0) {
            page.addView(Premium3D.section(this, "TOP VIDEOS", Premium3D.ORANGE));
            for (int i = 0; i < top.length(); i++) {
                JSONObject v = top.optJSONObject(i);
                if (v == null) continue;
                LinearLayout row = Premium3D.card(this, Premium3D.ORANGE, Premium3D.PINK);
                // The title falls back to the caption, then to "Video".
                row.addView(Ui.text(this, v.optString("title", v.optString("caption", "Video")),
                        14, Color.WHITE, true));
                row.addView(Ui.text(this, VideoApi.count(v, "viewCount") + " views · "
                        + VideoApi.count(v, "likeCount") + " likes", 11, ThemeColors.TEXT_SECONDARY));
                // Tapping a row opens the feed for just that video through the singleVideoId
                // extra.
                row.setOnClickListener(x -> startActivity(new Intent(this, VideoFeedActivity.class)
                        .putExtra("singleVideoId", v.optString("id"))));
                page.addView(Ui.margin(this, row, 0, 8));
            }
        }
    }

    /**
     * Builds a centered column with the value above a smaller label.
     */
    private LinearLayout stat(String label, String value) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        TextView v = Ui.text(this, value, 17, Color.WHITE, true);
        v.setGravity(Gravity.CENTER);
        col.addView(v);
        TextView l = Ui.text(this, label, 9.5f, Lux.alpha(Color.WHITE, 190), true);
        l.setGravity(Gravity.CENTER);
        col.addView(l);
        return col;
    }

    private LinearLayout.LayoutParams weight() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a load that is still running when the screen closes.
        io.shutdownNow();
    }
}
