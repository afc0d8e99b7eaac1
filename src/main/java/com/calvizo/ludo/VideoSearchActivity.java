/*
 * Searches videos and creators from a text box and lists the results in a scrolling column. A
 * search key on the keyboard and the Search pill both call search, which trims the query, shows a
 * placeholder and sends the request on a single background thread. The reply returns to the UI
 * thread, where render replaces the column with a creator section and a video section. Creator
 * rows open a profile and video rows open the feed at that video.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Searches the short videos; opened from the search buttons of the feed and the home screen. */
public class VideoSearchActivity extends BaseActivity {
    /** One thread, so searches run one at a time in the order typed. Shut down in onDestroy. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText query;
    /**
     * The results column; every search and every render replaces its whole content.
     */
    private LinearLayout col;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        LinearLayout root = Premium3D.screen(this, Premium3D.PINK, Premium3D.CYAN);
        root.addView(Premium3D.header(this, "DISCOVER", "Search Videos", "Find videos, #hashtags and creators", "🔎",
                this::finish, Premium3D.PINK, Premium3D.CYAN));

        LinearLayout searchWrap = Premium3D.card(this, Premium3D.CYAN, Premium3D.PINK);
        searchWrap.setOrientation(LinearLayout.HORIZONTAL);
        searchWrap.setGravity(Gravity.CENTER_VERTICAL);
        searchWrap.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 7), Ui.dp(this, 7));
        query = new EditText(this); query.setHint("Videos, #hashtags or creators"); query.setHintTextColor(ThemeColors.TEXT_MUTED);
        query.setTextColor(Color.WHITE); query.setSingleLine(true); query.setBackground(null);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action, including Enter, starts a search; returning true consumes the event.
        query.setOnEditorActionListener((v, action, e) -> { search(); return true; });
        query.setPadding(Ui.dp(this, 9), 0, Ui.dp(this, 9), 0);
        searchWrap.addView(query, Ui.weight());
        TextView go = Premium3D.pill(this, "Search", Premium3D.PINK, Premium3D.ORANGE, true); go.setOnClickListener(v -> search());
        // -2 is WRAP_CONTENT; the 8dp left margin separates the pill from the text box.
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2); gp.setMargins(Ui.dp(this, 8), 0, 0, 0); searchWrap.addView(go, gp);
        LinearLayout.LayoutParams swp = new LinearLayout.LayoutParams(-1, -2); swp.setMargins(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 10));
        root.addView(searchWrap, swp);

        ScrollView s = new ScrollView(this); col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 24));
        col.addView(Ui.text(this, "Type a word, a #hashtag or a name.", 14, ThemeColors.TEXT_MUTED));
        s.addView(col); root.addView(s, new LinearLayout.LayoutParams(-1, -1));
        setContentView(root);
    }

    private void search() {
        String q = query.getText().toString().trim();
        // A blank query does nothing and leaves the current results in place.
        if (q.isEmpty()) return;
        col.removeAllViews();
        col.addView(Ui.text(this, "Searching...", 14, ThemeColors.TEXT_MUTED));
        // The single-thread executor runs requests in submission order, so results arrive in the
        // order the searches were started.
        io.execute(() -> { try {
            // The query is URL-encoded as UTF-8, e.g. "#fun cats" is sent as "%23fun+cats".
            JSONObject res = VideoApi.get("/api/videos/search?q=" + URLEncoder.encode(q, "UTF-8"));
            // A missing array comes back as null, which render treats like an empty one.
            JSONArray creators = res.optJSONArray("creators"), videos = res.optJSONArray("videos");
            runOnUiThread(() -> render(creators, videos));
        } catch (Exception e) { runOnUiThread(() -> { col.removeAllViews(); col.addView(Ui.text(this, "Search failed.", 14, ThemeColors.TEXT_MUTED)); }); }});
    }

    private void render(JSONArray creators, JSONArray videos) {
        col.removeAllViews();
        // Null and empty arrays count the same; only when both are missing does "Nothing found."
        // appear.
        boolean anyCreator = creators != null && creators.length() > 0, anyVideo = videos != null && videos.length() > 0;
        if (!anyCreator && !anyVideo) { col.addView(Ui.text(this, "Nothing found.", 14, ThemeColors.TEXT_MUTED)); return; }
        if (anyCreator) {
            col.addView(Premium3D.section(this, "CREATORS", Premium3D.CYAN));
            // Null entries are skipped, so a section can list fewer rows than the array length.
            for (int i = 0; i < creators.length(); i++) { JSONObject u = creators.optJSONObject(i); if (u != null) col.addView(creatorRow(u)); }
        }
        if (anyVideo) {
            col.addView(Premium3D.section(this, "VIDEOS", Premium3D.PINK));
            for (int i = 0; i < videos.length(); i++) { JSONObject v = videos.optJSONObject(i); if (v != null) col.addView(videoRow(v)); }
        }
        Premium3D.enterTab(col);
    }

    private LinearLayout creatorRow(JSONObject u) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        Premium3D.styleCard(row, Premium3D.CYAN, Premium3D.PURPLE); Premium3D.press(row);
        CircleAvatar avatar = new CircleAvatar(this); avatar.setRing(Premium3D.CYAN, 1.8f, 3f);
        avatar.setAvatar(u.optString("name", "User"), u.optString("avatarUrl", ""));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)); alp.rightMargin = Ui.dp(this, 12);
        row.addView(avatar, alp);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        text.addView(Ui.text(this, u.optString("name", "User"), 15, Color.WHITE, true));
        // The count picks the noun: 1 gives "1 video", 0 or 2 gives "videos".
        int count = u.optInt("videoCount", 0);
        text.addView(Ui.text(this, "ID " + u.optString("userIdNum", "") + " · " + count + (count == 1 ? " video" : " videos")
                + (u.optBoolean("following") ? " · Following" : ""), 11.5f, ThemeColors.TEXT_MUTED));
        row.addView(text, Ui.weight());
        // id is "" when the creator has none.
        String id = u.optString("id", "");
        // The user's own profile is opened without a userId extra, as the feed does.
        row.setOnClickListener(v -> startActivity(id.equals(Session.userId()) ? new Intent(this, ProfileActivity.class)
                : new Intent(this, ProfileActivity.class).putExtra("userId", id)));
        return Ui.margin(this, row, 0, Ui.dp(this, 8));
    }

    private LinearLayout videoRow(JSONObject v) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
        Premium3D.styleCard(row, Premium3D.PINK, Premium3D.PURPLE); Premium3D.press(row);
        ImageView thumb = new ImageView(this); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP); thumb.setBackgroundColor(Color.BLACK);
        VideoApi.loadThumb(this, thumb, VideoApi.thumb(v));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(Ui.dp(this, 54), Ui.dp(this, 80)); tlp.rightMargin = Ui.dp(this, 12);
        row.addView(thumb, tlp);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL);
        String title = v.optString("title", "");
        // Falls back from title to caption and then to "Video".
        text.addView(Ui.text(this, title.isEmpty() ? v.optString("caption", "Video") : title, 14, Color.WHITE, true));
        text.addView(Ui.text(this, VideoApi.name(v) + " · " + VideoApi.count(v, "viewCount") + " views · "
                + VideoApi.count(v, "likeCount") + " likes", 11.5f, ThemeColors.TEXT_MUTED));
        row.addView(text, Ui.weight());
        // The feed gets the video id, or "" when the result has none.
        row.setOnClickListener(x -> startActivity(new Intent(this, VideoFeedActivity.class)
                .putExtra(VideoFeedActivity.EXTRA_VIDEO_ID, v.optString("id"))));
        return Ui.margin(this, row, 0, Ui.dp(this, 8));
    }

    @Override protected void onDestroy() { super.onDestroy(); io.shutdownNow(); }
}
