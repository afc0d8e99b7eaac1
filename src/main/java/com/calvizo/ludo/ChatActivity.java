/*
 * Runs a one-to-one chat screen. History comes in over REST and live events over a socket. Each
 * return to the screen binds the two socket listeners and reloads the conversation. Network work
 * goes through one single-thread executor, so requests run in the order they were queued. UI
 * changes are posted back to the main thread, and all of them go through the shared list of rows,
 * the emptyView placeholder and the resumed flag. Sending posts a message and appends the server's
 * stored copy. Deleting waits for the socket's chat:deleted event before the bubble is removed.
 */
package com.calvizo.ludo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** One-to-one chat with the user given by the "peerId", "peerName" and "peerAvatar" extras. */
public class ChatActivity extends BaseActivity {
    /**
     * Request codes that tell onActivityResult whether a result came from the photo picker or from
     * the video picker opened through VideoUploadActivity.
     */
    private static final int REQ_IMAGE = 8101;
    private static final int REQ_VIDEO = 8102;

    /** One worker, so a message is sent only after the history request before it has finished. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Filled from the intent extras in onCreate. Missing extras become "", "User" and "" for id,
     * name and avatar, and the id goes into every messages URL.
     */
    private String peerId, peerName, peerAvatar;
    /**
     * Holds one wrapped row per message, or the emptyView line when the conversation has no
     * messages.
     */
    private LinearLayout list;
    private ScrollView scroll;
    private EditText input;
    /** The line an empty chat shows; the first bubble replaces it. */
    private TextView emptyView;
    /** The socket the two listeners are attached to, so a new socket from ConnectionManager gets them too. */
    private Socket chatSocket;
    /** Live events are applied only while the chat is on screen; onResume reloads what came in between. */
    private boolean resumed;

    /**
     * Builds the header, the scrolling message list and the compose bar. No data is loaded here;
     * onResume does the first load.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Session.load(this);
        peerId = extra("peerId", ""); peerName = extra("peerName", "User"); peerAvatar = extra("peerAvatar", "");
        // Saves the peer so the last opened chat can be found again later.
        LastScreen.saveChat(this, peerId, peerName, peerAvatar);
        LinearLayout root = Premium3D.screen(this, Premium3D.CYAN, Premium3D.PURPLE);

        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 10));
        FrameLayout back = StatusUi.iconCircle(this, R.drawable.ic_arrow_back_white, Premium3D.CYAN, Premium3D.PURPLE, 40, "Back");
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40)));
        CircleAvatar avatar = new CircleAvatar(this); avatar.setAvatar(peerName, peerAvatar);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)); alp.setMargins(Ui.dp(this, 12), 0, Ui.dp(this, 10), 0);
        head.addView(avatar, alp);
        TextView name = Ui.text(this, peerName, 18, Color.WHITE, true); name.setSingleLine(true);
        head.addView(name, Ui.weight());
        // The avatar and the name both lead to the peer's profile.
        avatar.setOnClickListener(v -> openProfile()); name.setOnClickListener(v -> openProfile());
        root.addView(head);

        scroll = new ScrollView(this);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 12));
        scroll.addView(list);
        // A height of 0 with weight 1 lets the message list take all the space the header and bar
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
        bar.setBackground(Premium3D.glassBg(this, Premium3D.CYAN, Premium3D.PINK, 28));
        FrameLayout photo = StatusUi.iconCircle(this, R.drawable.ic_attach_gallery, Premium3D.PINK, Premium3D.ORANGE, 38, "Send a photo");
        photo.setOnClickListener(v -> pickImage());
        bar.addView(photo, new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)));
        FrameLayout video = StatusUi.iconCircle(this, R.drawable.ic_video_upload, Premium3D.PURPLE, Premium3D.PINK, 38, "Send a video");
        // The system picker answers this activity; the chosen clip then goes to the upload screen.
        video.setOnClickListener(v -> { try { VideoUploadActivity.open(this, REQ_VIDEO); } catch (Exception e) { ApiClient.toast(this, "No gallery app found"); } });
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38)); vlp.leftMargin = Ui.dp(this, 6);
        bar.addView(video, vlp);
        input = new EditText(this); input.setHint("Message"); input.setHintTextColor(ThemeColors.TEXT_MUTED); input.setTextColor(Color.WHITE);
        input.setBackground(null); input.setMaxLines(4); input.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 6), 0);
        bar.addView(input, Ui.weight());
        FrameLayout send = StatusUi.iconCircle(this, R.drawable.ic_status_send, Premium3D.CYAN, Premium3D.BLUE, 42, "Send");
        send.setOnClickListener(v -> sendText());
        bar.addView(send, new LinearLayout.LayoutParams(Ui.dp(this, 42), Ui.dp(this, 42)));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, -2); blp.setMargins(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 10));
        root.addView(bar, blp);
        setContentView(root);
    }

    /**
     * Returns the fallback both when the activity has no intent and when the key is absent.
     */
    private String extra(String key, String fallback) {
        String v = getIntent() == null ? null : getIntent().getStringExtra(key);
        return v == null ? fallback : v;
    }

