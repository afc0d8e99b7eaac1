package com.calvizo.ludo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that keeps the user reachable for chat and invitation
 * notifications when the app is closed or minimized.
 *
 *  - Foreground service (Android 8+ requires a notification, which is hidden again shortly).
 *  - Maintains a socket.io connection (server treats the user as online).
 *  - Listens for incoming chat messages / room invitations live and posts an OS
 *    notification; while the app is in the foreground we skip notifying to avoid duplicates.
 *  - Periodically polls the REST notifications inbox as a safety net (catches
 *    invitations and anything missed while the socket was down).
 *  - Tapping a notification opens the chat / profile / video / inbox screen.
 *
 * It stops itself as soon as there is no logged-in user.
 */
public class NotifService extends Service {

    /** Silent keep-alive channel: used by the foreground notification that
     *  exists only to let the socket keep receiving updates. */
    public static final String CH_SERVICE = "wara_service_silent";
    /** Alerting channel: every visible chat / invite / inbox notification.
     *  Sound + vibration + heads-up. */
    public static final String CH_ALERTS = "wara_alerts";

    /**
     * Posted without a tag, while alerts always carry one, so an alert never replaces this
     * notification even with an equal id.
     */
    private static final int ID_SERVICE = 9101;

    private static final String PREFS = "wara_notif_state";
    /**
     * Persists the newest inbox id across restarts so old items are not posted again after the
     * process dies.
     */
    private static final String KEY_LAST_NOTIF = "last_notif_id";
    /** Move the (required) foreground notification out of the picture after a few
     *  seconds so it doesn't sit in the shade — we keep the socket, lose the icon. */
    private static final long HIDE_FOREGROUND_AFTER_MS = 15_000L;

