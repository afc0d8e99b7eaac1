package com.calvizo.ludo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * RoomMusic
 *
 * Per-room music player driven by the room's `music` state.
 *
 *   {"url":"...","title":"...","playing":true,
 *    "positionMs":12345,"durationMs":240000,"byUserId":"..."}
 *   null  → no music in the room
 *
 * Key behaviors:
 *   • Starts/stops/seeks/pauses on every server push.
 *   • Exposes a tiny callback so the UI can render the player panel
 *     without owning the MediaPlayer.
 *   • Receives playback position from the server-authoritative cursor:
 *     a re-broadcast with a different positionMs strong-seeks us locally
 *     (drift > 2 s) so everyone stays in sync.
 *   • holdForGame / releaseHold let a game pause background music
 *     and block it from resuming until released.
 *
 * • Also provides the upload helper used to send a picked device
 *   music file to the server.
 */
public final class RoomMusic {

    private static final String TAG = "RoomMusic";

    private RoomMusic() {}

    public interface Cb {
        /** Live progress tick, every 500 ms while playing. positionMs is the player's
         *  current position, or the last known server position while not playing. */
        void onProgress(int positionMs, int durationMs);
        void onState(State s);
        void onError(String msg);
    }

    public static final class State {
        public final String  url;
        public final String  title;
        public final boolean playing;
        public final boolean active;
        public final String  byUserId;
        public final int     durationMs;
        State(String u, String t, boolean pl, boolean a, String by, int d) {
            this.url = u; this.title = t; this.playing = pl; this.active = a;
            this.byUserId = by; this.durationMs = d;
        }
    }

    private static MediaPlayer mp;
    private static String  currentUrl;
    private static String  currentTitle = "Room music";
    private static String  byUserId;
    private static int     durationMs;
    private static int     lastServerPosition;
    private static long    lastServerAtMs;
    private static boolean playing;
    private static boolean prepared;
    /** Whether the latest push asked for playback; read when preparation finishes. */
    private static boolean wantPlay;
    /** Per-device volume override. Independent of phone media
     *  volume so each user controls their own room-music loudness. */
    private static int    volumePercent = 100;
    /** Output mute. Silences the player without pausing playback position.
     *  Independent of per-device volume. */
    private static boolean outputMuted = false;
    public static synchronized void setLocalOutputMuted(boolean muted) {
        if (outputMuted == muted) return;
        outputMuted = muted;
        applyVolume();
    }
    private static AudioManager audioMgr;
    /** True while we hold audio focus. */
    private static boolean focusHeld;
    /** Hold flag. While true, resume() and autoplay on prepare are blocked.
     *  Set by holdForGame(), cleared by releaseHold() or clear(). */
    private static boolean playbackHold;
    private static Context appContext;

    private static final Handler  ticker = new Handler(Looper.getMainLooper());

    private static Cb cb;

    public static synchronized void setCallback(Cb c) { cb = c; }
    public static synchronized void detach() { cb = null; }

    public static synchronized State state() {
        return new State(currentUrl, currentTitle, playing && prepared,
                         mp != null, byUserId, durationMs);
    }
    public static synchronized boolean isActive() { return mp != null; }
    public static synchronized boolean isPlaying() { return mp != null && playing && prepared; }
    public static synchronized String currentUrl() { return currentUrl; }
    public static synchronized int positionMs() {
        if (mp == null) return lastServerPosition;
        if (playing && mp.isPlaying()) {
            try { return mp.getCurrentPosition(); } catch (Throwable ignored) {}
        }
        return lastServerPosition;
    }

