/*
 * Shows a dialog that lists a video's comments and lets the user post, reply, like, pin, delete
 * and report them. show() builds the views and then calls load(). Network calls are queued on the
 * single io executor and post their results back with runOnUiThread, where render() rebuilds the
 * list from scratch. The caller's video JSON is shared: its commentCount is changed in place and
 * pushed through Listener.onCommentCount. Dismissing the dialog shuts the executor down, after
 * which load() returns without queuing anything.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Compact rounded 3D comment modal with glass bubbles, tap actions, emoji shortcuts, reply, and report. */
final class VideoCommentsSheet {
    /**
     * Called on the UI thread with the count after each load, and with the raised or lowered count
     * around posting and deleting.
     */
    interface Listener { void onCommentCount(int count); }

    private final Activity activity;
    /**
     * The caller's object itself: sendComment and confirmDelete write commentCount back into it.
     */
    private final JSONObject video;
    private final Listener listener;
    /**
     * One thread runs all network calls in order, so a load() queued from inside another task
     * starts after that task finishes. Shut down when the dialog is dismissed.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Null until show() runs; render, the emoji buttons and sendComment check list or input for
     * that reason.
     */
    private Dialog dialog;
    private LinearLayout list;
    private EditText input;
    private TextView countView;
    private TextView replyBanner;
    /**
     * Id of the comment being replied to, where empty means a top-level comment. setReply sets it,
     * and clearReply empties it on a banner tap or after a successful post.
     */
    private String parentId = "";
    private String parentName = "";

    VideoCommentsSheet(Activity activity, JSONObject video, Listener listener) {
        this.activity = activity;
        this.video = video;
        this.listener = listener;
    }