    private void openProfile() { Intent i = new Intent(this, ProfileActivity.class); i.putExtra("userId", peerId); startActivity(i); }

    /** The whole conversation is redrawn from the server, which also marks the peer's messages read. */
    private void load() {
        // Runs on the single worker, so a send queued after a load is posted only once this
        // history request has finished.
        io.execute(() -> {
            try {
                // getJSONArray throws when "messages" is missing, and that ends in the "Could not
                // load messages" toast.
                JSONArray arr = new JSONObject(ApiClient.get("/api/messages/" + peerId)).getJSONArray("messages");
                runOnUiThread(() -> {
                    // The old rows are cleared and a new placeholder is made on every load. The
                    // placeholder is added only when the array is empty, so append can always call
                    // removeView on it; that call does nothing when it is not in the list.
                    list.removeAllViews();
                    emptyView = Ui.text(this, "Say hi to " + peerName + "!", 14, ThemeColors.TEXT_MUTED);
                    if (arr.length() == 0) list.addView(emptyView);
                    // Entries that are not JSON objects are skipped instead of failing the whole
                    // load.
                    for (int i = 0; i < arr.length(); i++) { JSONObject m = arr.optJSONObject(i); if (m != null) list.addView(bubble(m)); }
                    scrollToEnd();
                });
                // Called from the worker, so this queues the read request right behind the current
                // load task.
                markRead();
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not load messages")); }
        });
    }

    private void markRead() { io.execute(() -> ApiClient.post("/api/messages/" + peerId + "/read", new JSONObject())); }

    private void sendText() {
        String text = input.getText().toString().trim();
        if (text.isEmpty()) { ApiClient.toast(this, "Type a message first"); return; }
        input.setText("");
        // JSONObject.put declares a checked JSONException, which is the only reason for this try.
        // The input has already been cleared before the send is queued.
        try { send(new JSONObject().put("content", text), "Could not send message"); } catch (Exception ignored) {}
    }

    /** Posts the message and appends what the server stored, so the bubble shows the message as sent. */
    private void send(JSONObject body, String failure) {
        io.execute(() -> {
            try {
                // postStrict is used so that a failed request ends in the catch and shows the
                // failure toast. The "message" object appended is the server's copy, with its id
                // and senderId, and that copy also drives deletion.
                JSONObject m = new JSONObject(ApiClient.postStrict("/api/messages/" + peerId, body)).getJSONObject("message");
                runOnUiThread(() -> append(m));
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, failure)); }
        });
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.setType("image/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(i, REQ_IMAGE); } catch (Exception e) { ApiClient.toast(this, "No gallery app found"); }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a result without a content Uri sends nothing.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        String type = null;
        // A failure to read the MIME type leaves type null, and the pick is then handled as a
        // photo.
        try { type = getContentResolver().getType(uri); } catch (Exception ignored) {}
        // Some galleries offer videos in the photo picker too; those go the video way.
        if (req == REQ_VIDEO || (req == REQ_IMAGE && VideoApi.isVideoMime(type))) sendVideo(uri);
        else if (req == REQ_IMAGE) sendImage(uri);
    }

    /** The upload screen in chat mode uploads the clip and posts the chat message itself. */
    private void sendVideo(Uri uri) {
        Intent i = new Intent(this, VideoUploadActivity.class);
        i.putExtra(VideoUploadActivity.EXTRA_URI, uri.toString());
        i.putExtra(VideoUploadActivity.EXTRA_CHAT_USER, peerId);
        startActivity(i);
    }