    /** Entry point whenever the room's music state arrives. Pass null
     *  to fully tear down the player. */
    public static synchronized void apply(Context ctx, JSONObject music) {
        if (ctx != null) appContext = ctx.getApplicationContext();
        if (music == null || music.isNull("url")) { clear(); return; }
        String url = music.optString("url", "");
        if (url.isEmpty()) { clear(); return; }
        String title = music.optString("title", "Room music");
        boolean shouldPlay = music.optBoolean("playing", false);
        int pos = Math.max(0, music.optInt("positionMs", 0));
        int dur = Math.max(0, music.optInt("durationMs", 0));
        String by = music.optString("byUserId", "");

        // The track counts as the same only while a player exists, so after clear() or a failed
        // start the same URL builds a fresh player.
        boolean sameTrack = url.equals(currentUrl) && mp != null;
        currentTitle    = title;
        byUserId        = by.isEmpty() ? null : by;
        durationMs      = dur;
        // Stored before startTrack() so positionMs() reports the server cursor while the new
        // player is still preparing.
        lastServerPosition = pos;
        lastServerAtMs  = System.currentTimeMillis();

        if (!sameTrack) {
            startTrack(ctx, url, pos, shouldPlay);
            return;
        }
        wantPlay = shouldPlay;
        // Same track — handle play/pause + seek.
        if (shouldPlay && !playing) resume();
        else if (!shouldPlay && playing) pause();
        // Drift correction (>2 s)
        if (prepared) {
            try {
                // While paused, local is lastServerPosition, which was just set to pos, so no seek
                // happens until playback resumes.
                int local = mp.isPlaying() ? mp.getCurrentPosition() : (playing ? mp.getCurrentPosition() : lastServerPosition);
                if (Math.abs(local - pos) > 2000) mp.seekTo(pos);
            } catch (Throwable ignored) {}
        }
        notifyState();
    }

