/*
 * Shows a full-screen, vertically paging video feed in one of four modes chosen from intent
 * extras: one shared video built locally from a share token, one video fetched by id, a user's
 * profile list, or a paged tabbed feed with pull-to-refresh and infinite scroll. Network calls run
 * one at a time on the io executor and hand their results back through runOnUiThread, where the
 * videos list and the adapter are updated. When scrolling settles, activate picks the snapped
 * page, reports the previous watch session, keeps players only for that page and the next, and
 * plays it while preloading the next one paused and muted. FeedAdapter holds one
 * VideoPlayerController per adapter position, and FeedHolder draws each page with an action rail
 * whose handlers update the shared JSONObject in place and redraw the visible card. A watch
 * session, made of sessionVideoId and sessionStart, is closed by reportCurrentView, which has to
 * run before any release that clears those fields.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance keeps one mode for its lifetime: the four mode extras are read once in onCreate
 * and never assigned again.
 */
public class VideoFeedActivity extends BaseActivity {

    /**
     * Intent extra keys. extra() turns a missing value into an empty string, and an empty string
     * means that mode is off. ensureFeed checks share mode first, then single video, then profile,
     * so when several are given the earliest in that order wins.
     */
    public static final String EXTRA_VIDEO_ID = "singleVideoId";
    public static final String EXTRA_USER_ID = "profileUserId";
    public static final String EXTRA_PROFILE_TAB = "profileTab";
    public static final String EXTRA_SHARE_TOKEN = "shareToken";
    public static final String EXTRA_SHARE_TITLE = "shareTitle";
    public static final String EXTRA_SHARE_CREATOR = "shareCreator";
    /**
     * Read and cleared only by a tabbed-feed instance in onResume, which then reloads its feed
     * from the first page; other modes leave the flag set. Being public and static it can be set
     * from anywhere, and volatile makes a write from another thread visible to the main thread's
     * read.
     */
    public static volatile boolean refreshPending = false;

    /**
     * Parallel arrays indexed by tab: TAB_LABELS gives the strip text and TAB_KEYS the tab query
     * value sent by load, so both must keep the same length and order.
     */
    private static final String[] TAB_LABELS = {"For You", "Following", "Friends", "Trending"};
    private static final String[] TAB_KEYS = {"for_you", "following", "friends", "trending"};

    /**
     * A single worker thread, so background tasks run in submission order: a view report queued by
     * reportCurrentView just before load is sent before the next feed request. Every result goes
     * back to the main thread through runOnUiThread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pages shown in the pager; adapter position i maps to videos.get(i), with an optional end
     * card at videos.size(). The action methods mutate these JSONObjects in place and find them
     * again with indexOf.
     */
    private final List<JSONObject> videos = new ArrayList<>();
    private final List<TextView> tabViews = new ArrayList<>();
    /**
     * Snaps one page per fling, so each settled scroll leaves a full-height page for activate.
     */
    private final PagerSnapHelper snap = new PagerSnapHelper();

    private RecyclerView recycler;
    private FeedAdapter adapter;
    private SwipeRefreshLayout refresh;
    private ImageView soundIcon;

    /**
     * Index into TAB_LABELS and TAB_KEYS of the selected tab.
     */
    private int tab = 0;
    /**
     * Pagination cursor sent with each feed request; "0" asks for the first page and is restored
     * on every non-append load and on refresh.
     */
    private String cursor = "0";
    private boolean hasMore = true;
    /**
     * True while a feed request is in flight; load refuses to start another until the response or
     * error callback clears it.
     */
    private boolean loading;
    /**
     * Generation counter bumped by each load. A callback whose captured gen no longer matches
     * returns at once, so a reply for an old tab or a superseded request cannot touch the list.
     */
    private int loadGen;
    private String singleId = "";
    private String profileUserId = "";
    private String profileTab = "";
    private String shareToken = "";
    /**
     * Adapter position of the page currently playing, or -1 when none; releaseAll and the delete
     * path reset it.
     */
    private int activePosition = -1;
    private boolean soundOn = true;
    /**
     * Set by the single-tap handler after the tap has paused or resumed playback, and reset by
     * activate. While true, settling the scroll back on the same page or returning to the activity
     * does not resume the player.
     */
    private boolean pausedByUser;
    /**
     * elapsedRealtime when the current watch session began, or 0 when none is open;
     * reportCurrentView needs this and sessionVideoId both set before it sends anything.
     */
    private long sessionStart;
    private String sessionVideoId = "";

