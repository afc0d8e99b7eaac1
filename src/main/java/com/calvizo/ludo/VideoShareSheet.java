/*
 * Presents a dialog of four share actions for one video (send in a chat, copy a link, toggle a
 * repost, share to other apps) and carries each out against the server. Each action dismisses the
 * dialog and queues its network calls on a one-thread executor, so the sheet's tasks run in the
 * order they are queued. Each task posts its outcome back with runOnUiThread as a toast and, where
 * counts change, a Listener callback. The video JSONObject is read but never written here. The
 * external share may download the video into the cache and hand it out through a FileProvider URI.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoShareSheet {
    /**
     * Callbacks run on the UI thread with values taken from server replies: onShared gets the new
     * share total, onReposted the repost state and total.
     */
    interface Listener {
        void onShared(int count);
        void onReposted(boolean active, int count);
    }

    private final Activity activity;
    private final JSONObject video;
    private final Listener listener;
    private final ExecutorService io = newIoExecutor();

    /**
     * One core thread with an unbounded queue serializes every task of the sheet; allowing the
     * core thread to time out lets it end after 30 seconds idle, so an idle sheet keeps no thread
     * alive.
     */
    private static ExecutorService newIoExecutor() {
        ThreadPoolExecutor ex = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        ex.allowCoreThreadTimeOut(true);
        return ex;
    }

    VideoShareSheet(Activity activity, JSONObject video, Listener listener) {
        this.activity = activity;
        this.video = video;
        this.listener = listener;
    }

    /**
     * Builds a header with a close button and a column of four action rows, shows the dialog, then
     * dims and resizes its window.
     */
    void show() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackground(Premium3D.glassBg(activity, Premium3D.CYAN, Premium3D.PURPLE, 26f));
        card.setElevation(dp(14));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(StatusUi.iconCircle(activity, R.drawable.ic_nav_messages, Premium3D.CYAN, Premium3D.BLUE, 38, "Share"), new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(10), 0, 0, 0);
        titles.addView(Ui.text(activity, "Share video", 18, Color.WHITE, true));
        titles.addView(Ui.text(activity, "Send, copy link or share outside", 11, Lux.alpha(Color.WHITE, 190)));
        head.addView(titles, Ui.weight());
        FrameLayout close = StatusUi.iconCircle(activity, R.drawable.ic_status_close, Premium3D.PURPLE, Premium3D.PINK, 34, "Close");
        close.setOnClickListener(v -> dialog.dismiss());
        head.addView(close, new LinearLayout.LayoutParams(dp(34), dp(34)));
        card.addView(head);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(0, dp(12), 0, 0);
        addAction(grid, R.drawable.ic_nav_messages, "Send in WaraChat chat", "Choose a friend", Premium3D.GREEN, Premium3D.TEAL, v -> { dialog.dismiss(); pickChat(); });
        addAction(grid, R.drawable.ic_status_globe, "Copy video link", publicOnlyText(), Premium3D.CYAN, Premium3D.BLUE, v -> { dialog.dismiss(); copyLink(); });
        // The label follows the video's current reposted flag, false when absent, so the same row
        // either adds or removes the repost.
        addAction(grid, R.drawable.ic_repost, video.optBoolean("reposted") ? "Remove repost" : "Repost to followers", "Original creator credited", Premium3D.PINK, Premium3D.ORANGE, v -> { dialog.dismiss(); repost(); });
        addAction(grid, R.drawable.ic_share, "Share outside WaraChat", "WhatsApp, Telegram, Facebook, Instagram...", Premium3D.PURPLE, Premium3D.PINK, v -> { dialog.dismiss(); shareExternal(); });
        card.addView(grid);

        dialog.setContentView(card);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // getWindow can return null, in which case the dialog keeps its default window look and
        // size.
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the card's rounded glass background
            // visible; dimAmount 0.62 darkens the screen behind once FLAG_DIM_BEHIND is set.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.62f;
            window.setAttributes(attrs);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Width is the smaller of 94% of the screen's pixel width and dp(440): on a 1000 px
            // wide screen that is 940 px unless dp(440) is less; height follows the content.
            int w = Math.min((int) (dm.widthPixels * 0.94f), dp(440));
            window.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Adds one tappable row of a gradient icon circle in c1 and c2, a bold title over a dimmer
     * subtitle, and the given click handler, with a top margin of dp(8).
     */
    private void addAction(LinearLayout parent, int icon, String title, String subtitle, int c1, int c2, View.OnClickListener click) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(9), dp(10), dp(9));
        row.setBackground(StatusUi.vibrantBg(activity, c1, c2, 18f));
        row.setElevation(dp(5));
        Premium3D.press(row);
        row.addView(StatusUi.iconCircle(activity, icon, c1, c2, 38, title), new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(10), 0, 0, 0);
        col.addView(Ui.text(activity, title, 13.5f, Color.WHITE, true));
        col.addView(Ui.text(activity, subtitle, 10.5f, Lux.alpha(Color.WHITE, 195)));
        row.addView(col, Ui.weight());
        row.setOnClickListener(click);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the parent's width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(8);
        parent.addView(row, lp);
    }

    /**
     * A missing privacy value counts as public, the same default shareExternal uses.
     */
    private String publicOnlyText() {
        return "public".equals(video.optString("privacy", "public")) ? "Watch page for external apps" : "Private/Friends video — chat only";
    }

    /**
     * Loads the friend list off the UI thread and shows it as a picker; choosing an entry passes
     * that friend's id to sendToChat.
     */
    private void pickChat() {
        io.execute(() -> {
            try {
                JSONObject res = VideoApi.get("/api/friends");
                JSONArray arr = res.optJSONArray("friends");
                // names and ids are filled together and null entries are skipped for both, so the
                // index w the picker reports points at the matching id.
                List<String> names = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject f = arr.optJSONObject(i);
                        if (f == null) continue;
                        names.add(f.optString("name", "User") + "  ·  ID " + f.optString("userIdNum", ""));
                        ids.add(f.optString("id", ""));
                    }
                }
                activity.runOnUiThread(() -> {
                    // An absent friends array, an empty one, or one holding only null entries all
                    // end here without a dialog.
                    if (names.isEmpty()) {
                        ApiClient.toast(activity, "No friends to share with");
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Send video to")
                            .setItems(names.toArray(new String[0]), (d, w) -> sendToChat(ids.get(w)))
                            .setNegativeButton("Cancel", null)
                            .show();
                });
            } catch (Exception e) {
                // Any failure of the request or of parsing lands here, and no picker is shown.
                activity.runOnUiThread(() -> ApiClient.toast(activity, "Could not load friends"));
            }
        });
    }

    /**
     * Runs three requests in order: a chat share token for this friend, the message carrying the
     * video, then the share count. If the token reply has no path, its error text or a fixed
     * fallback is thrown and shown as the toast, and neither later request is sent.
     */
    private void sendToChat(String userId) {
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("channel", "chat");
                body.put("targetUserId", userId);
                JSONObject share = VideoApi.post("/api/videos/" + video.optString("id") + "/share-token", body);
                String path = share.optString("path", "");
                if (path.isEmpty()) throw new Exception(share.optString("error", "Share failed"));
                JSONObject md = new JSONObject();
                md.put("videoId", video.optString("id"));
                md.put("shareToken", share.optString("token", ""));
                // The title falls back to the caption, then to the word Video.
                md.put("videoTitle", video.optString("title", video.optString("caption", "Video")));
                md.put("creatorName", VideoApi.name(video));
                // The thumbnail path is built from the same token the message carries as
                // shareToken.
                md.put("thumbPath", "/api/videos/share/" + share.optString("token") + "/thumb");
                md.put("durationMs", video.optLong("durationMs", 0));
                JSONObject msg = new JSONObject();
                msg.put("receiverId", userId);
                msg.put("content", "");
                msg.put("mediaUrl", path);
                msg.put("mediaType", "video");
                msg.put("data", md);
                // Appending the current time gives each send of the same video a distinct
                // clientKey.
                msg.put("clientKey", "video_" + video.optString("id") + "_" + System.currentTimeMillis());
                VideoApi.post("/api/messages", msg);
                JSONObject countBody = new JSONObject();
                countBody.put("channel", "chat");
                countBody.put("targetUserId", userId);
                JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/share", countBody);
                activity.runOnUiThread(() -> {
                    // The listener gets the shares value of the count reply, or 0 when that field
                    // is absent.
                    if (listener != null) listener.onShared(res.optInt("shares", 0));
                    ApiClient.toast(activity, "Video sent in chat");
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> ApiClient.toast(activity, e.getMessage() == null ? "Could not share video" : e.getMessage()));
            }
        });
    }

    /**
     * Requests a link share token, joins the server base URL with the returned watchPath, puts the
     * URL on the clipboard and then records a link share.
     */
    private void copyLink() {
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("channel", "link");
                JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/share-token", body);
                String watch = res.optString("watchPath", "");
                // The server's error text, or the fallback, becomes the exception message shown in
                // the toast.
                if (watch.isEmpty()) throw new Exception(res.optString("error", "Link unavailable"));
                String url = ServerConfig.baseUrl() + watch;
                activity.runOnUiThread(() -> {
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("WaraChat video", url));
                    // countShare runs on the UI thread here and queues its request on io, so the
                    // count is sent only after the clipboard is set.
                    countShare("link");
                    ApiClient.toast(activity, "Link copied");
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> ApiClient.toast(activity, e.getMessage() == null ? "Only public videos have links" : e.getMessage()));
            }
        });
    }

    /**
     * Non-public videos are refused before any request. For public ones a link token is fetched,
     * the video may be downloaded, and a system chooser opens with either the file plus link or
     * the link alone.
     */
    private void shareExternal() {
        if (!"public".equals(video.optString("privacy", "public"))) {
            ApiClient.toast(activity, "Private/Friends video can only be sent in chat");
            return;
        }
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("channel", "link");
                JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/share-token", body);
                String watch = res.optString("watchPath", "");
                if (watch.isEmpty()) throw new Exception("Link unavailable");
                String url = ServerConfig.baseUrl() + watch;
                File file = null;
                // downloadEnabled defaults to true; when false the file stays null and only the
                // link is shared. The download runs on the io thread, so the chooser opens only
                // after it finishes or fails.
                if (video.optBoolean("downloadEnabled", true)) file = downloadVideo(video.optString("id"), token());
                File shareFile = file;
                activity.runOnUiThread(() -> {
                    // The share is counted as soon as the chooser opens, whether or not the user
                    // then picks an app.
                    countShare("other");
                    Intent send = new Intent(Intent.ACTION_SEND);
                    // A null or empty file falls back to a plain-text share of the title and watch
                    // URL.
                    if (shareFile != null && shareFile.length() > 0) {
                        // The authority must match a FileProvider declared for this package, and
                        // the cache share folder must be among its paths, otherwise getUriForFile
                        // throws IllegalArgumentException.
                        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shareFile);
                        send.setType("video/mp4");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        // Lets the receiving app read the content URI, which it could not open
                        // otherwise.
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        send.putExtra(Intent.EXTRA_SUBJECT, video.optString("title", "WaraChat video"));
                        send.putExtra(Intent.EXTRA_TEXT, video.optString("title", "Watch this video") + "\n" + url);
                    } else {
                        send.setType("text/plain");
                        send.putExtra(Intent.EXTRA_SUBJECT, video.optString("title", "WaraChat video"));
                        send.putExtra(Intent.EXTRA_TEXT, video.optString("title", "Watch this video") + "\n" + url);
                    }
                    activity.startActivity(Intent.createChooser(send, "Share video"));
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> ApiClient.toast(activity, "Could not build share link"));
            }
        });
    }

    /**
     * Records a share on the given channel and reports the new total; a reply without shares
     * reports the video's shareCount, or 0. Failures are ignored and the listener is then not
     * called.
     */
    private void countShare(String channel) {
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("channel", channel);
                JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/share", body);
                int n = res.optInt("shares", video.optInt("shareCount", 0));
                activity.runOnUiThread(() -> {
                    if (listener != null) listener.onShared(n);
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Sends the opposite of the video's current reposted flag and reports the state and repost
     * count the server returns, which the toast also follows.
     */
    private void repost() {
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("reposted", !video.optBoolean("reposted"));
                JSONObject res = VideoApi.post("/api/videos/" + video.optString("id") + "/repost", body);
                activity.runOnUiThread(() -> {
                    if (listener != null) listener.onReposted(res.optBoolean("reposted"), res.optInt("reposts", 0));
                    ApiClient.toast(activity, res.optBoolean("reposted") ? "Reposted" : "Repost removed");
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> ApiClient.toast(activity, "Could not repost"));
            }
        });
    }

    private String token() { return Session.token(); }

    // Downloads the video into the cache "share" folder, reusing an existing non-empty copy.
    private File downloadVideo(String videoId, String token) {
        HttpURLConnection conn = null;
        try {
            File dir = new File(activity.getCacheDir(), "share");
            // Returns null when the folder neither exists nor can be created, so the caller shares
            // the link alone.
            if (!dir.exists() && !dir.mkdirs()) return null;
            // One cache file per video id, so a later share of the same video reuses it without a
            // request.
            File out = new File(dir, "wara_" + videoId + ".mp4");
            if (out.exists() && out.length() > 0) return out;
            URL url = new URL(ServerConfig.baseUrl() + "/api/videos/" + videoId + "/stream");
            conn = (HttpURLConnection) url.openConnection();
            // Connect timeout is 20 s and read timeout 120 s; the read timeout limits each wait
            // for data, not the whole download.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
            int code = conn.getResponseCode();
            // Any non-2xx status returns null before a part file is created.
            if (code < 200 || code >= 300) return null;
            // Writing to a .part file first means the final name appears only with a completed,
            // non-empty body, so the reuse check above never returns a half-written download.
            File part = new File(dir, "wara_" + videoId + ".mp4.part");
            try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) fos.write(buf, 0, n);
            }
            // An empty body or a failed rename deletes the part file and returns null.
            if (part.length() > 0 && part.renameTo(out)) return out;
            part.delete();
            return null;
        } catch (Exception e) {
            // Any URL or I/O error also returns null, which the caller treats as no file.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private int dp(float v) { return Ui.dp(activity, v); }
}