    /**
     * Static and volatile because isRunning and the poll loop read it; onDestroy clears it to stop
     * rescheduling.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }

    public static void start(Context c) {
        if (c == null) return;
        if (Session.token() == null) return;
        try {
            Intent i = new Intent(c, NotifService.class);
            // From Android 8 a service started this way must call startForeground promptly, which
            // onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable ignored) { }
    }

    /** Clear ALL of our app's visible notifications from the shade, including the
     *  foreground keep-alive notification. */
    public static void clearAll(Context c) {
        if (c == null) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // This also removes the keep-alive notification, but the service itself keeps running.
            if (nm != null) nm.cancelAll();
        } catch (Throwable ignored) { }
    }

    public static void stop(Context c) {
        if (c == null) return;
        try { c.stopService(new Intent(c, NotifService.class)); } catch (Throwable ignored) { }
    }

    /** Ask for the runtime notification permission (Android 13+). */
    public static void ensurePermission(Activity a) {
        if (a == null || Build.VERSION.SDK_INT < 33) return;
        try {
            if (a.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // 9102 is the request code handed back to the activity's permission result
                // callback.
                a.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9102);
            }
        } catch (Throwable ignored) { }
    }

    // -------------------------------------------------------------------------
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from main because onDestroy clears only main, so queued cancellations still run
     * after the service stops.
     */
    private final Handler expiry = new Handler(Looper.getMainLooper());
    /**
     * Holds the socket the listeners were last attached to; ensureSocket compares against it to
     * avoid attaching them twice.
     */
    private Socket socket;
    /** Listeners attached to socket, kept so onDestroy can detach exactly these. */
    private Emitter.Listener chatListener, connectListener;
    /**
     * Keeps repeated onStartCommand calls from starting a second poll loop.
     */
    private boolean polling;
    /**
     * Allows only one inbox request in flight; the main thread sets it and the worker clears it.
     */
    private boolean netBusy;
    /**
     * −1 means no inbox batch has been seen yet, so onInbox only seeds.
     */
    private long lastNotifId = -1;

    /** Dedupe guard so socket + poll never double-post the same notification. */
    private final Map<String, Boolean> posted = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
        // Insertion-ordered and capped at 200, so adding the 201st key drops the oldest. The m:
        // and n: prefixes keep chat and inbox ids apart. It is synchronized because socket
        // callbacks and onInbox run on different threads.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) { return size() > 200; }
    });

    private final Runnable poller = new Runnable() {
        @Override public void run() {
            if (!running) return;
            ensureSocket();
            pollInbox();
            // Reschedules itself every 60 s with data saver on, otherwise every 25 s, and stops
            // once running is false.
            main.postDelayed(this, DataSaver.enabled(NotifService.this) ? 60_000L : 25_000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        createChannels();
        android.content.SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        lastNotifId = sp.getLong(KEY_LAST_NOTIF, -1);
        // Calling startForeground here meets the startForegroundService deadline before
        // onStartCommand runs.
        startForegroundServiceNotification();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can arrive in a fresh process with a null intent, so the session is
        // reloaded before the token check.
        Session.load(this);
        // NOT_STICKY so the system does not restart a service that has no user.
        if (Session.token() == null) { stopSelf(); return START_NOT_STICKY; }
        // Repeated on every start, and each call queues another hide.
        startForegroundServiceNotification();
        ensureSocket();
        // Posted rather than run, so the first poll happens after onStartCommand returns.
        if (!polling) { polling = true; main.post(poller); }
        return START_STICKY; // restart if Android kills us
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        running = false;
        polling = false;
        // Drops the pending poll tick and any posted inbox results, but expiry tasks still fire.
        main.removeCallbacksAndMessages(null);
        if (socket != null) {
            try { socket.off("chat:message", chatListener); socket.off("connect", connectListener); } catch (Throwable ignored) { }
        }
        socket = null;
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // MINIMAL keep-alive channel. Android REQUIRES every foreground service to post
        // a notification — we cannot run the background socket without one. We make it
        // the least intrusive channel possible: lowest importance (no sound, no vibration,
        // no heads-up) and we remove it from the shade ~15 s after the service starts,
        // so the user is left with only their real message/invite notifications.
        NotificationChannel keepAlive = new NotificationChannel(CH_SERVICE, "Background connection", NotificationManager.IMPORTANCE_NONE);
        keepAlive.setDescription("Silent channel used to keep messages arriving");
        keepAlive.setShowBadge(false);
        keepAlive.setSound(null, null);
        // Re-creating an existing channel does not change its importance or sound; those settings
        // apply only on first creation.
        nm.createNotificationChannel(keepAlive);
        // Remove the old "wara_service" channel if it still exists.
        try { nm.deleteNotificationChannel("wara_service"); } catch (Throwable ignored) { }
        // Default alert channel — sound, vibrate, heads-up, badge.
        NotificationChannel alerts = new NotificationChannel(CH_ALERTS, "Messages & alerts", NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription("New messages, invitations and app alerts");
        alerts.enableVibration(true);
        alerts.setShowBadge(true);
        nm.createNotificationChannel(alerts);
    }

    private Notification serviceNotification(String channelId) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from Android 12, and UPDATE_CURRENT refreshes the extras of a
        // matching PendingIntent.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 9100, open, piFlags);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, channelId) : new Notification.Builder(this);
        b.setContentTitle("Wara Chat")
                .setContentText("")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(false)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MIN);
        // Never chime — the keep-alive notification must be completely silent.
        b.setDefaults(0);
        try { b.setSound(null); } catch (Throwable ignored) { }
        return b.build();
    }

    private void startForegroundServiceNotification() {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Android 14 requires a foreground service type, and it must match the type
                // declared for this service in the manifest.
                startForeground(ID_SERVICE, serviceNotification(CH_SERVICE), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                startForeground(ID_SERVICE, serviceNotification(CH_SERVICE));
            }
        } catch (Throwable e) {
            try {
                // Fallback to the still-minimal channel if the preferred one failed.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (nm != null) {
                        // This channel is created only when the first foreground start has failed.
                        NotificationChannel cc = new NotificationChannel("wara_service_min",
                                "Background connection", NotificationManager.IMPORTANCE_MIN);
                        cc.setShowBadge(false); cc.setSound(null, null);
                        nm.createNotificationChannel(cc);
                    }
                }
                if (Build.VERSION.SDK_INT >= 34) {
                    startForeground(ID_SERVICE, serviceNotification("wara_service_min"), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
                } else {
                    startForeground(ID_SERVICE, serviceNotification("wara_service_min"));
                }
            } catch (Throwable ignored) { }
        }
        // Take the foreground notification off the shade after a few seconds — the
        // socket keeps running, but only the user's real message notifications stay.
        scheduleForegroundHide();
    }

    private void scheduleForegroundHide() {
        expiry.postDelayed(() -> {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(ID_SERVICE);
            } catch (Throwable ignored) { }
        }, HIDE_FOREGROUND_AFTER_MS);
    }

    // ------------------------------------------------------------------
    private void ensureSocket() {
        try {
            ConnectionManager.get().connect(this);
            Socket s = ConnectionManager.get().socket();
            if (s == null || s == socket) return;
            socket = s;
            s.on("chat:message", chatListener = args -> {
                try {
                    if (args == null || args.length == 0) return;
                    // The payload can arrive either as a JSONObject or in string form.
                    JSONObject m = (args[0] instanceof JSONObject)
                            ? (JSONObject) args[0] : new JSONObject(String.valueOf(args[0]));
                    onChat(m);
                } catch (Throwable ignored) { }
            });
            // Every connect or reconnect polls the inbox to catch what arrived while disconnected;
            // it is posted to main, where poll state is handled.
            s.on("connect", connectListener = args -> main.post(this::pollInbox));
        } catch (Throwable ignored) { }
    }

    private void onChat(JSONObject m) {
        String sender = m.optString("senderId", "");
        if (sender.isEmpty()) return;
        if (Session.userId() != null && Session.userId().equals(sender)) return; // our own echo
        // Skip messages flagged as echoes.
        if (m.optBoolean("echo", false)) return;
        // Checked before the dedupe entry is written, so a redelivered message can still notify
        // once the app is in the background.
        if (WaraApp.isAppForeground()) return; // the app is open; don't notify
        String id = m.optString("id", "");
        String key = "m:" + id;
        // An id is required because it is both the dedupe key and the notification id.
        if (id.isEmpty() || posted.containsKey(key)) return;
        posted.put(key, true);

        String name = m.optString("senderName", "");
        String avatar = m.optString("senderAvatar", "");
        JSONObject data = m.optJSONObject("data");
        String content = m.optString("content", "");
        boolean invite = false;
        String inviteTitle = null;
        if (data != null && "room_invite".equals(data.optString("kind", ""))) {
            invite = true;
            if (name.isEmpty()) name = data.optString("inviterName", "");
            inviteTitle = data.optString("roomTitle", "Tap to view");
        }
        if (name.isEmpty()) name = "WaraChat";
        String preview = content;
        if (preview.isEmpty()) {
            String mt = m.optString("mediaType", "");
            // Any mediaType other than audio, including none, shows the photo placeholder.
            preview = "audio".equals(mt) ? "🎤 Voice message" : "📷 Photo";
        }
        // A 120-char message becomes its first 90 chars plus an ellipsis.
        if (preview.length() > 90) preview = preview.substring(0, 90) + "…";
        String title = name;
        // Neutral notification body; the message content only appears in the expanded text.
        String text = invite ? ("Room invitation: " + inviteTitle) : "You have a new message in chat";
        // Expanded text: the invitation line for invites, otherwise sender and preview.
        String bigText = invite ? text : (name + ": " + preview);

        // A blocking download with 4 s connect and 4 s read timeouts; it returns null when skipped
        // or failed.
        Bitmap avatarBmp = fetchAvatar(avatar);
        Intent open = new Intent(this, ChatActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("peerId", sender);
        open.putExtra("peerName", name);
        open.putExtra("peerAvatar", avatar);
        // Tagging by sender keeps equal hash codes from different senders apart; the same sender
        // and hash replace the earlier alert.
        postAlert(id.hashCode(), title, text, open, "chat:" + sender, avatarBmp, null, bigText);
    }

    // ------------------------------------------------------------------
    private void pollInbox() {
        if (!running || netBusy) return;
        if (Session.token() == null) return;
        netBusy = true;
        // Network I/O has to stay off the main thread.
        new Thread(() -> {
            JSONArray arr = null;
            try {
                String json = ApiClient.get("/api/notifications");
                arr = new JSONObject(json).optJSONArray("notifications");
            } catch (Throwable ignored) { }
            final JSONArray data = arr;
            // Cleared even after a failure so the next tick can poll again.
            netBusy = false;
            main.post(() -> onInbox(data));
        }, "wara-notif-poll").start();
    }

    private void onInbox(JSONArray arr) {
        if (arr == null) return;
        // Track the newest id we've seen; new items are identified by id.
        long newest = lastNotifId;
        // With nothing persisted, the first batch only records the newest id so old items are not
        // notified.
        boolean first = (lastNotifId < 0);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject n = arr.optJSONObject(i);
            if (n == null) continue;
            // Ids must be numeric; a missing or unparseable id becomes 0, which is never newer
            // once seeding is done.
            long nid = parseId(n.optString("id", "0"));
            if (nid > newest) newest = nid;
            if (first) continue;               // seed only — don't blast old notifications
            if (nid <= lastNotifId) continue;  // not newer than what we've processed
            String key = "n:" + nid;
            if (posted.containsKey(key)) continue;
            posted.put(key, true);
            // Marked as posted before this check, so an item first seen while the app is open
            // never notifies later.
            if (WaraApp.isAppForeground()) continue; // user is looking at the app
            String title = n.optString("title", "Wara Chat");
            String body = n.optString("body", "");
            Intent open = routeFor(this, n);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Keeps the low 31 bits as a non-negative int, so id 2147483653 (2^31 + 5) becomes 5.
            // All inbox alerts share the tag inbox.
            postAlert((int) (nid & 0x7fffffff), title, body, open, "inbox", null, "Wara Chat");
        }
        if (newest != lastNotifId) {
            lastNotifId = newest;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong(KEY_LAST_NOTIF, lastNotifId).apply();
        }
    }

    /**
     * Picks the screen an inbox item opens. Package-private so NotificationActivity routes a tap
     * exactly as the system notification would.
     */
    static Intent routeFor(Context c, JSONObject n) {
        String type = n.optString("type", "");
        JSONObject ndata = n.optJSONObject("data");
        String videoId = ndata == null ? "" : ndata.optString("videoId", "");
        // Moderation notifications may carry the video id only in refId.
        if (videoId.isEmpty() && "video_moderation".equals(type)) {
            videoId = n.optString("refId", "");
        }
        Intent open;
        if ("video_follow".equals(type)) {
            // Follower notification: open the follower's profile
            String followerId = n.optString("refId", "");
            // data.userId, when present, overrides refId.
            if (ndata != null) followerId = ndata.optString("userId", followerId);
            open = new Intent(c, ProfileActivity.class);
            open.putExtra("userId", followerId);
        } else if (type.startsWith("video_") && !videoId.isEmpty()) {
            // Video notifications: open the full-screen video viewer directly
            open = new Intent(c, VideoFeedActivity.class);
            open.putExtra("singleVideoId", videoId);
        } else {
            // Everything else → the notification inbox.
            open = new Intent(c, NotificationActivity.class);
        }
        return open;
    }

    private long parseId(String s) { try { return Long.parseLong(s); } catch (Throwable e) { return 0; } }

    // ------------------------------------------------------------------
    // Download the sender avatar for use as the notification's large icon.
    private Bitmap fetchAvatar(String url) {
        // Request the "avatar" size variant of the image rather than the original.
        if (url == null || url.isEmpty()) return null;
        if (DataSaver.enabled(this)) return null; // no background avatar download
        InputStream in = null;
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(ImageLoader.variantUrl(url, "avatar")).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(4000);
            c.setInstanceFollowRedirects(true);
            in = c.getInputStream();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (Throwable e) {
            return null;
        } finally {
            if (in != null) { try { in.close(); } catch (Throwable ignored) { } }
        }
    }

    private void postAlert(int id, String title, String text, Intent open, String tag, Bitmap largeIcon, String subText) {
        postAlert(id, title, text, open, tag, largeIcon, subText, null);
    }

    private void postAlert(int id, String title, String text, Intent open, String tag, Bitmap largeIcon, String subText, String bigText) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // The request code is the low 16 bits of id. Alerts that share them and open the same
            // activity share one PendingIntent, and UPDATE_CURRENT gives both the newer extras.
            PendingIntent pi = PendingIntent.getActivity(this, id & 0xffff, open, piFlags);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CH_ALERTS) : new Notification.Builder(this);
            b.setContentTitle(title)
                    .setContentText(text)
                    // BigText keeps the message from being cut short in the shade
                    .setStyle(new Notification.BigTextStyle().bigText(bigText != null && !bigText.isEmpty() ? bigText : text))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setPriority(Notification.PRIORITY_HIGH)
                    // sound + vibrate + lights on pre-8 devices (channel handles 8+)
                    .setDefaults(Notification.DEFAULT_ALL);
            if (largeIcon != null) b.setLargeIcon(largeIcon);
            if (subText != null) b.setSubText(subText);
            if (Build.VERSION.SDK_INT >= 26) {
                // Uses the same 15 s as the keep-alive hide, so every alert leaves the shade 15 s
                // after posting.
                b.setTimeoutAfter(HIDE_FOREGROUND_AFTER_MS); // auto-dismiss from the shade
            }
            // Tag plus id identify the notification, and posting both again replaces it.
            nm.notify(tag, id, b.build());
            // Enforce the duration on all Android versions (timeout is 26+ only).
            final String t = tag; final int nid = id;
            // This timer also cancels a newer alert posted again under the same tag and id within
            // the 15 s.
            expiry.postDelayed(() -> {
                try { nm.cancel(t, nid); } catch (Throwable ignored) { }
            }, HIDE_FOREGROUND_AFTER_MS);
        } catch (Throwable ignored) { }
    }
}