    /**
     * Reads the mode extras, builds the pager inside the refresh layout, adds the top bar, then
     * fills the feed for the chosen mode.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        // Without a session the user is sent to sign in and the activity finishes before any views
        // exist, leaving adapter and recycler null; onDestroy's null check on adapter covers this
        // path.
        if (!Session.isLoggedIn()) { startActivity(new Intent(this, AuthActivity.class)); finish(); return; }
        singleId = extra(EXTRA_VIDEO_ID);
        profileUserId = extra(EXTRA_USER_ID);
        profileTab = extra(EXTRA_PROFILE_TAB);
        shareToken = extra(EXTRA_SHARE_TOKEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        recycler = new RecyclerView(this);
        // Item views use match-parent layout params, so with a vertical LinearLayoutManager and
        // the snap helper each video fills the pager like a page.
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setHasFixedSize(true);
        // With no item animator, notifyDataSetChanged swaps pages without change animations.
        recycler.setItemAnimator(null);
        adapter = new FeedAdapter();
        recycler.setAdapter(adapter);
        snap.attachToRecyclerView(recycler);

        refresh = new SwipeRefreshLayout(this);
        refresh.setColorSchemeColors(Premium3D.PINK, Premium3D.CYAN, Premium3D.GOLD);
        // A pull calls refreshFeed; the layout has already started its spinner, which the load
        // callbacks or refreshFeed's early return stop.
        refresh.setOnRefreshListener(this::refreshFeed);
        refresh.addView(recycler, new ViewGroup.LayoutParams(-1, -1));
        root.addView(refresh, new FrameLayout.LayoutParams(-1, -1));

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Playback follows the scroll state: any drag or fling pauses every held player, and
            // settling either activates a new page or, when it lands back on the active one,
            // reapplies the sound setting and resumes it unless the user had paused it by tap.
            @Override public void onScrollStateChanged(RecyclerView rv, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = snapPosition();
                    if (pos >= 0) {
                        if (pos != activePosition) activate(pos);
                        else {
                            adapter.setSound(soundOn);
                            if (!pausedByUser) adapter.resume(pos);
                        }
                    }
                } else adapter.pauseAll();
            }
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Paging runs only on downward scroll (positive dy), with no request in flight and
                // the last response having reported more pages.
                if (dy <= 0 || loading || !hasMore) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                // Prefetches when the last visible item is within two of the end: with 10 videos
                // and no end card, getItemCount is 10 and a load starts once index 8 is visible.
                if (lm != null && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) load(true);
            }
        });
        // Added after the refresh layout, so the FrameLayout draws the top bar above the video
        // pages and it gets touches first.
        root.addView(topBar());
        setContentView(root);
        // The pull gesture is enabled only in tabbed mode; in the other modes refreshFeed would
        // clear their videos and load a tab page in their place.
        if (refresh != null) refresh.setEnabled(singleId.isEmpty() && profileUserId.isEmpty() && shareToken.isEmpty());
        ensureFeed();
    }

    /**
     * Returns the string extra, or an empty string when the intent or the extra is absent, so
     * callers test modes with isEmpty rather than null checks.
     */
    private String extra(String key) {
        Intent intent = getIntent();
        if (intent == null) return "";
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * Builds the back button, tab strip, sound, search and upload controls. In tabbed mode it ends
     * with selectTab(0), which clears the list and starts the first feed page load. The
     * later load(false) in ensureFeed then returns early because loading is already set.
     */
    private LinearLayout topBar() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 8), Ui.dp(this, 28), Ui.dp(this, 8), 0);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = StatusUi.iconCircle(this, R.drawable.ic_arrow_back_white, Premium3D.CYAN, Premium3D.PURPLE, 38, "Back");
        back.setOnClickListener(v -> finish());
        row.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setGravity(Gravity.CENTER);
        tabs.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        tabs.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 22));
        // One equally weighted label per tab; tabViews keeps them in tab order so selectTab can
        // restyle them by index.
        for (int i = 0; i < TAB_LABELS.length; i++) {
            final int idx = i;
            TextView t = Ui.text(this, TAB_LABELS[idx], 9.5f, Color.WHITE, true);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setMaxLines(1);
            t.setIncludeFontPadding(false);
            t.setEllipsize(TextUtils.TruncateAt.END);
            t.setPadding(Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8));
            t.setOnClickListener(v -> selectTab(idx));
            tabs.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
            tabViews.add(t);
        }
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1);
        tlp.leftMargin = Ui.dp(this, 8); tlp.rightMargin = Ui.dp(this, 6);
        row.addView(tabs, tlp);

        FrameLayout sound = StatusUi.iconCircle(this, R.drawable.ic_volume_on, Premium3D.CYAN, Premium3D.BLUE, 38, "Sound");
        // The cast takes the circle's first child as its ImageView so the sound button can swap
        // between the on and off drawables.
        soundIcon = (ImageView) sound.getChildAt(0);
        // toggleSound flips soundOn first, so the icon is chosen from the new value.
        sound.setOnClickListener(v -> {
            toggleSound();
            if (soundIcon != null) soundIcon.setImageResource(soundOn ? R.drawable.ic_volume_on : R.drawable.ic_volume_off);
        });
        row.addView(sound, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        FrameLayout search = StatusUi.iconCircle(this, R.drawable.ic_search, Premium3D.CYAN, Premium3D.BLUE, 38, "Search videos");
        search.setOnClickListener(v -> startActivity(new Intent(this, VideoSearchActivity.class)));
        row.addView(search, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        FrameLayout upload = StatusUi.iconCircle(this, R.drawable.ic_video_upload, Premium3D.PINK, Premium3D.ORANGE, 38, "Upload video");
        upload.setOnClickListener(v -> startActivity(new Intent(this, VideoUploadActivity.class)));
        LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38));
        ulp.leftMargin = Ui.dp(this, 6); row.addView(upload, ulp);
        wrap.addView(row);
        // Only the tabbed feed opens on a tab: a feed page arriving in single, profile or share
        // mode would replace or join the videos of that mode.
        if (singleId.isEmpty() && profileUserId.isEmpty() && shareToken.isEmpty()) selectTab(0);
        return wrap;
    }

    /**
     * Switches tabs and restarts paging from the first page. Tapping the selected tab does nothing
     * unless the list is empty, which turns the tap into a retry. Clearing loading lets load start
     * even while an older request is pending; that older reply is then discarded by the loadGen
     * check.
     */
    private void selectTab(int idx) {
        if (idx == tab && !videos.isEmpty()) return;
        tab = idx;
        // As in refreshFeed, the video on screen is reported before releaseAll clears its session.
        reportCurrentView();
        loading = false; cursor = "0"; hasMore = true; videos.clear(); adapter.notifyDataSetChanged(); releaseAll();
        for (int i = 0; i < tabViews.size(); i++) {
            TextView t = tabViews.get(i);
            // Only the selected tab gets the vibrant background and full opacity; the others are
            // dimmed to 72%.
            t.setBackground(i == tab ? StatusUi.vibrantBg(this, Premium3D.PINK, Premium3D.ORANGE, 16) : null);
            t.setAlpha(i == tab ? 1f : .72f);
        }
        // videos was just cleared, so load(false) passes its guard.
        load(false);
    }

    /**
     * Picks the content source in the order share, single, profile, tabbed; each branch returns,
     * so only one source fills videos.
     */
    private void ensureFeed() {
        if (!shareToken.isEmpty()) {
            try {
                // Share mode builds its one page locally with an empty id, sharedOnly set, and
                // stream and thumbnail paths derived from the token. The empty id means activate
                // opens no watch session, so reportCurrentView sends nothing, and bind hides the
                // action rail and follow button for sharedOnly items.
                JSONObject v = new JSONObject();
                v.put("id", ""); v.put("sharedOnly", true);
                v.put("title", getIntent().getStringExtra(EXTRA_SHARE_TITLE));
                v.put("caption", getIntent().getStringExtra(EXTRA_SHARE_TITLE));
                v.put("streamUrl", "/api/videos/share/" + shareToken + "/stream");
                v.put("thumbUrl", "/api/videos/share/" + shareToken + "/thumb");
                v.put("privacy", "public"); v.put("commentsEnabled", false); v.put("liked", false); v.put("saved", false); v.put("following", false);
                JSONObject creator = new JSONObject();
                creator.put("name", getIntent().getStringExtra(EXTRA_SHARE_CREATOR)); creator.put("id", "");
                // activate is posted so it runs after the RecyclerView has laid out the new item;
                // otherwise playPosition finds no holder and falls back to its delayed retry.
                v.put("creator", creator); videos.add(v); adapter.notifyDataSetChanged(); recycler.post(() -> activate(0));
            } catch (Exception ignored) { ApiClient.toast(this, "Video unavailable"); finish(); }
            return;
        }
        if (!singleId.isEmpty()) {
            io.execute(() -> { try {
                JSONObject res = VideoApi.get("/api/videos/" + singleId);
                JSONObject v = res.optJSONObject("video");
                // A reply without a video object becomes an exception carrying the server's error
                // text, so the catch shows that text and closes the activity; a null message falls
                // back to a fixed text.
                if (v == null) throw new Exception(res.optString("error", "Video unavailable"));
                runOnUiThread(() -> { videos.add(v); adapter.notifyDataSetChanged(); recycler.post(() -> activate(0)); });
            } catch (Exception e) { runOnUiThread(() -> { ApiClient.toast(this, e.getMessage() == null ? "Video unavailable" : e.getMessage()); finish(); }); }});
            return;
        }
        if (!profileUserId.isEmpty()) {
            io.execute(() -> { try {
                // Profile mode fetches the user's list for the given tab in one request,
                // defaulting to "uploaded" when no tab extra was given.
                JSONArray arr = VideoApi.get("/api/videos/user/" + profileUserId + "?tab=" + (profileTab.isEmpty() ? "uploaded" : profileTab)).optJSONArray("videos");
                // Non-object entries are skipped. A failure here only shows a toast and keeps the
                // activity open, unlike single-video mode.
                runOnUiThread(() -> { videos.clear(); if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject v = arr.optJSONObject(i); if (v != null) videos.add(v); } adapter.notifyDataSetChanged(); recycler.post(() -> activate(0)); });
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not load videos")); }});
            return;
        }
        load(false);
    }

    /**
     * Reloads the feed from the first page. While a request is running it only stops the spinner
     * the pull started, so a pull never cancels an in-flight load.
     */
    private void refreshFeed() {
        if (adapter == null) return;
        if (loading) { if (refresh != null) refresh.setRefreshing(false); return; }
        // reportCurrentView reads activePosition to get the player's duration, so it has to run
        // while that player is still held and before releaseAll sets activePosition to -1.
        reportCurrentView();
        releaseAll();
        videos.clear();
        adapter.notifyDataSetChanged();
        // showEnd is cleared so the end card disappears until the new page's hasMore decides it
        // again.
        cursor = "0"; hasMore = true; adapter.showEnd = false; activePosition = -1;
        load(false);
    }

    /**
     * Fetches one page of the selected tab. append=false replaces the list and runs only when
     * videos is empty; append=true adds the next page and needs hasMore. Either way at most one
     * feed request runs at a time.
     */
    private void load(boolean append) {
        if (loading || (!append && !videos.isEmpty())) return;
        if (append && !hasMore) return;
        // The generation is captured before the request so the callbacks can tell whether a newer
        // load or a tab switch happened meanwhile.
        loading = true; if (!append) cursor = "0"; final int gen = ++loadGen;
        // Page size is fixed at 10; the cursor is the previous response's nextCursor, or "0" for
        // the first page.
        String path = "/api/videos/feed?tab=" + TAB_KEYS[tab] + "&limit=10&cursor=" + cursor;
        // On failure the end card is shown only when the list is empty, giving an empty feed a
        // refresh button; a failed append leaves the list as it was and shows a toast.
        io.execute(() -> { try {
            JSONObject res = VideoApi.get(path);
            JSONArray arr = res.optJSONArray("videos");
            // Missing fields end paging: hasMore defaults to false and nextCursor to "0".
            boolean more = res.optBoolean("hasMore", false); String next = res.optString("nextCursor", "0");
            // A stale reply returns before touching any state; an append keeps the current items
            // and adds the new ones after them.
            runOnUiThread(() -> { if (gen != loadGen) return; if (!append) videos.clear(); if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject v = arr.optJSONObject(i); if (v != null) videos.add(v); }
                // The end card appears once the server reports nothing more, which raises
                // getItemCount by one.
                hasMore = more; cursor = next; loading = false; adapter.showEnd = !hasMore; adapter.notifyDataSetChanged();
                if (refresh != null) refresh.setRefreshing(false);
                // Only a fresh first page starts playback at position 0; appended pages are
                // reached by scrolling.
                if (!videos.isEmpty() && !append) recycler.post(() -> activate(0)); });
        } catch (Exception e) { runOnUiThread(() -> { if (gen != loadGen) return; loading = false; if (refresh != null) refresh.setRefreshing(false); adapter.showEnd = videos.isEmpty(); adapter.notifyDataSetChanged(); ApiClient.toast(this, "Could not load feed"); }); }});
    }

    /**
     * Returns the page to activate: the first fully visible item, or the first partly visible one
     * when none is fully visible. Returns -1 when the pager or its layout manager is missing or
     * nothing is shown.
     */
    private int snapPosition() {
        if (recycler == null) return -1;
        LinearLayoutManager lm = (LinearLayoutManager) recycler.getLayoutManager();
        if (lm == null) return -1;
        int first = lm.findFirstCompletelyVisibleItemPosition();
        if (first < 0) first = lm.findFirstVisibleItemPosition();
        return first;
    }

    private void activate(int position) {
        if (position < 0) return;
        // A position at or past videos.size() is the end card: the last session is reported and
        // every player released, so nothing keeps playing behind it.
        if (position >= videos.size()) {
            reportCurrentView(); releaseAll(); activePosition = -1; return;
        }
        // Activating the active page again does nothing, so the running session is not restarted.
        if (position == activePosition) return;
        // The order matters: the previous session is reported while its player can still give a
        // duration, then every player other than this page and the next is released, and only then
        // the new session starts.
        reportCurrentView(); releaseExcept(position); activePosition = position; pausedByUser = false;
        JSONObject v = videos.get(position);
        // A missing id gives an empty sessionVideoId, which reportCurrentView later skips.
        sessionVideoId = v.optString("id", ""); sessionStart = SystemClock.elapsedRealtime();
        // The active page plays with the current sound setting and auto=true, so it starts or
        // resumes at once.
        adapter.playPosition(position, soundOn, true);
        // Preload the next video muted and paused.
        if (position + 1 < videos.size()) adapter.playPosition(position + 1, false, false);
    }

    /**
     * Keeps the controllers for keep and keep + 1, matching the page and preload that activate
     * starts.
     */
    private void releaseExcept(int keep) {
        if (adapter == null) return;
        adapter.releaseExcept(keep, keep + 1);
    }
    /**
     * Besides releasing players it clears activePosition and sessionVideoId, so any view report
     * has to happen before this call.
     */
    private void releaseAll() { if (adapter != null) adapter.releaseAll(); activePosition = -1; sessionVideoId = ""; }

    /**
     * Sends one view report for the open session and closes it. Watch time is capped at one hour
     * and counts as completed at 92% of the player's duration: for a 20,000 ms video the threshold
     * is 18,400 ms, so 19,000 ms watched is complete and 15,000 ms is not. A duration of 0,
     * meaning no controller at activePosition, never counts as complete.
     */
    private void reportCurrentView() {
        if (!sessionVideoId.isEmpty() && sessionStart > 0) {
            final String id = sessionVideoId;
            final long dur = adapter == null ? 0 : adapter.playerDuration(activePosition);
            final long ms = Math.min(3_600_000L, SystemClock.elapsedRealtime() - sessionStart);
            final boolean completed = dur > 0 && ms >= dur * 92 / 100;
            // Cleared before posting, so a second call for the same session sends nothing.
            sessionStart = 0; sessionVideoId = "";
            // Sent on io without waiting; errors are swallowed and nothing is shown.
            io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("watchMs", ms); body.put("completed", completed); VideoApi.post("/api/videos/" + id + "/view", body); } catch (Exception ignored) {} });
        }
    }

    /**
     * Redraws the action rail only when the video is still in the list and its holder is laid out;
     * an off-screen page reads the updated JSONObject on its next bind.
     */
    void refreshActions(JSONObject video) {
        if (video == null || adapter == null) return;
        int pos = videos.indexOf(video);
        if (pos >= 0) adapter.refreshActions(pos, video);
    }
    /**
     * Mutes or unmutes every held player, the paused preload included, and later playPosition
     * calls use the new value too.
     */
    void toggleSound() { soundOn = !soundOn; if (adapter != null) adapter.setSound(soundOn); ApiClient.toast(this, soundOn ? "Sound on" : "Sound off"); }
    /**
     * The sheet reports the new comment count, which is stored on the video object before the rail
     * is redrawn.
     */
    void openComments(JSONObject video) { new VideoCommentsSheet(this, video, count -> { try { video.put("commentCount", count); } catch (Exception ignored) {} refreshActions(video); }).show(); }
    /**
     * Share counts and repost state from the sheet are written into the same video object and
     * redrawn the same way.
     */
    void openShare(JSONObject video) {
        new VideoShareSheet(this, video, new VideoShareSheet.Listener() {
            @Override public void onShared(int shares) { try { video.put("shareCount", shares); } catch (Exception ignored) {} refreshActions(video); }
            @Override public void onReposted(boolean reposted, int reposts) { try { video.put("reposted", reposted); video.put("repostCount", reposts); } catch (Exception ignored) {} refreshActions(video); }
        }).show();
    }
    /**
     * Optimistic like: the local flag and count change and are redrawn at once, then the server's
     * liked and likes values overwrite them. Example: liked false with likeCount 5 becomes liked
     * true and 6 before the request; a reply with likes 7 then shows 7. The count never goes below
     * 0. On failure only a toast appears and the local values stay as set.
     */
    void toggleLike(JSONObject video, int position) {
        boolean previous = video.optBoolean("liked");
        final boolean next = !previous;
        try {
            video.put("liked", next);
            if (next != previous) video.put("likeCount", Math.max(0, video.optInt("likeCount", 0) + (next ? 1 : -1)));
        } catch (Exception ignored) {}
        // refreshLike recolours the heart via the position passed in, while refreshActions finds
        // the holder by looking the object up in videos.
        adapter.refreshLike(position, next); refreshActions(video);
        io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("liked", next); JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/like", body);
            runOnUiThread(() -> { try { video.put("liked", res.optBoolean("liked", next)); video.put("likeCount", res.optInt("likes", video.optInt("likeCount", 0))); } catch (Exception ignored) {} refreshActions(video); });
        } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not like video")); }});
    }
    /**
     * Same optimistic pattern as toggleLike with saved and saveCount. The toast follows the
     * server's saved value, which reads as false when the field is absent, giving "Removed from
     * saved".
     */
    void toggleSave(JSONObject video) {
        boolean previous = video.optBoolean("saved");
        final boolean next = !previous;
        try {
            video.put("saved", next);
            if (next != previous) video.put("saveCount", Math.max(0, video.optInt("saveCount", 0) + (next ? 1 : -1)));
        } catch (Exception ignored) {}
        refreshActions(video);
        io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("saved", next); JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/save", body);
            runOnUiThread(() -> { try { video.put("saved", res.optBoolean("saved", next)); video.put("saveCount", res.optInt("saves", video.optInt("saveCount", 0))); } catch (Exception ignored) {} refreshActions(video); ApiClient.toast(this, res.optBoolean("saved") ? "Saved" : "Removed from saved"); });
        } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not save video")); }});
    }

    /**
     * Reached from the gift-drawable button in the rail. The recipient id comes from
     * VideoApi.creatorId and the name defaults to User when the creator or its name is missing; io
     * is passed on to the flow.
     */
    void openGift(JSONObject video) {
        if (video == null) return;
        JSONObject creator = video.optJSONObject("creator");
        String uid = VideoApi.creatorId(video);
        String name = creator == null ? "User" : creator.optString("name", "User");
        UserGiftFlow.open(this, uid, name, io);
    }

    /**
     * Optimistic like the others but rolled back on failure: reposted returns to previous and the
     * count change is undone. Example: previous false and repostCount 3 gives 4 before the call;
     * on failure previous is false, so 1 is subtracted and the count is back to 3.
     */
    void toggleRepost(JSONObject video) {
        boolean previous = video.optBoolean("reposted");
        final boolean next = !previous;
        try {
            video.put("reposted", next);
            if (next != previous) video.put("repostCount", Math.max(0, video.optInt("repostCount", 0) + (next ? 1 : -1)));
        } catch (Exception ignored) {}
        refreshActions(video);
        io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("reposted", next); JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/repost", body);
            runOnUiThread(() -> { try { video.put("reposted", res.optBoolean("reposted", next)); video.put("repostCount", res.optInt("reposts", video.optInt("repostCount", 0))); } catch (Exception ignored) {} refreshActions(video); ApiClient.toast(this, res.optBoolean("reposted") ? "Reposted" : "Repost removed"); });
        } catch (Exception e) { runOnUiThread(() -> { try { video.put("reposted", previous); if (next != previous) video.put("repostCount", Math.max(0, video.optInt("repostCount", 0) + (previous ? 1 : -1))); } catch (Exception ignored) {} refreshActions(video); ApiClient.toast(this, "Could not repost"); }); }});
    }

    /**
     * Not optimistic: following changes only after the server call succeeds, and the new value
     * picks the follow or unfollow endpoint. Videos with no creator id are ignored.
     */
    void toggleFollow(JSONObject video) {
        String creatorId = VideoApi.creatorId(video);
        if (creatorId.isEmpty()) return;
        final boolean next = !video.optBoolean("following");
        io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("userId", creatorId); VideoApi.post(next ? "/api/friends/follow" : "/api/friends/unfollow", body);
            runOnUiThread(() -> { try { video.put("following", next); } catch (Exception ignored) {} refreshActions(video); });
        } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not update follow")); }});
    }

    /**
     * The menu depends on ownership: when the signed-in user's id equals the video's userId field
     * the options are edit and delete, otherwise report. Each option dismisses the menu before
     * opening its follow-up dialog.
     */
    void more(JSONObject video) {
        boolean mine = Session.userId() != null && Session.userId().equals(video.optString("userId", ""));
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout card = dialogCard();
        // The header title falls back from title to caption and then to a fixed text.
        card.addView(dialogHeader(dialog, "VIDEO OPTIONS", video.optString("title", video.optString("caption", "Your video")), mine ? "Manage this video" : "Tell us if something is wrong"));
        if (mine) {
            addOption(card, R.drawable.ic_status_pen, "Edit details", "Title, caption and video info", Premium3D.CYAN, Premium3D.PURPLE, () -> { dialog.dismiss(); editVideo(video); });
            addOption(card, R.drawable.ic_status_trash, "Delete video", "Remove this video permanently", ThemeColors.RED_ERROR, Premium3D.PINK, () -> { dialog.dismiss(); deleteVideo(video); });
        } else {
            addOption(card, R.drawable.ic_alert_white, "Report video", "Spam, harassment or unsafe content", Premium3D.ORANGE, Premium3D.GOLD, () -> { dialog.dismiss(); reportVideo(video); });
        }
        addOption(card, R.drawable.ic_arrow_back_white, "Close", "Back to the video", Premium3D.PURPLE, Premium3D.CYAN, dialog::dismiss);
        showDialog(dialog, card);
    }

    /**
     * Shared vertical card used as the content of each dialog here; showDialog animates it in.
     */
    private LinearLayout dialogCard() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
        card.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 28)); card.setElevation(Ui.dp(this, 14)); card.setClipChildren(false); return card;
    }
    /**
     * A null or empty title is shown as Video. The close icon dismisses the dialog passed in.
     */
    private LinearLayout dialogHeader(Dialog dialog, String kicker, String title, String subtitle) {
        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        View icon = StatusUi.iconCircle(this, R.drawable.ic_video_play, Premium3D.PINK, Premium3D.ORANGE, 44, "Video"); head.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.setPadding(Ui.dp(this, 11), 0, Ui.dp(this, 6), 0);
        TextView k = Ui.text(this, kicker, 9, Lux.lighten(Premium3D.CYAN, .30f), true); k.setLetterSpacing(.15f); titles.addView(k);
        TextView t = Ui.text(this, title == null || title.isEmpty() ? "Video" : title, 18, Color.WHITE, true); t.setSingleLine(true); t.setEllipsize(TextUtils.TruncateAt.END); titles.addView(t);
        TextView s = Ui.text(this, subtitle, 10.5f, Lux.alpha(Color.WHITE, 190)); s.setPadding(0, Ui.dp(this, 2), 0, 0); titles.addView(s);
        head.addView(titles, Ui.weight());
        FrameLayout close = StatusUi.iconCircle(this, R.drawable.ic_status_close, Premium3D.PURPLE, Premium3D.PINK, 34, "Close"); close.setOnClickListener(v -> dialog.dismiss());
        head.addView(close, new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
        return head;
    }
    /**
     * Adds one tappable row with icon, title and subtitle; colours a and b tint both the row
     * background and its icon. The action runs on tap, and each caller's action dismisses the
     * dialog itself.
     */
    private void addOption(LinearLayout card, int iconRes, String title, String subtitle, int a, int b, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(Ui.dp(this, 10), Ui.dp(this, 9), Ui.dp(this, 10), Ui.dp(this, 9));
        row.setBackground(StatusUi.vibrantBg(this, a, b, 18)); row.setElevation(Ui.dp(this, 5)); Premium3D.press(row);
        View icon = StatusUi.iconCircle(this, iconRes, a, b, 38, title); row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(Ui.dp(this, 10), 0, 0, 0);
        TextView t = Ui.text(this, title, 13.5f, Color.WHITE, true); col.addView(t);
        TextView s = Ui.text(this, subtitle, 10.5f, Lux.alpha(Color.WHITE, 195)); col.addView(s);
        row.addView(col, Ui.weight());
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = Ui.dp(this, 8); card.addView(row, lp);
    }
    /**
     * Sets the card as content and shows the dialog, then makes the window transparent with a 0.64
     * dim. Its width is the smaller of 94% of the display width and Ui.dp(this, 440): on a 1080 px
     * wide display 94% gives 1015 px after the int cast. The card fades and scales in from 93%
     * over 260 ms.
     */
    private void showDialog(Dialog dialog, LinearLayout card) {
        dialog.setContentView(card); dialog.setCanceledOnTouchOutside(true); dialog.show();
        Window w = dialog.getWindow(); if (w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams a = w.getAttributes(); a.dimAmount = .64f; w.setAttributes(a); DisplayMetrics dm = getResources().getDisplayMetrics(); w.setLayout(Math.min((int)(dm.widthPixels * .94f), Ui.dp(this, 440)), ViewGroup.LayoutParams.WRAP_CONTENT); }
        card.setAlpha(0f); card.setScaleX(.93f); card.setScaleY(.93f); card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.5f)).start();
    }
    /**
     * Multi-line fields hold 2 to 4 lines; the others are single-line.
     */
    private EditText dialogField(String hint, String value, boolean multi) {
        EditText e = new EditText(this); e.setHint(hint); e.setText(value); e.setHintTextColor(ThemeColors.TEXT_MUTED); e.setTextColor(Color.WHITE); e.setTextSize(14); e.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 14)); e.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 9));
        if (multi) { e.setMinLines(2); e.setMaxLines(4); } else e.setSingleLine(true); return e;
    }

    /**
     * Dialog for the title and caption. The texts are trimmed and captured before the dialog is
     * dismissed and the PATCH is queued; on success they are written into the video object and
     * only the caption line of the visible holder is refreshed.
     */
    private void editVideo(JSONObject video) {
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout card = dialogCard();
        card.addView(dialogHeader(dialog, "EDIT DETAILS", "Edit video", "Update title and caption"));
        EditText title = dialogField("Title", video.optString("title", ""), false); LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2); tlp.topMargin = Ui.dp(this, 12); card.addView(title, tlp);
        EditText caption = dialogField("Caption", video.optString("caption", ""), true); LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2); clp.topMargin = Ui.dp(this, 8); card.addView(caption, clp);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); actions.setPadding(0, Ui.dp(this, 12), 0, 0);
        TextView cancel = Ui.text(this, "CANCEL", 11.5f, Color.WHITE, true); cancel.setGravity(Gravity.CENTER); cancel.setPadding(Ui.dp(this, 16), Ui.dp(this, 11), Ui.dp(this, 16), Ui.dp(this, 11)); cancel.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 16)); Premium3D.press(cancel); cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        TextView save = Ui.text(this, "SAVE", 11.5f, Color.WHITE, true); save.setGravity(Gravity.CENTER); save.setPadding(Ui.dp(this, 16), Ui.dp(this, 11), Ui.dp(this, 16), Ui.dp(this, 11)); save.setBackground(StatusUi.vibrantBg(this, Premium3D.GREEN, Premium3D.TEAL, 16)); save.setElevation(Ui.dp(this, 5)); Premium3D.press(save);
        save.setOnClickListener(v -> {
            String newTitle = title.getText().toString().trim(), newCaption = caption.getText().toString().trim(); dialog.dismiss();
            io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("title", newTitle); body.put("caption", newCaption); VideoApi.patch("/api/videos/" + video.optString("id"), body);
                runOnUiThread(() -> { try { video.put("title", newTitle); video.put("caption", newCaption); } catch (Exception ignored) {} int pos = videos.indexOf(video); if (pos >= 0) adapter.refreshTexts(pos, video); ApiClient.toast(this, "Video updated"); });
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not update video")); }});
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, -2, 1); slp.leftMargin = Ui.dp(this, 9); actions.addView(save, slp); card.addView(actions); showDialog(dialog, card);
    }

    /**
     * Confirmation dialog; the delete request runs only after the DELETE button is tapped.
     */
    private void deleteVideo(JSONObject video) {
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout card = dialogCard();
        card.addView(dialogHeader(dialog, "DELETE VIDEO", "Delete this video?", "This action cannot be undone"));
        TextView warning = Ui.text(this, "The video, its likes, comments and analytics will be removed for everyone.", 12.5f, Lux.alpha(Color.WHITE, 215)); warning.setPadding(0, Ui.dp(this, 12), 0, 0); warning.setLineSpacing(0, 1.1f); card.addView(warning);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER); actions.setPadding(0, Ui.dp(this, 14), 0, 0);
        TextView cancel = Ui.text(this, "KEEP VIDEO", 11.5f, Color.WHITE, true); cancel.setGravity(Gravity.CENTER); cancel.setPadding(Ui.dp(this, 12), Ui.dp(this, 11), Ui.dp(this, 12), Ui.dp(this, 11)); cancel.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PURPLE, 16)); Premium3D.press(cancel); cancel.setOnClickListener(v -> dialog.dismiss());
        actions.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        TextView delete = Ui.text(this, "DELETE", 11.5f, Color.WHITE, true); delete.setGravity(Gravity.CENTER); delete.setPadding(Ui.dp(this, 16), Ui.dp(this, 11), Ui.dp(this, 16), Ui.dp(this, 11)); delete.setBackground(StatusUi.vibrantBg(this, ThemeColors.RED_ERROR, Premium3D.PINK, 16)); delete.setElevation(Ui.dp(this, 5)); Premium3D.press(delete);
        delete.setOnClickListener(v -> { dialog.dismiss(); io.execute(() -> { try { VideoApi.delete("/api/videos/" + video.optString("id"));
            // After a successful delete every player is released, the item removed, and the page
            // at the same index is activated, clamped to the new last index. Example: deleting
            // index 2 of 3 leaves 2 videos, so index 1 plays; deleting index 0 plays the former
            // second video, now at 0. An item no longer in the list gives index -1, which becomes
            // 0. activePosition is reset so activate does not treat next as already active.
            runOnUiThread(() -> { int pos = videos.indexOf(video); adapter.releaseAll(); videos.remove(video); adapter.notifyDataSetChanged(); activePosition = -1; if (!videos.isEmpty()) { int next = Math.max(0, Math.min(pos, videos.size() - 1)); recycler.post(() -> activate(next)); } ApiClient.toast(this, "Video deleted"); });
        } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not delete video")); }});});
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(0, -2, 1); dlp.leftMargin = Ui.dp(this, 9); actions.addView(delete, dlp); card.addView(actions); showDialog(dialog, card);
    }

    /**
     * Offers five fixed reasons; the chosen label is sent as reason. Like the other dialogs it
     * dismisses first and reports the outcome by toast.
     */
    private void reportVideo(JSONObject video) {
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); LinearLayout card = dialogCard();
        card.addView(dialogHeader(dialog, "REPORT VIDEO", "Why are you reporting?", "Your report reaches the Vidora team"));
        for (String reason : new String[]{"Spam", "Harassment", "Hate speech", "Misinformation", "Other"}) addOption(card, R.drawable.ic_alert_white, reason, "Report this video", Premium3D.ORANGE, Premium3D.GOLD, () -> { dialog.dismiss(); io.execute(() -> { try { JSONObject body = new JSONObject(); body.put("reason", reason); VideoApi.post("/api/videos/" + video.optString("id") + "/report", body); runOnUiThread(() -> ApiClient.toast(this, "Report sent")); } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not report video")); }}); });
        showDialog(dialog, card);
    }

    /**
     * The user's own profile opens with no extras; another creator's profile gets its id as the
     * userId extra. Nothing opens when the creator id is empty.
     */
    void openProfile(JSONObject video) {
        String id = VideoApi.creatorId(video);
        if (id.isEmpty()) return;
        if (Session.userId() != null && Session.userId().equals(id)) startActivity(new Intent(this, ProfileActivity.class));
        else startActivity(new Intent(this, ProfileActivity.class).putExtra("userId", id));
    }

    /**
     * A pending refresh is consumed only by the tabbed feed and replaces the list. Otherwise the
     * active page resumes unless the user paused it, and since onPause closed the watch session, a
     * new one starts here for the same video.
     */
    @Override protected void onResume() {
        super.onResume();
        if (refreshPending && singleId.isEmpty() && profileUserId.isEmpty() && shareToken.isEmpty()) {
            refreshPending = false; refreshFeed();
        } else if (activePosition >= 0 && !pausedByUser) {
            adapter.resume(activePosition); if (sessionStart <= 0) {
                sessionStart = SystemClock.elapsedRealtime(); if (activePosition < videos.size()) sessionVideoId = videos.get(activePosition).optString("id", "");
            }
        }
    }
    /**
     * Closes the watch session and pauses every player; onResume reopens both.
     */
    @Override protected void onPause() { super.onPause(); reportCurrentView(); if (adapter != null) adapter.pauseAll(); }
    /**
     * The view report is queued before shutdown, which lets the running and queued tasks finish
     * while accepting no new ones.
     */
    @Override protected void onDestroy() { super.onDestroy(); reportCurrentView(); if (adapter != null) adapter.releaseAll(); io.shutdown(); handler.removeCallbacksAndMessages(null); }

    /**
     * Two item types: 0 for video pages and 1 for the end card that follows them when showEnd is
     * set. players maps adapter positions to the controllers started there, so the map is emptied
     * with releaseAll before the list is cleared or an item removed, as refresh, tab switch and
     * delete do.
     */
    private final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * When true, getItemCount adds one item at videos.size() for the end card.
         */
        boolean showEnd;
        private final SparseArray<VideoPlayerController> players = new SparseArray<>();
        private int active = -1;

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 builds the end card; every other type builds a video page.
            return viewType == 1 ? new EndHolder() : new FeedHolder(VideoFeedActivity.this);
        }
        /**
         * Positions past the last video are the end card.
         */
        @Override public int getItemViewType(int position) { return position >= videos.size() ? 1 : 0; }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FeedHolder) ((FeedHolder) holder).bind(videos.get(position), position);
            else if (holder instanceof EndHolder) ((EndHolder) holder).bind(videos.isEmpty());
        }
        @Override public int getItemCount() { return videos.size() + (showEnd ? 1 : 0); }
        /**
         * A recycled page's controller is released; a holder with no adapter position gives
         * NO_POSITION (-1), which matches no key.
         */
        @Override public void onViewRecycled(RecyclerView.ViewHolder holder) { release(holder.getAdapterPosition()); super.onViewRecycled(holder); }

        /**
         * Starts or reuses playback for one page. auto=true plays at once; auto=false starts the
         * stream and pauses it immediately, which is how the next page is preloaded. The stream
         * URL depends on the data-saver setting.
         */
        void playPosition(int position, boolean sound, boolean auto) {
            if (position < 0 || position >= videos.size()) return;
            RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(position);
            // The holder may not be laid out yet; retry shortly while this position is still active.
            if (!(vh instanceof FeedHolder)) { recycler.postDelayed(() -> { if (activePosition == position) playPosition(position, soundOn, auto); }, 180); return; }
            FeedHolder holder = (FeedHolder) vh;
            VideoPlayerController old = players.get(position);
            // When this position already has a controller and the holder's URL matches the stream
            // it would open now, that controller is kept: cover and spinner are hidden, mute
            // follows sound and auto resumes it. A preloaded next page takes this path when it
            // becomes active.
            if (old != null && holder.player.url().equals(VideoApi.stream(videos.get(position), DataSaver.enabled(VideoFeedActivity.this)))) {
                holder.cover.setVisibility(View.GONE); holder.loading.setVisibility(View.GONE); old.setMuted(!sound); if (auto) old.resume(); return;
            }
            // A different URL, for example after the data-saver setting changed, releases the old
            // controller before the new stream opens.
            if (old != null) { old.release(); players.remove(position); }
            String stream = VideoApi.stream(videos.get(position), DataSaver.enabled(VideoFeedActivity.this));
            holder.player.play(VideoFeedActivity.this, holder.texture, stream, !sound, new VideoPlayerController.Listener() {
                // State 2 shows the spinner and state 3 hides both spinner and cover so the video
                // shows; other states change nothing.
                @Override public void onState(int state) {
                    if (state == 2) holder.loading.setVisibility(View.VISIBLE);
                    else if (state == 3) { holder.loading.setVisibility(View.GONE); holder.cover.setVisibility(View.GONE); }
                }
                // On error the cover comes back with a fixed message over it.
                @Override public void onError(String message) { holder.loading.setVisibility(View.GONE); holder.cover.setVisibility(View.VISIBLE); holder.error.setText("Video unavailable"); holder.error.setVisibility(View.VISIBLE); }
            });
            // Preloads are paused right after play so they buffer without playing.
            if (!auto) holder.player.pause();
            // The map stores the holder's own controller, so releasing a map entry releases that
            // holder's player.
            players.put(position, holder.player);
        }
        void release(int position) { VideoPlayerController p = players.get(position); if (p != null) { p.release(); players.remove(position); } }
        /**
         * Iterates from the end so removals do not disturb the indices still to visit; every key
         * other than keep and next is released and removed.
         */
        void releaseExcept(int keep, int next) { for (int i = players.size() - 1; i >= 0; i--) { int key = players.keyAt(i); if (key != keep && key != next) { players.valueAt(i).release(); players.remove(key); } } }
        /**
         * Releases and forgets every controller. Unlike the activity's releaseAll, it leaves the
         * watch session fields alone.
         */
        void releaseAll() { for (int i = 0; i < players.size(); i++) players.valueAt(i).release(); players.clear(); active = -1; }
        void pauseAll() { for (int i = 0; i < players.size(); i++) players.valueAt(i).pause(); }
        void resume(int position) { VideoPlayerController p = players.get(position); if (p != null) p.resume(); }
        /**
         * Applies the sound setting to every held player, including the paused preload.
         */
        void setSound(boolean soundOn) { for (int i = 0; i < players.size(); i++) players.valueAt(i).setMuted(!soundOn); }
        /**
         * Returns 0 when no controller is held at that position, which reportCurrentView treats as
         * never complete.
         */
        long playerDuration(int position) { VideoPlayerController p = players.get(position); return p == null ? 0 : p.duration(); }
        /**
         * This and the next two refreshers touch a holder only when that position is laid out;
         * otherwise the next bind reads the updated JSONObject.
         */
        void refreshTexts(int position, JSONObject video) { RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(position); if (vh instanceof FeedHolder) ((FeedHolder) vh).refreshTexts(video); }
        void refreshLike(int position, boolean liked) { RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(position); if (vh instanceof FeedHolder) ((FeedHolder) vh).setLiked(liked); }
        void refreshActions(int position, JSONObject video) { RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(position); if (vh instanceof FeedHolder) ((FeedHolder) vh).updateActions(video); }
    }

    /**
     * One full-screen page. Children stack in add order: cover, video texture, a transparent touch
     * layer, spinner, error text, double-tap heart, the action rail and the bottom info, so the
     * rail and info views sit above the touch layer and take their own taps.
     */
    private final class FeedHolder extends RecyclerView.ViewHolder {
        final VideoPlayerController player = new VideoPlayerController();
        final FrameLayout root = (FrameLayout) itemView;
        final ImageView cover, repostIcon;
        final PremiumIcons likeIcon, commentIcon, shareIcon, saveIcon;
        final TextureView texture;
        final GestureDetector gestures;
        final ProgressBar loading;
        final TextView error, likeCount, commentCount, shareCount, saveCount, repostCount;
        final CircleAvatar avatar;
        final TextView name, idMeta, reposted, follow, caption, hashtag, music, views;
        LinearLayout rightActions;
        final PremiumIcons heart;
        /**
         * video and position are set by bind and read by the click handlers, which ignore taps
         * before the first bind.
         */
        JSONObject video;
        int position;
        float downX, downY;
        long lastTap;

        FeedHolder(Activity context) {
            super(new FrameLayout(context));
            root.setLayoutParams(new RecyclerView.LayoutParams(-1, -1));
            root.setBackgroundColor(Color.BLACK);
            cover = new ImageView(context);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            texture = new TextureView(context);
            root.addView(texture, new FrameLayout.LayoutParams(-1, -1));
            // Transparent layer over the cover and texture that passes every touch to the gesture
            // detector.
            View touch = new View(context);
            root.addView(touch, new FrameLayout.LayoutParams(-1, -1));
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // A confirmed single tap toggles play and pause; pausedByUser then mirrors whether
                // the player is stopped, and the scroll listener and onResume honour it.
                @Override public boolean onSingleTapConfirmed(MotionEvent e) { if (player.isPlaying()) player.pause(); else player.resume(); pausedByUser = !player.isPlaying(); return true; }
                // A double tap always plays the heart animation but only ever likes; it never
                // unlikes an already liked video.
                @Override public boolean onDoubleTap(MotionEvent e) { animateHeart(); if (video != null && !video.optBoolean("liked")) toggleLike(video, position); return true; }
            });
            // Down coordinates are stored, and the detector's result decides whether the event is
            // consumed.
            touch.setOnTouchListener((v, e) -> { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { downX = e.getX(); downY = e.getY(); } return gestures.onTouchEvent(e); });
            loading = new ProgressBar(context); loading.setIndeterminateTintList(ColorStateList.valueOf(Premium3D.PINK));
            root.addView(loading, new FrameLayout.LayoutParams(Ui.dp(context, 42), Ui.dp(context, 42), Gravity.CENTER));
            error = Ui.text(context, "", 13, Color.WHITE, true); error.setGravity(Gravity.CENTER); error.setVisibility(View.GONE);
            root.addView(error, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
            // The heart starts invisible; animateHeart shows it.
            heart = new PremiumIcons(context); heart.setIcon(1); heart.setFilled(true);
            heart.setAlpha(0f); root.addView(heart, new FrameLayout.LayoutParams(Ui.dp(context, 130), Ui.dp(context, 130), Gravity.CENTER));

            // Vertical action rail.
            LinearLayout actions = rightActions = new LinearLayout(context); actions.setOrientation(LinearLayout.VERTICAL); actions.setGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
            rlp.setMargins(0, 0, Ui.dp(context, 8), Ui.dp(context, 108)); root.addView(actions, rlp);
            // Each rail icon is followed by its own count label.
            likeIcon = actionIcon(context, 1, actions, "Like"); likeCount = actionCount(context, actions);
            commentIcon = actionIcon(context, 2, actions, "Comments"); commentCount = actionCount(context, actions);
            shareIcon = actionIcon(context, 3, actions, "Share"); shareCount = actionCount(context, actions);
            saveIcon = actionIcon(context, 4, actions, "Save"); saveCount = actionCount(context, actions);
            // This slot, named for reposts, shows the gift drawable in a gold-ringed circle and
            // opens openGift on tap; its count label is filled by bind and updateActions but stays
            // hidden.
            repostIcon = new ImageView(context);
            repostIcon.setImageResource(R.drawable.gift);
            repostIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FrameLayout repostBox = new FrameLayout(context);
            GradientDrawable giftBg = new GradientDrawable();
            giftBg.setShape(GradientDrawable.OVAL);
            giftBg.setColor(0xCC0B1220);
            giftBg.setStroke(Math.max(1, Ui.dp(context, 1)), Premium3D.GOLD);
            repostBox.setBackground(giftBg);
            repostBox.setElevation(Ui.dp(context, 4));
            repostBox.setPadding(Ui.dp(context, 5), Ui.dp(context, 5), Ui.dp(context, 5), Ui.dp(context, 5));
            repostBox.addView(repostIcon, new FrameLayout.LayoutParams(-1, -1));
            actions.addView(repostBox, new LinearLayout.LayoutParams(Ui.dp(context, 40), Ui.dp(context, 40)));
            repostCount = actionCount(context, actions);
            repostCount.setVisibility(View.GONE);
            // More opens the same options menu as a long press on the page.
            View moreIcon = actionIcon(context, 5, actions, "More"); moreIcon.setOnClickListener(v -> { if (video != null) more(video); });

            // Bottom information scrim with creator, caption and music.
            LinearLayout bottom = new LinearLayout(context); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(Ui.dp(context, 14), Ui.dp(context, 10), Ui.dp(context, 74), Ui.dp(context, 14));
            // The gradient runs from near-opaque black at the bottom to transparent at the top,
            // behind the white creator and caption text; the large right padding keeps that text
            // left of the action rail.
            GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.argb(225, 0, 0, 0), Color.argb(70, 0, 0, 0), Color.TRANSPARENT});
            bottom.setBackground(shade);
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            root.addView(bottom, blp);
            LinearLayout creatorRow = new LinearLayout(context); creatorRow.setGravity(Gravity.CENTER_VERTICAL);
            avatar = new CircleAvatar(context); avatar.setRing(Premium3D.PINK, 1.7f, 3f); creatorRow.addView(avatar, new LinearLayout.LayoutParams(Ui.dp(context, 42), Ui.dp(context, 42)));
            LinearLayout idCol = new LinearLayout(context); idCol.setOrientation(LinearLayout.VERTICAL); idCol.setPadding(Ui.dp(context, 9), 0, 0, 0);
            name = Ui.text(context, "", 15, Color.WHITE, true); name.setShadowLayer(Ui.dp(context, 4), 0, 0, Color.BLACK); idCol.addView(name);
            idMeta = Ui.text(context, "Vidora creator", 10, Lux.alpha(Color.WHITE, 190)); idCol.addView(idMeta);
            reposted = Ui.text(context, "", 9.5f, Premium3D.GOLD, true); reposted.setVisibility(View.GONE); idCol.addView(reposted);
            creatorRow.addView(idCol, Ui.weight());
            follow = Ui.text(context, "FOLLOW", 10, Color.WHITE, true); follow.setGravity(Gravity.CENTER); follow.setPadding(Ui.dp(context, 11), Ui.dp(context, 7), Ui.dp(context, 11), Ui.dp(context, 7)); follow.setBackground(StatusUi.vibrantBg(context, Premium3D.PINK, Premium3D.ORANGE, 14)); Premium3D.press(follow); creatorRow.addView(follow);
            bottom.addView(creatorRow);
            caption = Ui.text(context, "", 13.5f, Color.WHITE); caption.setLineSpacing(0, 1.08f); caption.setMaxLines(3); caption.setEllipsize(TextUtils.TruncateAt.END); caption.setPadding(0, Ui.dp(context, 8), 0, 0); bottom.addView(caption);
            hashtag = Ui.text(context, "", 12, Premium3D.CYAN, true); hashtag.setPadding(0, Ui.dp(context, 4), 0, 0); bottom.addView(hashtag);
            LinearLayout musicRow = new LinearLayout(context); musicRow.setGravity(Gravity.CENTER_VERTICAL); musicRow.setPadding(0, Ui.dp(context, 5), 0, 0);
            ImageView musicIcon = new ImageView(context); musicIcon.setImageResource(R.drawable.ic_music_note); musicIcon.setColorFilter(Color.WHITE); musicRow.addView(musicIcon, new LinearLayout.LayoutParams(Ui.dp(context, 14), Ui.dp(context, 14)));
            music = Ui.text(context, "Original sound", 10.5f, Color.WHITE, true); music.setPadding(Ui.dp(context, 5), 0, 0, 0); musicRow.addView(music); bottom.addView(musicRow);
            views = Ui.text(context, "", 10, Lux.alpha(Color.WHITE, 180)); views.setPadding(0, Ui.dp(context, 3), 0, 0); bottom.addView(views);

            follow.setOnClickListener(v -> { if (video != null) toggleFollow(video); });
            likeIcon.setOnClickListener(v -> { if (video != null) toggleLike(video, position); });
            commentIcon.setOnClickListener(v -> { if (video != null) openComments(video); });
            shareIcon.setOnClickListener(v -> { if (video != null) openShare(video); });
            saveIcon.setOnClickListener(v -> { if (video != null) toggleSave(video); });
            repostIcon.setOnClickListener(v -> { if (video != null) openGift(video); });
            avatar.setOnClickListener(v -> { if (video != null) openProfile(video); });
            name.setOnClickListener(v -> { if (video != null) openProfile(video); });
            // A long press anywhere on the page opens the options menu.
            root.setOnLongClickListener(v -> { if (video != null) more(video); return true; });
        }
        /**
         * Wraps the icon in a fixed-size box added to the rail and returns the icon for click and
         * fill updates.
         */
        private PremiumIcons actionIcon(Activity context, int type, LinearLayout parent, String desc) {
            LinearLayout box = new LinearLayout(context); box.setGravity(Gravity.CENTER);
            PremiumIcons icon = new PremiumIcons(context); icon.setIcon(type); icon.setContentDescription(desc);
            box.addView(icon, new LinearLayout.LayoutParams(Ui.dp(context, 34), Ui.dp(context, 34)));
            parent.addView(box, new LinearLayout.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 40)));
            return icon;
        }
        /**
         * Count label starting at "0" with a dark shadow; bind fills in the real value.
         */
        private TextView actionCount(Activity context, LinearLayout parent) {
            TextView t = Ui.text(context, "0", 10.5f, Color.WHITE, true); t.setGravity(Gravity.CENTER); t.setPadding(0, 0, 0, Ui.dp(context, 8));
            t.setShadowLayer(Ui.dp(context, 3), 0, 0, Color.BLACK); parent.addView(t); return t;
        }
        /**
         * Fills the page from v. Holders are reused, so every view whose content varies is set on
         * each path here, including hiding views that a previous video showed.
         */
        void bind(JSONObject v, int pos) {
            video = v; position = pos;
            boolean sharedOnly = v.optBoolean("sharedOnly", false);
            // Shared-only items hide the whole action rail.
            if (rightActions != null) rightActions.setVisibility(sharedOnly ? View.GONE : View.VISIBLE);
            JSONObject creator = v.optJSONObject("creator");
            // Without a creator object a fixed label is used; with one, a missing name becomes
            // User.
            String cName = creator == null ? "VIDORA User" : creator.optString("name", "User");
            avatar.setAvatar(cName, creator == null ? "" : creator.optString("avatarUrl", ""));
            name.setText(cName);
            String creatorNum = creator == null ? "" : creator.optString("userIdNum", "");
            // Shows the creator's numeric id when present, otherwise a fixed creator label.
            idMeta.setText(creatorNum.isEmpty() ? "Vidora creator" : "ID " + creatorNum + " \u00b7 Vidora");
            JSONObject repostedBy = v.optJSONObject("repostedBy");
            if (repostedBy != null) {
                // Upper-cased with Locale.US so the banner's letters do not depend on the device
                // language.
                reposted.setText("REPOSTED BY " + repostedBy.optString("name", "USER").toUpperCase(Locale.US));
                reposted.setVisibility(View.VISIBLE);
            } else reposted.setVisibility(View.GONE);
            boolean mine = Session.userId() != null && Session.userId().equals(VideoApi.creatorId(v));
            // Follow is hidden for shared-only items and for the user's own videos.
            follow.setVisibility(sharedOnly || mine ? View.GONE : View.VISIBLE);
            follow.setText(v.optBoolean("following") ? "FOLLOWING" : "FOLLOW");
            follow.setBackground(v.optBoolean("following") ? Premium3D.glassBg(activity(), Premium3D.CYAN, Premium3D.PURPLE, 14) : StatusUi.vibrantBg(activity(), Premium3D.PINK, Premium3D.ORANGE, 14));
            caption.setText(v.optString("caption", v.optString("title", "")));
            // An empty caption, after the fallback to title, hides the line.
            caption.setVisibility(caption.getText().length() == 0 ? View.GONE : View.VISIBLE);
            JSONArray tags = v.optJSONArray("hashtags");
            StringBuilder tagText = new StringBuilder();
            // Tags are prefixed with # and joined by two spaces: ["dance", "fun"] becomes "#dance
            // #fun"; an empty or absent array hides the line.
            if (tags != null) for (int i = 0; i < tags.length(); i++) {
                if (tagText.length() > 0) tagText.append("  ");
                tagText.append("#").append(tags.optString(i));
            }
            hashtag.setText(tagText.toString()); hashtag.setVisibility(tagText.length() == 0 ? View.GONE : View.VISIBLE);
            JSONObject sound = v.optJSONObject("sound");
            music.setText(sound == null ? "Original sound" : sound.optString("title", "Original sound"));
            long viewCount = v.optLong("viewCount", 0);
            // The singular is used only for exactly one view; commentsEnabled reads as true when
            // absent.
            views.setText(VideoApi.count(v, "viewCount") + (viewCount == 1 ? " view" : " views") + " \u00b7 " + (v.optBoolean("commentsEnabled", true) ? "comments on" : "comments off"));
            setLiked(v.optBoolean("liked"));
            likeCount.setText(VideoApi.count(v, "likeCount")); commentCount.setText(VideoApi.count(v, "commentCount")); shareCount.setText(VideoApi.count(v, "shareCount")); saveCount.setText(VideoApi.count(v, "saveCount")); repostCount.setText(VideoApi.count(v, "repostCount"));
            saveIcon.setFilled(v.optBoolean("saved"));
            // Each bind shows the cover and spinner again; playPosition's listener hides them when
            // playback reaches state 3.
            if (cover != null) { cover.setVisibility(View.VISIBLE); VideoApi.loadThumb(activity(), cover, VideoApi.thumb(v)); }
            error.setVisibility(View.GONE); loading.setVisibility(View.VISIBLE);
        }
        /**
         * Fills the heart and colours its count pink when liked, white otherwise.
         */
        void setLiked(boolean liked) { likeIcon.setFilled(liked); likeCount.setTextColor(liked ? 0xFFFF6B9A : Color.WHITE); }
        /**
         * Updates only the caption line, with the same caption-then-title fallback as bind.
         */
        void refreshTexts(JSONObject v) { caption.setText(v.optString("caption", v.optString("title", ""))); caption.setVisibility(caption.getText().length() == 0 ? View.GONE : View.VISIBLE); }
        /**
         * Redraws counts, like and save fills and the follow button from v, leaving the player,
         * caption and cover untouched.
         */
        void updateActions(JSONObject v) { setLiked(v.optBoolean("liked")); likeCount.setText(VideoApi.count(v, "likeCount")); commentCount.setText(VideoApi.count(v, "commentCount")); shareCount.setText(VideoApi.count(v, "shareCount")); saveCount.setText(VideoApi.count(v, "saveCount")); repostCount.setText(VideoApi.count(v, "repostCount")); saveIcon.setFilled(v.optBoolean("saved")); follow.setText(v.optBoolean("following") ? "FOLLOWING" : "FOLLOW"); follow.setBackground(v.optBoolean("following") ? Premium3D.glassBg(activity(), Premium3D.CYAN, Premium3D.PURPLE, 14) : StatusUi.vibrantBg(activity(), Premium3D.PINK, Premium3D.ORANGE, 14)); }
        /**
         * Resets the heart to invisible at 40% scale, grows and fades it in to 112% over 180 ms,
         * then after a 220 ms delay fades it out while growing to 130% over 260 ms, about 660 ms
         * in all.
         */
        void animateHeart() { heart.setAlpha(0f); heart.setScaleX(.4f); heart.setScaleY(.4f); heart.burst(); heart.animate().alpha(1f).scaleX(1.12f).scaleY(1.12f).setDuration(180).setInterpolator(new DecelerateInterpolator()).withEndAction(() -> heart.animate().alpha(0f).scaleX(1.3f).scaleY(1.3f).setStartDelay(220).setDuration(260).start()).start(); }
        private Activity activity() { return VideoFeedActivity.this; }
    }

    /**
     * Full-height card shown after the last video when showEnd is set; its button calls
     * refreshFeed, the same path as a pull.
     */
    private final class EndHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private final TextView button;

        EndHolder() {
            super(new FrameLayout(VideoFeedActivity.this));
            FrameLayout root = (FrameLayout) itemView;
            root.setBackgroundColor(Color.BLACK);
            LinearLayout col = new LinearLayout(VideoFeedActivity.this);
            col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER);
            col.setPadding(Ui.dp(VideoFeedActivity.this, 30), 0, Ui.dp(VideoFeedActivity.this, 30), 0);
            ImageView icon = new ImageView(VideoFeedActivity.this); icon.setImageResource(R.drawable.ic_video_play); icon.setColorFilter(Premium3D.PINK); col.addView(icon, new LinearLayout.LayoutParams(Ui.dp(VideoFeedActivity.this, 64), Ui.dp(VideoFeedActivity.this, 64)));
            title = Ui.text(VideoFeedActivity.this, "No more videos", 22, Color.WHITE, true); title.setGravity(Gravity.CENTER); title.setPadding(0, Ui.dp(VideoFeedActivity.this, 14), 0, 0); col.addView(title);
            subtitle = Ui.text(VideoFeedActivity.this, "Pull down to refresh", 12, ThemeColors.TEXT_SECONDARY); subtitle.setGravity(Gravity.CENTER); subtitle.setPadding(0, Ui.dp(VideoFeedActivity.this, 6), 0, 0); col.addView(subtitle);
            button = Ui.text(VideoFeedActivity.this, "REFRESH", 11, Color.WHITE, true); button.setGravity(Gravity.CENTER); button.setPadding(Ui.dp(VideoFeedActivity.this, 18), Ui.dp(VideoFeedActivity.this, 10), Ui.dp(VideoFeedActivity.this, 18), Ui.dp(VideoFeedActivity.this, 10));
            button.setBackground(StatusUi.vibrantBg(VideoFeedActivity.this, Premium3D.PINK, Premium3D.ORANGE, 16));
            button.setOnClickListener(v -> VideoFeedActivity.this.refreshFeed());
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
            blp.topMargin = Ui.dp(VideoFeedActivity.this, 16);
            col.addView(button, blp);
            root.addView(col, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -1);
            itemView.setLayoutParams(lp);
        }

        /**
         * emptyFeed picks the texts: no videos at all, or the end of a non-empty feed.
         */
        void bind(boolean emptyFeed) {
            title.setText(emptyFeed ? "No videos yet" : "No more videos");
            subtitle.setText(emptyFeed ? "Upload the first video" : "Pull down to refresh");
        }
    }
}
