/*
 * Runs the signed-in home screen: a fixed header of launcher buttons over a pull-to-refresh list
 * of feed posts, with a composer at the top of the list and a floating nav bar at the bottom. Feed
 * pages come from /api/posts using a server cursor and are merged into the shared posts list,
 * deduplicated by id. The first 20 posts are kept in SharedPreferences so the list can show before
 * the network answers. All network work runs on the single-thread io executor, and results return
 * to the UI thread through runOnUiThread. The loading, hasMore and nextCursor fields decide when a
 * refresh or the next page may start.
 */
package com.calvizo.ludo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements FeedComposerView.Listener, FeedPostView.Listener {
  /**
   * Sent as the limit query parameter on every feed request.
   */
  private static final int PAGE_SIZE = 10;
  /**
   * Request code that onActivityResult matches to route picked images to the composer.
   */
  private static final int REQ_IMAGES = 71;

  /**
   * One worker thread, so feed loads, uploads and post actions run one at a time in the order they
   * are submitted; shut down in onDestroy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Ordered feed rows that the adapter displays and cacheFeed saves; applyFeed keeps the ids
   * unique.
   */
  private final List<JSONObject> posts = new ArrayList<>();

  private FeedAdapter adapter;
  private FeedComposerView composer;
  private RecyclerView recycler;
  private SwipeRefreshLayout refresh;
  private TextView emptyView;

  /**
   * True while a feed request is in flight; loadFeed, loadMore, the scroll listener and the
   * refresh listener all check it so that feed requests never overlap.
   */
  private boolean loading;
  /**
   * Taken from the server's hasMore flag; once false, scrolling stops asking for pages until a
   * refresh sets it again.
   */
  private boolean hasMore = true;
  /**
   * Cursor for the next page; null means there is no page to ask for, and loadMore returns early.
   */
  private String nextCursor;
  /**
   * Makes the first onResume load the feed whatever the tab-switch flag says.
   */
  private boolean firstLoad = true;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // The session must be loaded before the login check; without a user the activity hands off to
    // AuthActivity and returns before building views, so adapter stays null, which onResume
    // checks.
    Session.load(this);
    if (!Session.isLoggedIn()) {
      startActivity(new Intent(this, AuthActivity.class));
      finish();
      return;
    }

    FrameLayout root = new FrameLayout(this);
    root.setBackground(Lux.background(this));
    root.setClipChildren(false);
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16), dp(16), dp(16), dp(5));
    header.setMinimumHeight(dp(54));
    header.addView(Ui.logo(this, 34));
    TextView title = text("WARA \u2022 HOME", 18, 0xFFFFFFFF, true);
    title.setSingleLine(true);
    title.setIncludeFontPadding(false);
    title.setLetterSpacing(0.06f);
    title.setPadding(dp(10), 0, 0, 0);
    title.setShadowLayer(dp(7), 0, 0, ThemeColors.withAlpha(ThemeColors.NEO_CYAN, 110));
    header.addView(title);
    // Zero-width view with weight 1 that takes the free space and pushes the buttons after it to
    // the right edge.
    header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    FrameLayout pk = StatusUi.iconCircle(this, R.drawable.ic_pk, Premium3D.GOLD, ThemeColors.RED_ERROR, 34, "PK Battle");
    pk.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, PkLobbyActivity.class)));
    LinearLayout.LayoutParams pkp = new LinearLayout.LayoutParams(dp(34), dp(34));
    pkp.rightMargin = dp(8);
    header.addView(pk, pkp);

    FrameLayout search = StatusUi.iconCircle(this, R.drawable.ic_search, Premium3D.CYAN, Premium3D.PURPLE, 34, "Search");
    search.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, VideoSearchActivity.class)));
    LinearLayout.LayoutParams sep = new LinearLayout.LayoutParams(dp(34), dp(34));
    sep.rightMargin = dp(8);
    header.addView(search, sep);

    // Compact premium Ludo launcher.
    FrameLayout ludo = new FrameLayout(this);
    GradientDrawable ludoBg = new GradientDrawable();
    ludoBg.setShape(GradientDrawable.OVAL);
    ludoBg.setColor(0xFF2A1B4A);
    ludoBg.setStroke(dp(1), Premium3D.GOLD);
    ludo.setBackground(ludoBg);
    ludo.setElevation(dp(7));
    ImageView ludoIcon = new ImageView(this);
    ludoIcon.setImageResource(R.drawable.ic_ludo);
    ludoIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    ludoIcon.setPadding(dp(3), dp(3), dp(3), dp(3));
    ludo.addView(ludoIcon, new FrameLayout.LayoutParams(-1, -1));
    ludo.setContentDescription("Ludo");
    Premium3D.press(ludo);
    ludo.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, LudoLobbyActivity.class)));
    LinearLayout.LayoutParams lep = new LinearLayout.LayoutParams(dp(34), dp(34));
    lep.rightMargin = dp(8);
    header.addView(ludo, lep);

    FrameLayout videos = StatusUi.iconCircle(this, R.drawable.ic_video_play, Premium3D.PINK, Premium3D.ORANGE, 36, "Short videos");
    videos.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, VideoFeedActivity.class)));
    header.addView(videos, new LinearLayout.LayoutParams(dp(36), dp(36)));

    FrameLayout headerHost = new FrameLayout(this);
    headerHost.setClipChildren(false);
    headerHost.setElevation(dp(12));
    headerHost.addView(header, new FrameLayout.LayoutParams(-1, -2));
    FrameLayout.LayoutParams headerLp =
        new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
    root.addView(headerHost, headerLp);

    // buildHeader runs here and assigns composer and emptyView, so those fields exist before any
    // later step uses them.
    adapter = new FeedAdapter(this, buildHeader(), this, Session.userId());
    recycler = new RecyclerView(this);
    recycler.setLayoutManager(new LinearLayoutManager(this));
    recycler.setAdapter(adapter);
    recycler.setClipToPadding(false);
    recycler.setPadding(dp(12), 0, dp(12), dp(20));
    // With no item animator, row updates from notifyPost and setPosts redraw without change
    // animations.
    recycler.setItemAnimator(null);
    recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView rv, int dx, int dy) {
        // Paging is considered only on downward scrolls, when no request is running and the server
        // reported more rows.
        if (dy <= 0 || loading || !hasMore) return;
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm == null) return;
        int last = lm.findLastVisibleItemPosition();
        // Loads ahead when the last visible row is within three of the end; for example with 12
        // adapter items, a last visible position of 9 or more calls loadMore.
        if (last >= adapter.getItemCount() - 3) loadMore();
      }
    });

    refresh = new SwipeRefreshLayout(this);
    refresh.setColorSchemeColors(ThemeColors.GOLD, ThemeColors.CYAN_BRIGHT, ThemeColors.NEO_PURPLE);
    refresh.addView(recycler, new ViewGroup.LayoutParams(-1, -1));
    refresh.setOnRefreshListener(() -> {
      // A pull during a load only stops the spinner, since loadFeed would return without doing
      // anything.
      if (loading) refresh.setRefreshing(false);
      else loadFeed(false);
    });
    FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(-1, -1, Gravity.TOP);
    // Starting guess for the header height; the layout listener and post callback below replace it
    // with the measured height.
    rlp.topMargin = dp(75);
    root.addView(refresh, rlp);

    LinearLayout nav = NavHelper.buildFloating(this, "Home");
    FrameLayout.LayoutParams nlp =
        new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
    root.addView(nav, nlp);
    // The header was added first, so it would draw under the list; moving it to the end of the
    // child order draws it on top.
    headerHost.bringToFront();

    setContentView(root);

    // Keeps the list's top margin equal to the header's real height; zero heights and unchanged
    // values are skipped so layout params are not reset on every layout pass.
    headerHost.addOnLayoutChangeListener((v, l, t, r, bottom, ol, ot, orr, ob) -> {
      int height = Math.max(0, bottom - t);
      if (height <= 0 || rlp.topMargin == height) return;
      rlp.topMargin = height;
      refresh.setLayoutParams(rlp);
    });
    // Runs after the first layout pass and applies the height if the listener did not already set
    // it.
    headerHost.post(() -> {
      int h = headerHost.getHeight();
      if (h > 0 && rlp.topMargin != h) {
        rlp.topMargin = h;
        refresh.setLayoutParams(rlp);
      }
    });
    // Cached posts appear at once; the network load starts later in onResume.
    restoreFeedCache();
  }

  /**
   * Builds the list header: composer, a FEED label and emptyView, which shows loading, empty or
   * error text in place of rows.
   */
  private View buildHeader() {
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.VERTICAL);
    header.setClipChildren(false);
    composer = new FeedComposerView(this, this);
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, -2);
    clp.bottomMargin = dp(12);
    header.addView(composer, clp);
    TextView label = text("FEED", 11, ThemeColors.GOLD_BRIGHT, true);
    label.setLetterSpacing(0.16f);
    label.setPadding(dp(6), dp(16), dp(5), dp(7));
    header.addView(label);
    emptyView = text("Loading feed...", 14, ThemeColors.TEXT_MUTED);
    emptyView.setPadding(dp(5), dp(8), dp(5), dp(8));
    header.addView(emptyView);
    return header;
  }

  private LinearLayout ludoCard() {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(dp(10), dp(10), dp(10), dp(10));
    card.setBackground(ApiClient.roundCard(ThemeColors.CARD_NAVY, dp(18)));
    card.setContentDescription("Open Ludo");
    card.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, LudoLobbyActivity.class)));
    Premium3D.press(card);
    ImageView dice = new ImageView(this);
    dice.setImageResource(R.drawable.ic_ludo);
    dice.setContentDescription("Ludo");
    card.addView(dice, new LinearLayout.LayoutParams(dp(52), dp(52)));
    LinearLayout wrap = new LinearLayout(this);
    wrap.setClipChildren(false);
    wrap.addView(card, new LinearLayout.LayoutParams(dp(72), dp(72)));
    return wrap;
  }

  /**
   * Fills posts from the saved JSON array, skipping entries that are not objects; a missing or
   * unparsable cache leaves the feed empty until the network load.
   */
  private void restoreFeedCache() {
    try {
      String cached = getSharedPreferences("wara_cache", MODE_PRIVATE)
              .getString("home_feed", null);
      if (cached == null) return;
      JSONArray arr = new JSONArray(cached);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject post = arr.optJSONObject(i);
        if (post != null) posts.add(post);
      }
      adapter.setPosts(posts);
      updateEmpty();
    } catch (Exception ignored) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A focused EditText (for example the composer) would keep the keyboard up on return, so focus
    // is cleared and the keyboard is hidden.
    View focused = getCurrentFocus();
    if (focused instanceof EditText) {
      focused.clearFocus();
      InputMethodManager imm =
          (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
    // Null only when onCreate redirected to login, in which case there is nothing to refresh.
    if (adapter == null) return;
    Session.load(this);
    // The tab-switch flag is consumed on every resume, so a stale flag cannot skip a later reload;
    // returns flagged as tab switches keep the current list, and every other resume reloads.
    boolean tabReturn = NavHelper.consumeTabSwitch();
    if (firstLoad) {
      firstLoad = false;
      loadFeed(false);
    } else if (!tabReturn) {
      loadFeed(false);
    }
  }

  /**
   * append=false reloads the first page and replaces the list; append=true fetches the page after
   * nextCursor and adds to it.
   */
  private void loadFeed(boolean append) {
    if (loading) {
      // A refresh that arrives while a load is running only turns off the spinner it just started.
      if (!append) refresh.setRefreshing(false);
      return;
    }
    loading = true;
    if (!append) refresh.setRefreshing(true);
    final String cursor = append ? nextCursor : null;
    io.execute(() -> {
      // Builds e.g. /api/posts?limit=10 for a refresh, or /api/posts?limit=10&cursor=abc when
      // appending with cursor abc.
      String path = "/api/posts?limit=" + PAGE_SIZE + (cursor == null ? "" : "&cursor=" + cursor);
      String response = ApiClient.get(path);
      JSONObject data = null;
      JSONArray arr = null;
      try {
        // A null response is parsed as {}, which has no posts array and so falls into the failure
        // branch below.
        data = new JSONObject(response == null ? "{}" : response);
        arr = data.optJSONArray("posts");
      } catch (Exception ignored) {
      }
      // Failure path: clears loading state but leaves hasMore and nextCursor unchanged, so a later
      // scroll or pull can retry the same page.
      if (arr == null) {
        boolean hadRows = !posts.isEmpty();
        runOnUiThread(() -> {
          loading = false;
          refresh.setRefreshing(false);
          adapter.setLoadingMore(false);
          // The error text is shown only when no rows are visible; otherwise the existing list
          // stays as it is.
          if (!hadRows) {
            emptyView.setText("Could not load feed. Pull to refresh.");
            emptyView.setVisibility(View.VISIBLE);
          }
          if (append) ApiClient.toast(this, "Could not load more posts");
        });
        return;
      }
      final List<JSONObject> incoming = new ArrayList<>();
      for (int i = 0; i < arr.length(); i++) {
        JSONObject post = arr.optJSONObject(i);
        if (post != null) incoming.add(post);
      }
      // A missing nextCursor becomes an empty string, which applyFeed turns into null to stop
      // paging.
      final boolean more = data.optBoolean("hasMore", false);
      final String next = data.optString("nextCursor", "");
      runOnUiThread(() -> applyFeed(append, incoming, more, next));
    });
  }

  /**
   * Runs on the UI thread and is the only place a successful feed response changes posts, hasMore
   * and nextCursor.
   */
  private void applyFeed(boolean append, List<JSONObject> incoming, boolean more, String cursor) {
    loading = false;
    refresh.setRefreshing(false);
    adapter.setLoadingMore(false);
    // A refresh starts from an empty list, so rows removed on the server disappear.
    if (!append) posts.clear();
    // The seen set starts with the ids already in posts, so an appended page cannot add them
    // again; posts with an empty id are dropped. Example: existing a,b and incoming b,c,"" add
    // only c.
    Set<String> seen = new HashSet<>();
    for (JSONObject post : posts) seen.add(post.optString("id", ""));
    for (JSONObject post : incoming) {
      String id = post.optString("id", "");
      if (!id.isEmpty() && !seen.contains(id)) {
        seen.add(id);
        posts.add(post);
      }
    }
    hasMore = more;
    nextCursor = cursor == null || cursor.isEmpty() ? null : cursor;
    adapter.setPosts(posts);
    updateEmpty();
    // Only refreshes rewrite the cache, so appended pages do not change it here.
    if (!append) cacheFeed();
  }

  private void loadMore() {
    // Also needs a cursor, because an appended request without one would fetch the first page
    // again.
    if (loading || !hasMore || nextCursor == null) return;
    // Shows the adapter's loading row before the request; applyFeed and the failure path both turn
    // it off.
    adapter.setLoadingMore(true);
    loadFeed(true);
  }

  private void updateEmpty() {
    if (emptyView == null) return;
    if (posts.isEmpty()) {
      // With no posts, the text depends on whether a request is still running.
      emptyView.setText(loading ? "Loading feed..." : "No posts yet. Be the first to share!");
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Saves at most the first 20 posts; apply writes in the background and any error is ignored.
   */
  private void cacheFeed() {
    try {
      JSONArray arr = new JSONArray();
      int max = Math.min(20, posts.size());
      for (int i = 0; i < max; i++) arr.put(posts.get(i));
      getSharedPreferences("wara_cache", MODE_PRIVATE)
              .edit()
              .putString("home_feed", arr.toString())
              .apply();
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onPickImages() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    // Lets the picker return several images; the composer reads them from the result intent.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(intent, REQ_IMAGES);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Cancelled picks and other request codes are ignored.
    if (request == REQ_IMAGES && result == RESULT_OK) composer.addPickedImages(data);
  }

  @Override
  public void onSubmit(String content, List<Uri> images) {
    // A post needs text that is not blank or at least one image; text is sent untrimmed.
    if ((content == null || content.trim().isEmpty()) && (images == null || images.isEmpty())) {
      ApiClient.toast(this, "Write something or add a photo");
      return;
    }
    composer.setBusy(true);
    io.execute(() -> {
      // A one-element array, because locals used by the lambdas must be effectively final but the
      // upload loop still has to record an error.
      String[] error = new String[1];
      JSONArray imageUrls = new JSONArray();
      if (images != null) {
        // Images upload one after another on the io thread; the first failure stops the loop and
        // nothing is posted, so URLs uploaded before it are not sent.
        for (Uri uri : images) {
          String url = uploadImage(uri);
          if (url == null) {
            error[0] = "Could not upload a photo (max 4MB)";
            break;
          }
          imageUrls.put(url);
        }
      }
      if (error[0] != null) {
        runOnUiThread(() -> {
          composer.setBusy(false);
          ApiClient.toast(this, error[0]);
        });
        return;
      }
      try {
        JSONObject body = new JSONObject();
        body.put("content", content);
        // imageUrls is included only when at least one upload succeeded.
        if (imageUrls.length() > 0) body.put("imageUrls", imageUrls);
        String response = ApiClient.post("/api/posts", body);
        JSONObject data = new JSONObject(response == null ? "{}" : response);
        JSONObject post = data.optJSONObject("post");
        runOnUiThread(() -> {
          composer.setBusy(false);
          if (post != null) {
            composer.clear();
            // The server's post object is put first in the list and the cache is rewritten.
            posts.add(0, post);
            adapter.setPosts(posts);
            updateEmpty();
            cacheFeed();
            recycler.scrollToPosition(1);
            ApiClient.toast(this, "Posted!");
          } else {
            ApiClient.toast(this, "Could not post. Try again.");
          }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          composer.setBusy(false);
          ApiClient.toast(this, "Could not post. Try again.");
        });
      }
    });
  }

  /**
   * Returns the hosted URL for one image, or null on any failure, which onSubmit treats as an
   * upload error.
   */
  private String uploadImage(Uri uri) {
    if (uri == null) return null;
    try {
      String mime = getContentResolver().getType(uri);
      // Falls back to image/jpeg when the content resolver reports no type.
      if (mime == null) mime = "image/jpeg";
      InputStream in = getContentResolver().openInputStream(uri);
      if (in == null) return null;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int total = 0;
      int count;
      while ((count = in.read(buffer)) != -1) {
        total += count;
        // Aborts once more than 4 MiB (4194304 bytes) has been read; the check runs after each 8
        // KB chunk, before that chunk is buffered.
        if (total > 4 * 1024 * 1024) {
          in.close();
          return null;
        }
        output.write(buffer, 0, count);
      }
      in.close();
      // The bytes are sent inline as a data URL such as data:image/png;base64,... with no line
      // breaks.
      String dataUrl = "data:" + mime + ";base64,"
              + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
      JSONObject body = new JSONObject();
      body.put("data", dataUrl);
      String response = ApiClient.post("/api/upload", body);
      JSONObject data = new JSONObject(response == null ? "{}" : response);
      String url = data.optString("url", "");
      // An empty or missing url field counts as failure.
      return url.isEmpty() ? null : url;
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void onLike(FeedPostView row, JSONObject post, boolean liked) {
    if (post == null) return;
    String id = post.optString("id", "");
    if (id.isEmpty()) return;
    boolean before = post.optBoolean("liked");
    int beforeCount = post.optInt("likes", 0);
    // Example: liked=false with 5 likes, tapped to like, shows 6; if the requested state already
    // matches, the count is unchanged, and unliking at 0 stays at 0.
    int optimistic = before == liked ? beforeCount
            : Math.max(0, beforeCount + (liked ? 1 : -1));
    try {
      post.put("liked", liked);
      post.put("likes", optimistic);
    } catch (Exception ignored) {
    }
    // The adapter holds the same JSONObject, so changing it and calling notifyPost redraws the
    // row.
    adapter.notifyPost(id);
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("liked", liked);
        String response = ApiClient.post("/api/posts/" + id + "/like", body);
        JSONObject data = new JSONObject(response == null ? "{}" : response);
        // A response without ok=true is turned into an exception so the catch restores the earlier
        // state.
        if (!data.optBoolean("ok", false)) throw new Exception("like failed");
        int likes = data.optInt("likes", optimistic);
        boolean nowLiked = data.optBoolean("liked", liked);
        runOnUiThread(() -> {
          try {
            post.put("liked", nowLiked);
            post.put("likes", likes);
          } catch (Exception ignored) {
          }
          adapter.notifyPost(id);
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          try {
            post.put("liked", before);
            post.put("likes", beforeCount);
          } catch (Exception ignored) {
          }
          adapter.notifyPost(id);
        });
      }
    });
  }

  @Override
  public void onSave(FeedPostView row, JSONObject post) {
    if (post == null) return;
    String id = post.optString("id", "");
    if (id.isEmpty()) return;
    io.execute(() -> {
      try {
        String response = ApiClient.post("/api/posts/" + id + "/save", new JSONObject());
        JSONObject data = new JSONObject(response == null ? "{}" : response);
        if (!data.optBoolean("ok", false)) throw new Exception("save failed");
        boolean saved = data.optBoolean("saved", false);
        runOnUiThread(() -> {
          try {
            post.put("saved", saved);
          } catch (Exception ignored) {
          }
          adapter.notifyPost(id);
          ApiClient.toast(this, saved ? "Saved" : "Removed");
        });
      } catch (Exception e) {
        runOnUiThread(() -> ApiClient.toast(this, "Could not update save"));
      }
    });
  }

  @Override
  public void onComments(FeedPostView row, JSONObject post) {
    if (post == null) return;
    String id = post.optString("id", "");
    if (id.isEmpty()) return;
    Intent intent = new Intent(this, CommentsActivity.class);
    intent.putExtra("postId", id);
    intent.putExtra("postPreview", post.optString("content", ""));
    startActivity(intent);
  }

  @Override
  public void onShare(FeedPostView row, JSONObject post) {
    if (post == null) return;
    String content = post.optString("content", "");
    String name = post.optString("name", "WARA User");
    // Builds text such as "WARA post by <name>:\n<content>", leaving out the colon and body when
    // the content is empty.
    String text = "WARA post by " + name + (content.isEmpty() ? "" : ":\n" + content);
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(intent, "Share post"));
  }

  @Override
  public void onGift(FeedPostView row, JSONObject post) {
    if (post == null) return;
    // Passes this activity's io executor so the gift flow's work shares the same queue.
    UserGiftFlow.open(this, post.optString("userId", ""),
        post.optString("name", "User"), io);
  }

  @Override
  public void onOpenProfile(FeedPostView row, JSONObject post) {
    if (post == null) return;
    String userId = post.optString("userId", "");
    if (userId.isEmpty()) return;
    Intent intent = new Intent(this, ProfileActivity.class);
    intent.putExtra("userId", userId);
    startActivity(intent);
  }

  @Override
  public void onEdit(FeedPostView row, JSONObject post) {
    if (post == null) return;
    Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    LinearLayout card = dialogCard(Premium3D.PURPLE, Premium3D.PINK, 350);
    card.addView(dialogTitle(6, "Edit Caption", "Update your post caption"));
    EditText input = new EditText(this);
    input.setText(post.optString("content", ""));
    input.setSelection(input.getText().length());
    input.setTextColor(0xFFFFFFFF);
    input.setHintTextColor(ThemeColors.TEXT_MUTED);
    input.setHint("Write a caption...");
    input.setTextSize(15);
    input.setMinLines(3);
    input.setMaxLines(6);
    input.setGravity(Gravity.TOP | Gravity.START);
    input.setPadding(dp(14), dp(12), dp(14), dp(12));
    input.setBackground(Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.CYAN, 16));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(112));
    lp.topMargin = dp(14);
    card.addView(input, lp);
    LinearLayout buttons = new LinearLayout(this);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    buttons.setPadding(0, dp(16), 0, 0);
    TextView cancel = Premium3D.pill(this, "CANCEL", Premium3D.PURPLE, Premium3D.CYAN, false);
    cancel.setOnClickListener(v -> dialog.dismiss());
    buttons.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
    TextView save = Premium3D.pill(this, "SAVE", Premium3D.GOLD, Premium3D.PURPLE, true);
    save.setOnClickListener(v -> {
      // The caption is trimmed, and a blank one keeps the dialog open with a toast.
      String content = input.getText().toString().trim();
      if (content.isEmpty()) {
        ApiClient.toast(this, "Caption cannot be empty");
        return;
      }
      dialog.dismiss();
      saveCaption(post, content);
    });
    LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, dp(48), 1);
    sl.leftMargin = dp(9);
    buttons.addView(save, sl);
    card.addView(buttons);
    showFeedDialog(dialog, card);
  }

  /**
   * Sends a PATCH and, on success, copies the server's caption, falling back to the local text,
   * into the shared post object.
   */
  private void saveCaption(JSONObject post, String content) {
    String id = post.optString("id", "");
    if (id.isEmpty()) return;
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("content", content);
        String response = ApiClient.patch("/api/posts/" + id, body);
        JSONObject data = new JSONObject(response == null ? "{}" : response);
        JSONObject updated = data.optJSONObject("post");
        // A response without a post object is treated as failure, so the caption stays unchanged.
        if (updated == null) throw new Exception("edit failed");
        runOnUiThread(() -> {
          try {
            post.put("content", updated.optString("content", content));
            // editedAt is copied only when the response has it and it is not JSON null.
            if (!updated.isNull("editedAt")) post.put("editedAt", updated.opt("editedAt"));
          } catch (Exception ignored) {
          }
          adapter.notifyPost(id);
          cacheFeed();
          ApiClient.toast(this, "Caption updated");
        });
      } catch (Exception e) {
        runOnUiThread(() -> ApiClient.toast(this, "Could not edit caption"));
      }
    });
  }

  @Override
  public void onDelete(FeedPostView row, JSONObject post) {
    if (post == null) return;
    Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    LinearLayout card = dialogCard(ThemeColors.RED_ERROR, Premium3D.PINK, 330);
    PremiumIcons icon = new PremiumIcons(this);
    icon.setIcon(7);
    FrameLayout iconBadge = new FrameLayout(this);
    iconBadge.setBackground(Premium3D.glassBg(this, ThemeColors.RED_ERROR, Premium3D.PINK, 38));
    iconBadge.addView(icon, new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));
    LinearLayout.LayoutParams ib = new LinearLayout.LayoutParams(dp(76), dp(76), 1);
    ib.topMargin = dp(2);
    card.addView(iconBadge, ib);
    TextView title = text("Delete this post?", 20, 0xFFFFFFFF, true);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
    tp.topMargin = dp(14);
    card.addView(title, tp);
    TextView message = text("This cannot be undone. The post will be permanently removed.", 12.5f,
            ThemeColors.TEXT_SECONDARY);
    message.setGravity(Gravity.CENTER);
    message.setPadding(dp(4), dp(7), dp(4), dp(4));
    card.addView(message);
    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(0, dp(16), 0, 0);
    TextView cancel = Premium3D.pill(this, "CANCEL", Premium3D.PURPLE, Premium3D.CYAN, false);
    cancel.setOnClickListener(v -> dialog.dismiss());
    actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
    TextView delete = Premium3D.pill(this, "DELETE", ThemeColors.RED_ERROR, Premium3D.PINK, true);
    delete.setOnClickListener(v -> {
      dialog.dismiss();
      deletePost(post);
    });
    LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, dp(48), 1);
    dl.leftMargin = dp(9);
    actions.addView(delete, dl);
    card.addView(actions);
    showFeedDialog(dialog, card);
  }

  private void deletePost(JSONObject post) {
    String id = post.optString("id", "");
    if (id.isEmpty()) return;
    io.execute(() -> {
      try {
        String response = ApiClient.delete("/api/posts/" + id);
        JSONObject data = new JSONObject(response == null ? "{}" : response);
        if (!data.optBoolean("ok", false)) throw new Exception("delete failed");
        runOnUiThread(() -> {
          // posts.remove matches this exact object, because JSONObject does not override equals;
          // the adapter is then told by id and given the updated list.
          posts.remove(post);
          adapter.removePost(id);
          adapter.setPosts(posts);
          updateEmpty();
          cacheFeed();
          ApiClient.toast(this, "Post deleted");
        });
      } catch (Exception e) {
        runOnUiThread(() -> ApiClient.toast(this, "Could not delete post"));
      }
    });
  }

  @Override
  public void onReport(FeedPostView row, JSONObject post) {
    if (post == null) return;
    Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    LinearLayout card = dialogCard(Premium3D.ORANGE, Premium3D.GOLD, 350);
    card.addView(dialogTitle(8, "Report Post", "Choose a reason for the report"));
    // reasons and colors are parallel arrays read with the same index, so they must stay the same
    // length.
    String[] reasons = {"Spam", "Harassment", "Inappropriate content", "False information"};
    int[] colors = {Premium3D.ORANGE, Premium3D.PINK, Premium3D.PURPLE, Premium3D.CYAN};
    for (int i = 0; i < reasons.length; i++) {
      // Copied into a local so each option's click lambda keeps its own reason.
      String reason = reasons[i];
      TextView option = text(reasons[i], 14, 0xFFFFFFFF, true);
      option.setGravity(Gravity.CENTER_VERTICAL);
      option.setMinimumHeight(dp(48));
      option.setPadding(dp(14), 0, dp(14), 0);
      option.setBackground(Premium3D.glassBg(this, colors[i], Premium3D.PURPLE, 14));
      Premium3D.press(option);
      option.setOnClickListener(v -> {
        dialog.dismiss();
        sendReport(post, reason);
      });
      LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, dp(48));
      olp.topMargin = dp(7);
      card.addView(option, olp);
    }
    TextView cancel = Premium3D.pill(this, "CANCEL", Premium3D.PURPLE, Premium3D.CYAN, false);
    cancel.setOnClickListener(v -> dialog.dismiss());
    LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, dp(46));
    clp.topMargin = dp(14);
    card.addView(cancel, clp);
    showFeedDialog(dialog, card);
  }

  private void sendReport(JSONObject post, String reason) {
    String id = post.optString("id", "");
    if (id.isEmpty()) return;
    io.execute(() -> {
      try {
        JSONObject body = new JSONObject();
        body.put("reason", reason);
        String response = ApiClient.post("/api/posts/" + id + "/report", body);
        JSONObject data = new JSONObject(response == null ? "{}" : response);
        if (!data.optBoolean("ok", false)) throw new Exception("report failed");
        runOnUiThread(() -> ApiClient.toast(this, "Report sent"));
      } catch (Exception e) {
        runOnUiThread(() -> ApiClient.toast(this, "Could not send report"));
      }
    });
  }

  /**
   * Builds the centred card used by the edit, delete and report dialogs.
   */
  private LinearLayout dialogCard(int accent, int accent2, int maxDpWidth) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(20), dp(20), dp(20), dp(20));
    card.setBackground(Premium3D.glassBg(this, accent, accent2, 24));
    card.setElevation(dp(18));
    card.setCameraDistance(dp(2800));
    // A clickable card takes its own taps, so they do not reach the surface's dismiss listener in
    // showFeedDialog.
    card.setClickable(true);
    // Width is the smaller of maxDpWidth and the screen width minus 42dp; for example at density 2
    // on a 720px screen, min(700, 636) gives 636px.
    int width = Math.min(dp(maxDpWidth), getResources().getDisplayMetrics().widthPixels - dp(42));
    card.setLayoutParams(new FrameLayout.LayoutParams(width, -2, Gravity.CENTER));
    return card;
  }

  private LinearLayout dialogTitle(int icon, String title, String subtitle) {
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    PremiumIcons iconView = new PremiumIcons(this);
    iconView.setIcon(icon);
    row.addView(iconView, new LinearLayout.LayoutParams(dp(30), dp(30)));
    LinearLayout text = new LinearLayout(this);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(dp(11), 0, 0, 0);
    text.addView(text(title, 18, 0xFFFFFFFF, true));
    TextView sub = text(subtitle, 11.5f, ThemeColors.TEXT_SECONDARY);
    sub.setPadding(0, dp(2), 0, 0);
    text.addView(sub);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    return row;
  }

  /**
   * Puts the card on a full-window surface where a tap outside the card dismisses the dialog, then
   * animates the card in.
   */
  private void showFeedDialog(Dialog dialog, LinearLayout card) {
    FrameLayout surface = new FrameLayout(this);
    surface.setBackgroundColor(0xD9000000);
    surface.setOnClickListener(v -> dialog.dismiss());
    surface.addView(card);
    dialog.setContentView(surface);
    dialog.setCancelable(true);
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background lets the surface colour and the window dim show instead of
      // the default dialog frame.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(-1, -2);
      window.setDimAmount(0.72f);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    dialog.show();
    // The card starts hidden, 0.9 scale and 12dp lower after show(), and then animates to its
    // normal state with a slight overshoot.
    card.setAlpha(0f);
    card.setScaleX(0.9f);
    card.setScaleY(0.9f);
    card.setTranslationY(dp(12));
    card.animate().alpha(1).scaleX(1).scaleY(1).translationY(0)
        .setDuration(230).setInterpolator(new OvershootInterpolator(1.5f)).start();
  }

  private TextView section(String value) {
    TextView v = text(value, 13, ThemeColors.GOLD, true);
    v.setPadding(dp(5), dp(14), dp(5), dp(6));
    return v;
  }

  private TextView text(String value, float size, int color) {
    return text(value, size, color, false);
  }

  private TextView text(String value, float size, int color, boolean bold) {
    TextView v = new TextView(this);
    v.setText(value);
    v.setTextSize(size);
    v.setTextColor(color);
    if (bold) v.setTypeface(null, Typeface.BOLD);
    return v;
  }

  private LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, -2, 1);
  }

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts the running task and drops queued ones, so pending network actions
    // from this screen do not run.
    io.shutdownNow();
  }
}