    /** Scaled to at most 1920 px and sent as JPEG through /api/upload, as status photos are. */
    private void sendImage(Uri uri) {
        io.execute(() -> {
            try {
                Bitmap bmp;
                // try-with-resources closes the stream even when decoding throws. decodeStream
                // returns null for data it cannot read, which is turned into the failure path
                // below.
                try (InputStream in = getContentResolver().openInputStream(uri)) { bmp = BitmapFactory.decodeStream(in); }
                if (bmp == null) throw new Exception("decode failed");
                int max = 1920, w = bmp.getWidth(), h = bmp.getHeight();
                // Keeps the aspect ratio with the smaller of the two scale factors. For example,
                // 4000×3000 gives s = min(0.48, 0.64) = 0.48, which yields 1920×1440. Images
                // already within 1920 px on both sides are left as they are.
                if (w > max || h > max) { float s = Math.min((float) max / w, (float) max / h); bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * s), Math.round(h * s), true); }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 88, bos);
                // The JPEG is sent as a base64 data URI with NO_WRAP, so the string has no line
                // breaks inside the JSON.
                JSONObject up = new JSONObject().put("data", "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                String url = new JSONObject(ApiClient.postStrict("/api/upload", up)).getString("url");
                // This already runs on the worker, so send queues a second task that posts the
                // chat message after the upload task ends.
                send(new JSONObject().put("mediaUrl", url).put("mediaType", "image"), "Could not send photo");
            } catch (Exception e) { runOnUiThread(() -> ApiClient.toast(this, "Could not send photo")); }
        });
    }

    private void append(JSONObject m) {
        // Drops the "Say hi" line on the first real message.
        list.removeView(emptyView);
        list.addView(bubble(m)); scrollToEnd();
    }

    /**
     * Posted, so the scroll happens after the new row has been laid out and the scroll height
     * includes it.
     */
    private void scrollToEnd() { scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN)); }

    /** Own messages sit on the right in colour, the peer's on the left in glass; the row is tagged with the message id. */
    private View bubble(JSONObject m) {
        // When no user is signed in, me is null and every message is drawn as the peer's.
        String me = Session.userId();
        boolean mine = me != null && me.equals(m.optString("senderId"));
        String type = m.optString("mediaType", ""), content = m.optString("content", ""), media = m.optString("mediaUrl", "");
        LinearLayout b = new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(Ui.dp(this, 12), Ui.dp(this, 9), Ui.dp(this, 12), Ui.dp(this, 8));
        b.setBackground(mine ? StatusUi.vibrantBg(this, Premium3D.CYAN, Premium3D.PURPLE, 18) : Premium3D.glassBg(this, Premium3D.PURPLE, Premium3D.PINK, 18));
        if ("image".equals(type) && !media.isEmpty()) {
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setClipToOutline(true);
            iv.setBackground(ApiClient.roundCard(ThemeColors.SHADOW, Ui.dp(this, 12)));
            ImageLoader.loadThumb(this, iv, media);
            b.addView(iv, new LinearLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200)));
        } else if ("video".equals(type)) b.addView(videoCard(m.optJSONObject("data")));
        else if ("audio".equals(type)) b.addView(Ui.text(this, "🎤 Voice message", 15, Color.WHITE));
        if (!content.isEmpty()) { TextView t = Ui.text(this, content, 15, Color.WHITE); t.setMaxWidth(Ui.dp(this, 260)); b.addView(t, new LinearLayout.LayoutParams(-2, -2)); }
        // Only the sender's own bubbles offer deletion on long press.
        if (mine) b.setOnLongClickListener(v -> { confirmDelete(m.optString("id")); return true; });
        // The message id is set as the tag on the inner row, and removeBubble finds the row by
        // that tag.
        LinearLayout row = new LinearLayout(this); row.setGravity(mine ? Gravity.END : Gravity.START); row.setTag(m.optString("id"));
        row.addView(b, new LinearLayout.LayoutParams(-2, -2));
        return Ui.margin(this, row, Ui.dp(this, 3), Ui.dp(this, 3));
    }

    /** A shared video: its cover, title and creator; a tap plays it in the video feed. */
    private View videoCard(JSONObject data) {
        // A message without "data" gets an empty object, so the card falls back to the title
        // "Video" and shows no cover or creator.
        JSONObject d = data == null ? new JSONObject() : data;
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        FrameLayout cover = new FrameLayout(this); cover.setBackground(ApiClient.roundCard(0xFF1B1430, Ui.dp(this, 12))); cover.setClipToOutline(true);
        ImageView thumb = new ImageView(this); thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (!d.optString("thumbPath").isEmpty()) VideoApi.loadChatThumb(this, thumb, VideoApi.abs(d.optString("thumbPath")));
        cover.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
        ImageView play = new ImageView(this); play.setImageResource(R.drawable.ic_video_play); play.setColorFilter(Color.WHITE);
        cover.addView(play, new FrameLayout.LayoutParams(Ui.dp(this, 40), Ui.dp(this, 40), Gravity.CENTER));
        card.addView(cover, new LinearLayout.LayoutParams(Ui.dp(this, 160), Ui.dp(this, 220)));
        card.addView(Ui.text(this, d.optString("videoTitle", "Video"), 14, Color.WHITE, true));
        if (!d.optString("creatorName").isEmpty()) card.addView(Ui.text(this, "@" + d.optString("creatorName"), 12, ThemeColors.TEXT_SECONDARY));
        card.setOnClickListener(v -> openVideo(d));
        return card;
    }

    /** A shared link plays through its token; a video sent from this chat opens by its id. */
    private void openVideo(JSONObject d) {
        Intent i = new Intent(this, VideoFeedActivity.class);
        // A share token wins over a video id. Without a token, the id is passed, and an empty
        // string is passed when both are missing.
        String token = d.optString("shareToken", "");
        if (!token.isEmpty()) {
            i.putExtra(VideoFeedActivity.EXTRA_SHARE_TOKEN, token);
            i.putExtra(VideoFeedActivity.EXTRA_SHARE_TITLE, d.optString("videoTitle", ""));
            i.putExtra(VideoFeedActivity.EXTRA_SHARE_CREATOR, d.optString("creatorName", ""));
        } else i.putExtra(VideoFeedActivity.EXTRA_VIDEO_ID, d.optString("videoId", ""));
        startActivity(i);
    }

    /** Deleting is the sender's; the bubble goes when the server's chat:deleted comes back. */
    private void confirmDelete(String id) {
        // The delete request runs on the worker and its reply is not read. The bubble stays until
        // chat:deleted arrives.
        StatusDialogs.confirm(this, "Delete message?", "It is removed for both of you.", "Delete", ThemeColors.RED_ERROR, Premium3D.PINK,
                () -> io.execute(() -> ApiClient.delete("/api/messages/" + id)));
    }

    /**
     * The tag sits on the inner row, so the view removed from the list is that row's parent. An
     * unknown id finds nothing and changes nothing.
     */
    private void removeBubble(String id) {
        View row = list.findViewWithTag(id);
        if (row != null) list.removeView((View) row.getParent());
    }

    /** A message from this peer to the signed-in user is shown at once and marked read. */
    private final Emitter.Listener messageListener = args -> {
        // Payloads that are not a JSON object are ignored.
        if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
        JSONObject m = (JSONObject) args[0];
        runOnUiThread(() -> {
            // Checked on the main thread, where resumed is written. Messages from other users,
            // messages marked "echo" and anything arriving while paused are not drawn here.
            if (!resumed || !peerId.equals(m.optString("senderId")) || m.optBoolean("echo", false)) return;
            append(m); markRead();
        });
    };

    /**
     * Runs for any deleted id the socket reports. Ids with no row here are ignored by
     * removeBubble.
     */
    private final Emitter.Listener deletedListener = args -> {
        if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
        String id = ((JSONObject) args[0]).optString("id");
        runOnUiThread(() -> removeBubble(id));
    };

    /**
     * connect runs first so that socket() returns the current socket. If it is still the socket
     * that already has the listeners, nothing is added twice. If it is a new one, the old socket
     * is unbound before the listeners move over.
     */
    private void bindSocket() {
        ConnectionManager.get().connect(this);
        Socket s = ConnectionManager.get().socket();
        if (s == null || s == chatSocket) return;
        unbindSocket();
        chatSocket = s; s.on("chat:message", messageListener); s.on("chat:deleted", deletedListener);
    }

    /**
     * Detaches both listeners and forgets the socket, so a later bindSocket attaches them afresh.
     */
    private void unbindSocket() {
        if (chatSocket == null) return;
        chatSocket.off("chat:message", messageListener); chatSocket.off("chat:deleted", deletedListener); chatSocket = null;
    }

    /** Reloads on every return, so a video posted by the upload screen or a message missed while away shows up. */
    @Override protected void onResume() { super.onResume(); resumed = true; bindSocket(); load(); }
    /**
     * The listeners stay attached while paused; only this flag makes them skip live messages until
     * onResume reloads.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; }
    /**
     * Unbinding stops the socket from calling this finished screen. shutdownNow drops queued
     * requests and interrupts the running one.
     */
    @Override protected void onDestroy() { super.onDestroy(); unbindSocket(); io.shutdownNow(); }
}