    void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(14), dp(14), dp(10));
        root.setBackground(Premium3D.glassBg(activity, Premium3D.PURPLE, Premium3D.PINK, 26));
        root.setElevation(dp(14));

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconBubble = StatusUi.iconCircle(activity, R.drawable.ic_status_eye, Premium3D.CYAN, Premium3D.PURPLE, 38, "Comments");
        head.addView(iconBubble, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(10), 0, 0, 0);
        TextView title = Ui.text(activity, "Comments", 18, Color.WHITE, true);
        titles.addView(title);
        countView = Ui.text(activity, video.optInt("commentCount", 0) + " comments", 11, Lux.alpha(Color.WHITE, 190));
        titles.addView(countView);
        head.addView(titles, Ui.weight());
        FrameLayout close = StatusUi.iconCircle(activity, R.drawable.ic_status_close, Premium3D.PURPLE, Premium3D.PINK, 34, "Close");
        close.setOnClickListener(v -> dismiss());
        head.addView(close, new LinearLayout.LayoutParams(dp(34), dp(34)));
        root.addView(head);

        ScrollView scroll = new ScrollView(activity);
        scroll.setClipChildren(false);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dp(10), 0, dp(6));
        scroll.addView(list);
        // The list takes 48% of screen height but at least 180dp; a 2000px-tall screen gives
        // 960px.
        int scrollHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.48f);
        // -1 is MATCH_PARENT, so the list spans the card's width.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, Math.max(dp(180), scrollHeight)));

        replyBanner = Ui.text(activity, "", 11, Color.WHITE, true);
        replyBanner.setPadding(dp(10), dp(6), dp(10), dp(6));
        replyBanner.setBackground(StatusUi.vibrantBg(activity, Premium3D.CYAN, Premium3D.PURPLE, 13));
        replyBanner.setVisibility(View.GONE);
        replyBanner.setOnClickListener(v -> clearReply());
        root.addView(replyBanner);

        LinearLayout emojiRow = new LinearLayout(activity);
        emojiRow.setGravity(Gravity.CENTER_VERTICAL);
        emojiRow.setPadding(0, dp(6), 0, 0);
        String[] emojis = {"👍", "❤️", "😂", "😮", "😢", "🔥"};
        for (String e : emojis) {
            TextView b = Ui.text(activity, e, 18, Color.WHITE);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(8), dp(4), dp(8), dp(4));
            // The emoji is appended to the end of the text, not inserted at the cursor.
            b.setOnClickListener(v -> { if (input != null) input.append(e); });
            emojiRow.addView(b);
        }
        root.addView(emojiRow);

        LinearLayout inputRow = new LinearLayout(activity);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setPadding(0, dp(6), 0, 0);
        input = new EditText(activity);
        input.setHint("Add a comment…");
        input.setHintTextColor(ThemeColors.TEXT_MUTED);
        input.setTextColor(Color.WHITE);
        input.setTextSize(14);
        input.setBackground(Premium3D.glassBg(activity, Premium3D.PURPLE, Premium3D.CYAN, 17));
        input.setPadding(dp(12), dp(9), dp(12), dp(9));
        input.setMaxLines(3);
        // Width 0 with weight 1 lets the input take whatever space the SEND button leaves.
        inputRow.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView send = Ui.text(activity, "SEND", 12, Color.WHITE, true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(dp(14), dp(10), dp(14), dp(10));
        send.setBackground(StatusUi.vibrantBg(activity, Premium3D.GREEN, Premium3D.TEAL, 16));
        send.setElevation(dp(5));
        Premium3D.press(send);
        send.setOnClickListener(v -> sendComment());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.leftMargin = dp(8);
        inputRow.addView(send, sp);
        root.addView(inputRow);

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Any dismissal, including a tap outside or back, stops the executor; shutdownNow
        // interrupts a running call and drops queued ones.
        dialog.setOnDismissListener(d -> io.shutdownNow());
        dialog.show();
        // The window exists only after show(), so its background, dim and size are set here. Width
        // is 94% of the screen capped at 440dp: a 1080px screen gives 1015px unless 440dp is
        // smaller.
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.62f;
            w.setAttributes(lp);
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w.setLayout(Math.min((int)(dm.widthPixels * 0.94f), dp(440)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        load();
    }

    /**
     * Asks for up to 50 comments and skips array entries that aren't objects. A missing "comments"
     * array renders the empty state, and a failed request shows a toast and leaves the list as it
     * was.
     */
    private void load() {
        if (io.isShutdown()) return;
        io.execute(() -> {
            try {
                JSONObject data = VideoApi.get("/api/videos/" + video.optString("id") + "/comments?limit=50");
                JSONArray arr = data.optJSONArray("comments");
                List<JSONObject> items = new ArrayList<>();
                if (arr != null) for (int i=0;i<arr.length();i++) { JSONObject o=arr.optJSONObject(i); if (o!=null) items.add(o); }
                // Views may only be touched on the UI thread, so rendering is posted back there.
                activity.runOnUiThread(() -> render(items));
            } catch (Exception e) { activity.runOnUiThread(() -> ApiClient.toast(activity, "Could not load comments")); }
        });
    }

    private void render(List<JSONObject> items) {
        if (list == null) return;
        list.removeAllViews();
        // The count shown and reported is the number of comments fetched, replacing the raised
        // value set by sendComment.
        countView.setText(items.size() + (items.size()==1?" comment":" comments"));
        if (listener != null) listener.onCommentCount(items.size());
        if (items.isEmpty()) {
            TextView empty = Ui.text(activity, "No comments yet. Start the conversation!", 13, Lux.alpha(Color.WHITE,200));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(10), dp(24), dp(10), dp(24));
            list.addView(empty);
            return;
        }
        for (JSONObject c : items) list.addView(row(c));
    }

    /**
     * Builds one comment card. Pinned comments get the gold background, and replies (non-empty
     * parentId) are indented by 26dp, though they stay in the order the server returned. Like,
     * Reply and Report are always shown; Pin and Delete only when the server sets canPin or
     * canDelete. Each handler closes over the same JSONObject, so like() updates it in place.
     */
    private View row(JSONObject c) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setPadding(dp(8), dp(8), dp(8), dp(8));
        wrap.setBackground(c.optBoolean("pinned") ? StatusUi.vibrantBg(activity, Premium3D.GOLD, Premium3D.ORANGE, 16) : Premium3D.glassBg(activity, Premium3D.PURPLE, Premium3D.CYAN, 16));
        if (c.optString("parentId", "").length() > 0) {
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.leftMargin = dp(26);
            wrap.setLayoutParams(rp);
        }
        JSONObject cr = c.optJSONObject("creator");
        CircleAvatar av = new CircleAvatar(activity);
        av.setRing(Premium3D.PINK, 1.4f, 3f);
        av.setAvatar(cr == null ? "?" : cr.optString("name", "User"), cr == null ? "" : cr.optString("avatarUrl", ""));
        wrap.addView(av, new LinearLayout.LayoutParams(dp(38), dp(38)));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(9), 0, dp(4), 0);
        TextView name = Ui.text(activity, cr == null ? "User" : cr.optString("name", "User"), 13, Color.WHITE, true);
        TextView text = Ui.text(activity, c.optString("content", ""), 13, Lux.alpha(Color.WHITE,235));
        text.setLineSpacing(0, 1.05f);
        // A missing createdAt shows "now", and one that can't be parsed shows nothing after the
        // optional "PINNED · " prefix.
        TextView meta = Ui.text(activity, (c.optBoolean("pinned") ? "PINNED · " : "") + (c.optString("createdAt", "").isEmpty() ? "now" : timeAgo(c.optString("createdAt"))), 9.5f, Lux.alpha(Color.WHITE,170));
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView like = actionText((c.optBoolean("liked") ? "♥ " : "♡ ") + videoCount(c.optInt("likeCount", 0)), Premium3D.PINK);
        like.setOnClickListener(v -> like(c, like));
        actions.addView(like);
        TextView reply = actionText("Reply", Premium3D.CYAN);
        reply.setOnClickListener(v -> setReply(c));
        actions.addView(reply);
        if (c.optBoolean("canPin")) {
            TextView pin = actionText(c.optBoolean("pinned") ? "Unpin" : "Pin", Premium3D.ORANGE);
            pin.setOnClickListener(v -> pin(c));
            actions.addView(pin);
        }
        if (c.optBoolean("canDelete")) {
            TextView del = actionText("Delete", ThemeColors.RED_ERROR);
            del.setOnClickListener(v -> confirmDelete(c));
            actions.addView(del);
        }
        TextView report = actionText("Report", ThemeColors.TEXT_MUTED);
        report.setOnClickListener(v -> report(c));
        actions.addView(report);
        col.addView(name); col.addView(text); col.addView(meta); col.addView(actions);
        wrap.addView(col, Ui.weight());
        return Ui.margin(activity, wrap, 0, 7);
    }

    private TextView actionText(String label, int color) { TextView t = Ui.text(activity, label, 10.5f, color, true); t.setPadding(dp(4), dp(5), dp(10), dp(5)); return t; }

    /**
     * Empty or whitespace-only text is ignored. The count is raised before the request so the
     * caller updates at once. On failure it is lowered again (never below 0), and the text is
     * restored only if the user hasn't typed something new.
     */
    private void sendComment() {
        String text = input == null ? "" : input.getText().toString().trim();
        if (text.isEmpty()) return;
        input.setText("");
        int optimistic = video.optInt("commentCount", 0) + 1;
        try { video.put("commentCount", optimistic); } catch (Exception ignored) {}
        if (listener != null) listener.onCommentCount(optimistic);
        // parentId is copied now because the user may pick a different reply target before the
        // task runs. After success, the banner is cleared only if the target is still the same.
        final String replyTo = parentId;
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("content", text);
                if (!replyTo.isEmpty()) body.put("parentId", replyTo);
                VideoApi.post("/api/videos/" + video.optString("id") + "/comments", body);
                activity.runOnUiThread(() -> { if (parentId.equals(replyTo)) clearReply(); });
                // Called from the io thread, so the reload queues behind this task on the single
                // thread rather than running alongside it.
                if (!io.isShutdown()) load();
            } catch (Exception e) { activity.runOnUiThread(() -> {
                ApiClient.toast(activity, "Could not post comment");
                try { video.put("commentCount", Math.max(0, video.optInt("commentCount", 1) - 1)); } catch (Exception ignored) {}
                if (listener != null) listener.onCommentCount(video.optInt("commentCount", 0));
                if (input != null && input.getText().length() == 0) input.setText(text);
            }); }
        });
    }

    /**
     * Sends the opposite of the locally stored liked state, then stores the server's answer, so
     * repeated taps toggle from the confirmed value. The new label uses the response's "likes"
     * field, while row() read "likeCount".
     */
    private void like(JSONObject c, TextView button) {
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject(); body.put("liked", !c.optBoolean("liked"));
                JSONObject res = VideoApi.post("/api/videos/comments/" + c.optString("id") + "/like", body);
                c.put("liked", res.optBoolean("liked"));
                activity.runOnUiThread(() -> button.setText((res.optBoolean("liked") ? "♥ " : "♡ ") + videoCount(res.optInt("likes", 0))));
            } catch (Exception e) { activity.runOnUiThread(() -> ApiClient.toast(activity, "Could not like comment")); }
        });
    }

    /**
     * Toggles the pinned flag; on success load() re-renders, so the pinned style and the Pin/Unpin
     * label come from fresh data.
     */
    private void pin(JSONObject c) {
        io.execute(() -> { try { JSONObject body=new JSONObject(); body.put("pinned",!c.optBoolean("pinned")); VideoApi.post("/api/videos/comments/"+c.optString("id")+"/pin", body); load(); } catch(Exception e){ activity.runOnUiThread(()->ApiClient.toast(activity,"Could not pin comment")); } });
    }

    /**
     * The DELETE is queued only after the user confirms. On success commentCount drops by one
     * (never below 0) and is reported, then load() replaces it with the fetched count. A failure
     * while updating the count is ignored, so the reload still happens.
     */
    private void confirmDelete(JSONObject c) {
        new AlertDialog.Builder(activity).setTitle("Delete comment?").setMessage("This comment will be removed.").setPositiveButton("Delete", (d,w)->io.execute(()->{ try { VideoApi.delete("/api/videos/comments/"+c.optString("id")); try { int n=Math.max(0, video.optInt("commentCount",1)-1); video.put("commentCount", n); if(listener!=null) activity.runOnUiThread(()->listener.onCommentCount(n)); } catch (Exception ignored) {} load(); }catch(Exception e){ activity.runOnUiThread(()->ApiClient.toast(activity,"Could not delete")); }})).setNegativeButton("Cancel", null).show();
    }

    /**
     * The index "which" points into the same array the dialog shows, so the chosen label is sent
     * as the reason.
     */
    private void report(JSONObject c) {
        String[] reasons = new String[] {"Spam", "Harassment", "Hate speech", "Misinformation", "Other"};
        new AlertDialog.Builder(activity).setTitle("Report comment").setItems(reasons, (d,which)->io.execute(()->{ try { JSONObject body=new JSONObject(); body.put("reason", reasons[which]); VideoApi.post("/api/videos/comments/"+c.optString("id")+"/report", body); activity.runOnUiThread(()->ApiClient.toast(activity,"Report sent")); }catch(Exception e){ activity.runOnUiThread(()->ApiClient.toast(activity,"Could not report")); }})).setNegativeButton("Cancel", null).show();
    }

    /**
     * Only one reply target is held at a time, and a second tap replaces the first. The name falls
     * back to "user" when the creator is missing.
     */
    private void setReply(JSONObject c) {
        parentId = c.optString("id", "");
        JSONObject cr = c.optJSONObject("creator");
        parentName = cr == null ? "user" : cr.optString("name", "user");
        replyBanner.setVisibility(View.VISIBLE);
        replyBanner.setText("Replying to " + parentName + " · tap to cancel");
        if (input != null) input.requestFocus();
    }
    private void clearReply() { parentId=""; parentName=""; if(replyBanner!=null) replyBanner.setVisibility(View.GONE); }

    /**
     * Unlike VideoApi.count, this keeps ".0" and has no B tier: 2000 gives "2.0K" and 999950 gives
     * "1.0M".
     */
    private String videoCount(long n) {
        if (n < 1000) return String.valueOf(n);
        if (n < 999950) return String.format(Locale.US, "%.1fK", n / 1000.0);
        return String.format(Locale.US, "%.1fM", n / 1000000.0);
    }

    /**
     * Reads the timestamp to whole seconds as UTC; text after the seconds, such as fractions, is
     * ignored by parse. A trailing offset like "+02:00" or "-0530" is stripped and turned into
     * milliseconds, e.g. +02:00 gives 7,200,000, which is subtracted to reach UTC. A trailing Z is
     * dropped. Ages under 60s, including future times, give "now"; then minutes, hours, "1d" below
     * 172800s, then whole days. For example, 5400s gives "1h". Any parse error gives "".
     */
    private String timeAgo(String iso) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            String c=iso; long off=0;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("([+-])(\\d{2}):?(\\d{2})$").matcher(c);
            if(m.find()){ off=(Integer.parseInt(m.group(2))*60L+Integer.parseInt(m.group(3)))*60000L*(m.group(1).equals("-")?-1:1); c=c.substring(0,m.start()).replace(' ','T'); }
            if(!c.endsWith("Z") && !c.contains("+")) c=c.replace(' ','T')+"Z"; if(c.endsWith("Z")) c=c.substring(0,c.length()-1);
            long ms=f.parse(c).getTime()-off; long d=(System.currentTimeMillis()-ms)/1000;
            if(d<60) return "now"; if(d<3600) return (d/60)+"m"; if(d<86400) return (d/3600)+"h"; if(d<172800) return "1d"; return (d/86400)+"d";
        } catch(Exception e){return "";}
    }

    /**
     * Errors from dismissing are swallowed. The executor is shut down here as well as in the
     * dismiss listener, and a second shutdown has no further effect.
     */
    private void dismiss() { try { if(dialog!=null) dialog.dismiss(); } catch(Exception ignored){} io.shutdownNow(); }
    private int dp(float v){ return Ui.dp(activity,v); }
}
