package com.calvizo.ludo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Uploads a short video in the foreground, started by the upload screen with the video and its metadata as extras. */
public class VideoUploadService extends Service {
    static final String ACTION_START = "com.calvizo.ludo.video.UPLOAD_START";
    static final String ACTION_STATUS = "com.calvizo.ludo.video.UPLOAD_STATUS";
    private static final String CHANNEL = "wara_video_upload";
    private static final int NOTIFICATION_ID = 7301;

    /**
     * The running upload, if any. The screen's PAUSE and CANCEL buttons reach it through the static
     * methods, as the service runs in the app's own process.
     */
    private static volatile Upload current;

    /** Pauses the running upload, or resumes it when paused. */
    public static void togglePause(Context context) {
        Upload u = current;
        if (u != null) u.togglePause();
    }

    /** Cancels the running upload. */
    public static void cancel(Context context) {
        Upload u = current;
        if (u != null) u.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            if (current == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A service started with startForegroundService must go to the foreground promptly.
        showProgress(0);
        // One upload at a time: a new start (RETRY) replaces whatever still runs.
        if (current != null) current.cancel();
        Upload upload = new Upload(intent);
        current = upload;
        new Thread(upload::run, "video-upload").start();
        return START_NOT_STICKY;
    }

    private Notification notification(int progress) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Video uploads", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        return b.setContentTitle("Uploading video").setContentText(progress + "%")
                .setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true).setOnlyAlertOnce(true)
                .setProgress(100, progress, false).build();
    }

    private void showProgress(int progress) {
        try {
            // Android 14 wants the type; the manifest cannot name it (see README), so a refusal
            // leaves the upload running in the background rather than failing it.
            if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION_ID, notification(progress), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION_ID, notification(progress));
        } catch (Throwable ignored) { }
    }

    private void status(String state, int progress, String message, String video) {
        Intent i = new Intent(ACTION_STATUS).setPackage(getPackageName());
        i.putExtra("state", state).putExtra("progress", progress);
        if (message != null) i.putExtra("message", message);
        if (video != null) i.putExtra("video", video);
        sendBroadcast(i);
    }

    /** One upload: a multipart POST of the metadata, the cover, the overlay, the voice-over and the video. */
    private final class Upload {
        private final Intent start;
        private final Object lock = new Object();
        private volatile boolean paused, cancelled;
        private volatile HttpURLConnection connection;

        Upload(Intent start) { this.start = start; }

        void togglePause() {
            synchronized (lock) { paused = !paused; lock.notifyAll(); }
            status(paused ? "paused" : "resumed", 0, null, null);
        }

        /**
         * The connection is dropped before the paused copy wakes: closing the stream normally
         * would end the chunked body and hand the server a whole request.
         */
        void cancel() {
            synchronized (lock) {
                cancelled = true;
                HttpURLConnection c = connection;
                if (c != null) c.disconnect();
                lock.notifyAll();
            }
        }

        void run() {
            String boundary = "wara" + System.currentTimeMillis();
            try {
                JSONObject meta = new JSONObject(extra("videoMeta").isEmpty() ? "{}" : extra("videoMeta"));
                Uri video = Uri.parse(extra("videoUri"));
                long size = start.getLongExtra("videoSize", 0);
                HttpURLConnection c = (HttpURLConnection) new URL(ServerConfig.baseUrl() + "/api/videos/upload").openConnection();
                connection = c;
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setConnectTimeout(15000); c.setReadTimeout(120000);
                if (Session.token() != null) c.setRequestProperty("Authorization", "Bearer " + Session.token());
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Chunked, so the body goes out as it is written and the progress is real.
                c.setChunkedStreamingMode(64 * 1024);
                try (OutputStream out = c.getOutputStream()) {
                    part(out, boundary, "meta", "meta.json", "application/json");
                    out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                    byte[] cover = coverFrame(video, meta.optJSONObject("editor") == null ? 0 : meta.optJSONObject("editor").optLong("coverMs", 0));
                    if (cover != null) { part(out, boundary, "thumb", "thumb.jpg", "image/jpeg"); out.write(cover); }
                    File overlay = new File(extra("overlayPath")), voice = new File(extra("voicePath"));
                    if (overlay.isFile()) { part(out, boundary, "overlay", overlay.getName(), "image/png"); copy(new FileInputStream(overlay), out, 0); }
                    if (voice.isFile()) { part(out, boundary, "voice", voice.getName(), "audio/mp4"); copy(new FileInputStream(voice), out, 0); }
                    part(out, boundary, "video", extra("videoName"), extra("videoMime").isEmpty() ? "video/mp4" : extra("videoMime"));
                    copy(getContentResolver().openInputStream(video), out, size);
                    out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                }
                int code = c.getResponseCode();
                InputStream is = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (is != null) try (InputStream in = is) { byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) body.write(buf, 0, n); }
                c.disconnect();
                JSONObject res = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
                JSONObject uploaded = res.optJSONObject("video");
                if (code < 200 || code >= 300 || uploaded == null) throw new Exception(res.optString("error", "Server error " + code));
                if (!extra("chatUserId").isEmpty()) sendToChat(uploaded, extra("chatUserId"));
                finish("success", 100, null, uploaded.toString());
            } catch (Exception e) {
                HttpURLConnection c = connection;
                if (c != null) c.disconnect();
                if (cancelled) finish("cancelled", 0, null, null);
                else finish("error", 0, e.getMessage() == null ? "Network error" : e.getMessage(), null);
            }
        }

        private String extra(String key) {
            String v = start.getStringExtra(key);
            return v == null ? "" : v;
        }

        private void part(OutputStream out, String boundary, String name, String file, String type) throws Exception {
            out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file
                    + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        }

        /** Copies in 64 KiB chunks, waiting while paused; with a known total it reports progress. */
        private void copy(InputStream source, OutputStream out, long total) throws Exception {
            if (source == null) throw new Exception("Could not open the video");
            try (InputStream in = source) {
                byte[] buf = new byte[64 * 1024];
                long sent = 0;
                int n, last = -1;
                while ((n = in.read(buf)) > 0) {
                    synchronized (lock) { while (paused && !cancelled) lock.wait(); }
                    if (cancelled) throw new Exception("cancelled");
                    out.write(buf, 0, n);
                    sent += n;
                    int p = total > 0 ? (int) Math.min(99, sent * 100 / total) : 0;
                    if (total > 0 && p != last) { last = p; status("progress", p, null, null); showProgress(p); }
                }
            }
        }

        /** The frame at the chosen cover time as a JPEG, or null when it cannot be read. */
        private byte[] coverFrame(Uri video, long coverMs) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(VideoUploadService.this, video);
                Bitmap frame = mmr.getFrameAtTime(coverMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) return null;
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
                return jpeg.toByteArray();
            } catch (Exception e) {
                return null;
            } finally {
                try { mmr.release(); } catch (Exception ignored) { }
            }
        }

        /**
         * Chat mode: the upload screen only closes, so the message that carries the video is sent
         * here, in the shape the share sheet sends a video to a friend.
         */
        private void sendToChat(JSONObject video, String peer) {
            try {
                String id = video.optString("id");
                JSONObject share = new JSONObject(ApiClient.postStrict("/api/videos/" + id + "/share-token",
                        new JSONObject().put("channel", "chat").put("targetUserId", peer)));
                JSONObject data = new JSONObject().put("videoId", id).put("shareToken", share.optString("token"))
                        .put("videoTitle", video.optString("title", video.optString("caption", "Video")))
                        .put("creatorName", VideoApi.name(video))
                        .put("thumbPath", "/api/videos/share/" + share.optString("token") + "/thumb")
                        .put("durationMs", video.optLong("durationMs", 0));
                ApiClient.postStrict("/api/messages", new JSONObject().put("receiverId", peer).put("content", "")
                        .put("mediaUrl", share.optString("path")).put("mediaType", "video").put("data", data)
                        .put("clientKey", "video_" + id + "_" + System.currentTimeMillis()));
            } catch (Exception e) {
                // The video itself is stored; only the chat message is missing.
                ApiClient.toast(VideoUploadService.this, "Video uploaded, but not sent in chat");
            }
        }

        private void finish(String state, int progress, String message, String video) {
            status(state, progress, message, video);
            if (current != this) return;
            current = null;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }
}