    private static void startTrack(Context ctx, String url, int startMs, boolean autoplay) {
        // Resets playing and prepared so isPlaying() and state() report stopped until the new
        // source is prepared.
        release();
        currentUrl = url;
        playing    = false;
        prepared   = false;
        wantPlay   = autoplay;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            // We accept both server-relative ("/...") and absolute URLs.
            Uri src = resolve(ctx, url);
            mp.setDataSource(ctx, src);
            mp.setLooping(false);
            final int start = startMs;
            // Runs after prepareAsync(); the hold is checked here, so a holdForGame() made during
            // loading still blocks autoplay.
            mp.setOnPreparedListener(p -> {
                prepared = true;
                // A non-positive duration from the player keeps the duration the server sent.
                durationMs = p.getDuration() > 0 ? p.getDuration() : durationMs;
                applyVolume();
                // Seeks before start() so audio begins at the server cursor instead of at zero.
                if (start > 0) {
                    try { p.seekTo(start); } catch (Throwable ignored) {}
                }
                if (wantPlay && !playbackHold) {
                    p.start();
                    playing = true;
                    requestFocus(ctx);
                    startTicker();
                }
                notifyState();
            });
            mp.setOnCompletionListener(p -> {
                playing = false;
                stopTicker();
                notifyState();
            });
            mp.setOnErrorListener((p, what, extra) -> {
                Log.w(TAG, "room music playback error " + what + "/" + extra);
                notifyError("Room music could not be played on this device");
                synchronized (RoomMusic.class) {
                    if (p == mp) {
                        stopTicker();
                        abandonFocus();
                        release();
                        playing = false;
                    }
                }
                notifyState();
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                return true;
            });
            mp.prepareAsync();
        } catch (Throwable e) {
            release();
            notifyError("Room music is unavailable");
        }
    }

    private static Uri resolve(Context ctx, String url) {
        // Absolute http(s) URLs are used as given, "/" paths are joined to the server base, and
        // anything else is parsed unchanged.
        if (url.startsWith("http://") || url.startsWith("https://")) return Uri.parse(url);
        if (url.startsWith("/")) {
            return Uri.parse(ServerConfig.baseUrl() + url);
        }
        return Uri.parse(url);
    }

    public static synchronized void pause() {
        if (mp == null || !playing) return;
        // Saves the position first so positionMs() and the paused progress tick keep showing where
        // playback stopped.
        try { lastServerPosition = mp.getCurrentPosition(); } catch (Throwable ignored) {}
        try { mp.pause(); } catch (Throwable ignored) {}
        playing = false;
        stopTicker();
        abandonFocus();
        notifyState();
    }

    public static synchronized void resume() {
        if (mp == null) return;
        if (playing || playbackHold || !prepared) return;
        try { mp.start(); playing = true; requestFocus(appContext); startTicker(); notifyState(); } catch (Throwable ignored) {}
    }

    /** Pause the player and stay silent until releaseHold(). The cursor
     *  is preserved so a later resume plays from the right position. */
    public static synchronized void holdForGame() {
        // pause() itself ignores the hold; the flag is what keeps later resume() calls and
        // autoplay silent.
        playbackHold = true;
        pause();
    }

    public static synchronized void releaseHold() {
        // Clears only the flag and does not restart playback; that waits for resume() or a push
        // with playing=true.
        playbackHold = false;
    }

    public static synchronized void clear() {
        stopTicker();
        abandonFocus();
        release();
        // Leaving a room also drops any game hold, so the next room's music can autoplay.
        playbackHold = false;
        currentUrl    = null;
        currentTitle  = "Room music";
        byUserId      = null;
        playing       = false;
        prepared      = false;
        durationMs    = 0;
        lastServerPosition = 0;
        notifyState();
    }

    private static void release() {
        // Errors from release are ignored, and mp is nulled either way.
        try { if (mp != null) mp.release(); } catch (Throwable ignored) {}
        mp = null;
        prepared = false;
    }

    /** Per-device room-music volume. 0..100. Independent of the
     *  phone's media volume. */
    public static synchronized void setVolume(int percent) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        volumePercent = Math.max(0, Math.min(100, percent));
        applyVolume();
        notifyState();
    }
    public static synchronized int getVolume() { return volumePercent; }
    private static void applyVolume() {
        if (mp == null) return;
        // Example: 40 percent gives 0.4f per channel. Mute forces 0 but keeps volumePercent, so
        // unmuting restores the level.
        float v = volumePercent / 100f;
        if (outputMuted) v = 0f;
        try { mp.setVolume(v, v); } catch (Throwable ignored) {}
    }

    /** Tick the UI every 500 ms so the seek bar keeps moving smoothly. */
    private static void startTicker() {
        // Removing first keeps repeated starts from running two tick chains at once.
        ticker.removeCallbacks(tick);
        ticker.post(tick);
    }
    private static void stopTicker() {
        ticker.removeCallbacks(tick);
    }
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            // Runs on the main looper, so it takes the class lock to read the same state as the
            // synchronized methods.
            synchronized (RoomMusic.class) {
                if (mp != null && playing) {
                    // Re-request audio focus if it was dropped.
                    if (!focusHeld && !VoiceSession.callOwnsAudio()) {
                        requestFocus(appContext);
                    }
                    if (cb != null) {
                        try {
                            cb.onProgress(mp.isPlaying() ? mp.getCurrentPosition() : lastServerPosition,
                                          durationMs > 0 ? durationMs : mp.getDuration());
                        } catch (Throwable ignored) {}
                    }
                    lastServerPosition = positionMs();
                    ticker.postDelayed(this, 500);
                    return;
                }
            }
            // The chain stops once playback stops or the player is gone.
            ticker.removeCallbacks(this);
        }
    };

    private static void notifyState() {
        // Reads the callback into a local so detach() between the check and the call cannot null
        // it.
        Cb c = cb;
        if (c != null) {
            // Callback exceptions are swallowed so a UI fault cannot break player state.
            try { c.onState(state()); } catch (Throwable ignored) {}
        }
    }

    private static void notifyError(String msg) {
        Cb c = cb;
        if (c != null) {
            try { c.onError(msg); } catch (Throwable ignored) {}
        }
    }

    private static final AudioManager.OnAudioFocusChangeListener focusListener =
            focus -> {
        if (focus == AudioManager.AUDIOFOCUS_LOSS
                || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Both permanent and transient loss pause; regaining focus never resumes by itself.
            if (VoiceSession.callOwnsAudio()) return; // call has priority
            pause();
        }
        // GAIN: keep room music paused until it is resumed.
    };

    private static void requestFocus(Context ctx) {
        try {
            // Focus is left to the call, and focusHeld stays false so the ticker retries later.
            if (VoiceSession.callOwnsAudio()) { focusHeld = false; return; }
            if (audioMgr == null) {
                audioMgr = (AudioManager) ctx.getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
            }
            if (audioMgr == null) return;
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                Api26.request(audioMgr, focusListener);
            } else {
                audioMgr.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            focusHeld = true;
        } catch (Throwable ignored) {}
    }

    private static void abandonFocus() {
        try {
            if (VoiceSession.callOwnsAudio()) { focusHeld = false; return; }
            if (audioMgr != null) {
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    Api26.abandon(audioMgr);
                } else {
                    audioMgr.abandonAudioFocus(focusListener);
                }
            }
            focusHeld = false;
        } catch (Throwable ignored) {}
    }

    /** Inner holder so {@link #requestFocus} does not reference
     *  {@link AudioFocusRequest} on API &lt; 26 (class verification). */
    private static final class Api26 {
        /**
         * One request object is kept so abandon() releases the same request that was granted.
         */
        private static android.media.AudioFocusRequest req;
        static void request(AudioManager am, AudioManager.OnAudioFocusChangeListener listener) {
            // Built once, so the listener from the first call is the one used afterwards.
            if (req == null) {
                req = new android.media.AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(listener)
                        .build();
            }
            am.requestAudioFocus(req);
        }
        static void abandon(AudioManager am) {
            if (req != null) am.abandonAudioFocusRequest(req);
        }
    }

    /** Upload helper. Posts the device-picked audio bytes as the raw request
     *  body to /api/room-music/upload and returns the URL from the response,
     *  or null on failure. Blocking network call. */
    public static String upload(Context ctx, Uri uri) {
        // Call off the main thread; Android rejects network I/O there.
        HttpURLConnection conn = null;
        try {
            // Read the display name + mime via the resolver.
            ContentResolver cr = ctx.getContentResolver();
            String mime = cr.getType(uri);
            // A missing or non-audio type is sent as generic binary.
            if (mime == null || !mime.startsWith("audio/")) mime = "application/octet-stream";
            String displayName = "song";
            try {
                Cursor c = cr.query(uri, null, null, null, null);
                if (c != null) {
                    int idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    // Keeps "song" when the provider has no display name.
                    if (idx >= 0 && c.moveToFirst()) displayName = c.getString(idx);
                    c.close();
                }
            } catch (Throwable ignored) {}

            // The name goes both in the encoded query and in the X-File-Name header.
            URL url = new URL(ServerConfig.baseUrl() + "/api/room-music/upload?name="
                              + android.net.Uri.encode(displayName));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // 20 s to connect and 120 s to read, since large files take long to upload and
            // process.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("Content-Type", mime);
            conn.setRequestProperty("X-File-Name", displayName.matches("[\\x20-\\x7e]*")
                    ? displayName : android.net.Uri.encode(displayName));
            String token = Session.token();
            if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);

            InputStream in = cr.openInputStream(uri);
            // Returns before any body is written if the file cannot be opened.
            if (in == null) return null;
            try (InputStream src = in; OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = src.read(buf)) != -1) out.write(buf, 0, n);
                out.flush();
            }

            int code = conn.getResponseCode();
            // The error stream is read on failure only so its body can be logged.
            InputStream resIn = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (resIn != null) {
                byte[] rb = new byte[4096]; int r;
                while ((r = resIn.read(rb)) != -1) sb.append(new String(rb, 0, r, "UTF-8"));
                resIn.close();
            }
            if (code < 200 || code >= 300) {
                Log.w(TAG, "upload failed " + code + ": " + sb);
                return null;
            }
            JSONObject j = new JSONObject(sb.toString());
            // Success needs both a 2xx status and "ok":true; a missing url still yields null.
            if (!j.optBoolean("ok", false)) return null;
            return j.optString("url", null);
        } catch (Throwable t) {
            Log.w(TAG, "upload error", t);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
