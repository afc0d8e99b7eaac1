/*
 * Provides emoji animation files and static WebP images, either read from the APK's assets or
 * downloaded from the server at ServerConfig.baseUrl() into app-private cache folders.
 * ensureAvailable and ensureStaticAvailable first check the cache on the calling thread, then
 * group concurrent requests per codepoint key so that one background download on a shared
 * three-thread pool serves every waiter. finish posts each waiter's result to the main thread. The
 * two manifest refresh methods fetch a JSON catalog, merge it into a registry when its version is
 * not below the saved one, and then record that version.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache-first access to animated (emoji_anim) and static 3D (emoji_3d) emoji
 * assets.
 *
 * <p>Bundled animations ship inside the APK under assets/emoji_anim/ and are
 * used directly. Remote assets are downloaded only through
 * {@link #ensureAvailable} / {@link #ensureStaticAvailable}, size-capped, and
 * any failure leaves the Unicode fallback in place.</p>
 *
 * <p>Remote cache: {@code files/emoji_anim/v1/<file>}. Downloads are
 * idempotent: existing files are never re-fetched and concurrent requests for
 * one codepoint share a single in-flight download.</p>
 */
public final class EmojiAssetManager {

    private static final String TAG = "EmojiAssets";
    private static final String ANIM_DIR = "emoji_anim";
    /**
     * Equals 3,145,728 bytes; download returns false once the running total of bytes read passes
     * this.
     */
    private static final long MAX_ANIM_BYTES = 3L * 1024 * 1024; // per-asset cap
    private static final String ANIM_VERSION_PREFS = "wara_emoji_anim";
    private static final String KEY_VERSION = "manifest_version";

    public interface Callback {
        /** Main thread. true: local stream available; false: unavailable (fallback). */
        void onReady(boolean ready);
    }

    /**
     * volatile plus the double-checked lock in get publishes one fully built instance; only the
     * first caller's context matters, reduced to the application context.
     */
    private static volatile EmojiAssetManager instance;

    public static EmojiAssetManager get(Context ctx) {
        if (instance == null) {
            synchronized (EmojiAssetManager.class) {
                if (instance == null) instance = new EmojiAssetManager(ctx);
            }
        }
        return instance;
    }

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Downloads and manifest fetches all share these three threads, so at most three network tasks
     * run at once and the rest queue; daemon threads do not hold the process open.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "emoji-assets");
        t.setDaemon(true);
        return t;
    });
    /**
     * A key being present means its animation download is running, and the list holds every
     * callback waiting for it; always read and written while synchronized on the map itself,
     * including in finish.
     */
    private final Map<String, List<Callback>> animInFlight = new HashMap<>();

    private EmojiAssetManager(Context ctx) {
        app = ctx.getApplicationContext();
    }

    /** Asset path of a bundled animation. */
    public String localAssetPath(EmojiAnimationRegistry.Entry entry) {
        return ANIM_DIR + "/" + entry.file;
    }

    /**
     * Drops any directory part of entry.file so the cache stays flat, e.g. "set/1f600.json" is
     * stored as emoji_anim/v1/1f600.json, while download still requests the full relative path.
     */
    public File remoteFile(EmojiAnimationRegistry.Entry entry) {
        String name = entry.file;
        int sl = name.lastIndexOf('/');
        if (sl >= 0) name = name.substring(sl + 1);
        return new File(animCacheDir(), name);
    }

    private File animCacheDir() {
        File d = new File(app.getFilesDir(), "emoji_anim/v1");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Sync check: can open() the stream right now. */
    public boolean isAvailable(EmojiAnimationRegistry.Entry entry) {
        // Bundled entries count as present without a check; a cached file needs more than 64
        // bytes, in line with download refusing bodies under 64 bytes.
        if (entry.local) return true;
        File f = remoteFile(entry);
        return f.exists() && f.length() > 64;
    }

    /**
     * Bundled assets are available immediately. Remote/cache download runs off
     * the main thread and stays idempotent for concurrent renders.
     */
    public void ensureAvailable(EmojiAnimationRegistry.Entry entry, Callback cb) {
        if (entry.local) {
            main.post(() -> cb.onReady(true));
            return;
        }
        if (isAvailable(entry)) {
            main.post(() -> cb.onReady(true));
            return;
        }
        // Requests are grouped by codepoints, not file name: the first caller creates the list and
        // starts the download, and later callers only append and return.
        final String key = entry.codepoints;
        synchronized (animInFlight) {
            List<Callback> waiters = animInFlight.get(key);
            if (waiters != null) {
                waiters.add(cb);
                return;
            }
            List<Callback> list = new ArrayList<>();
            list.add(cb);
            animInFlight.put(key, list);
        }
        io.execute(() -> {
            boolean ok = false;
            try {
                // Every exception is caught so that finish always runs; otherwise the key would
                // stay in animInFlight and later callers would wait forever without a callback.
                ok = download(ANIM_DIR + "/" + entry.file, remoteFile(entry), MAX_ANIM_BYTES);
            } catch (Exception e) {
                Log.w(TAG, "download failed " + entry.codepoints + ": " + e.getMessage());
            }
            finish(animInFlight, key, ok);
        });
    }

    /** Open the asset stream (bundled or cached file). Caller closes. */
    public InputStream open(EmojiAnimationRegistry.Entry entry) throws Exception {
        // For remote entries FileInputStream throws when the cached file is absent, so call this
        // only after isAvailable or ensureAvailable reports true.
        if (entry.local) {
            return app.getAssets().open(localAssetPath(entry));
        }
        return new FileInputStream(remoteFile(entry));
    }

    /**
     * Fetch emoji_anim/manifest.json in the background and merge its entries
     * when its version is not older than the saved one. The bundled catalog
     * remains usable on any failure.
     */
    public void refreshRemoteManifest(EmojiAnimationRegistry registry) {
        io.execute(() -> {
            JSONObject m = fetchManifest(ANIM_DIR + "/manifest.json");
            if (m == null) return; // bundled keeps serving
            try {
                // A missing version counts as 1 and a missing saved version as 0, so the first
                // manifest is always accepted; an equal version merges again, e.g. saved 3 accepts
                // 3 or 4 and skips 2.
                int version = m.optInt("version", 1);
                int current = app.getSharedPreferences(ANIM_VERSION_PREFS, Context.MODE_PRIVATE)
                        .getInt(KEY_VERSION, 0);
                JSONArray items = m.optJSONArray("items");
                if (items == null || version < current) return;
                registry.mergeRemote(items, version);
                // The version is saved only after mergeRemote returns without throwing; apply
                // writes to disk asynchronously.
                app.getSharedPreferences(ANIM_VERSION_PREFS, Context.MODE_PRIVATE)
                        .edit().putInt(KEY_VERSION, version).apply();
            } catch (Exception ignored) { }
        });
    }

    private static final long MAX_STATIC_BYTES = 1L * 1024 * 1024; // per-emoji cap
    private static final String STATIC_DIR = "emoji_3d";
    private static final String STATIC_VERSION_PREFS = "wara_emoji_3d";
    private final Map<String, List<Callback>> staticInFlight = new HashMap<>();

    /**
     * After trimming and upper-casing, only hex digits and hyphens up to 64 characters pass, e.g.
     * " 1F600-FE0F " becomes "1f600-fe0f.webp"; anything else yields "", which callers treat as
     * rejected, so no slash or dot from the key reaches the file path or URL.
     */
    private static String staticFileName(String codepoints) {
        if (codepoints == null) return "";
        String v = codepoints.trim().toUpperCase(Locale.US);
        if (v.isEmpty() || v.length() > 64) return "";
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || ch == '-')) return "";
        }
        return v.toLowerCase(Locale.US) + ".webp";
    }

    private File staticCacheDir() {
        File d = new File(app.getFilesDir(), "emoji_3d/v1");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** WebP file path for a codepoint key, or null when the key is unsafe. */
    public File staticFile(String codepoints) {
        String name = staticFileName(codepoints);
        // An empty name means the key was rejected, reported as null here and as unavailable by
        // isStaticAvailable.
        if (name.isEmpty()) return null;
        return new File(staticCacheDir(), name);
    }

    public boolean isStaticAvailable(String codepoints) {
        File f = staticFile(codepoints);
        return f != null && f.exists() && f.length() > 64;
    }

    public void ensureStaticAvailable(String codepoints, Callback cb) {
        String name = staticFileName(codepoints);
        // A rejected key still answers through a main-thread post, so callers get every result on
        // the main thread.
        if (name.isEmpty()) {
            main.post(() -> cb.onReady(false));
            return;
        }
        if (isStaticAvailable(codepoints)) {
            main.post(() -> cb.onReady(true));
            return;
        }
        final String key = codepoints;
        synchronized (staticInFlight) {
            List<Callback> waiters = staticInFlight.get(key);
            if (waiters != null) {
                waiters.add(cb);
                return;
            }
            List<Callback> list = new ArrayList<>();
            list.add(cb);
            staticInFlight.put(key, list);
        }
        io.execute(() -> {
            boolean ok = false;
            try {
                File dest = staticFile(codepoints);
                // Fetched from emoji_3d/webp/<name> using the checked file name, never the raw
                // key.
                ok = dest != null && download(STATIC_DIR + "/webp/" + name, dest, MAX_STATIC_BYTES);
            } catch (Exception e) {
                Log.w(TAG, "3d download failed " + codepoints + ": " + e.getMessage());
            }
            finish(staticInFlight, key, ok);
        });
    }

    /** Fetch emoji_3d/manifest.json in the background and merge its entries. */
    public void refreshRemoteStaticManifest(EmojiStaticRegistry registry) {
        io.execute(() -> {
            JSONObject m = fetchManifest(STATIC_DIR + "/manifest.json");
            if (m == null) return;
            try {
                int version = m.optInt("version", 1);
                int current = app.getSharedPreferences(STATIC_VERSION_PREFS, Context.MODE_PRIVATE)
                        .getInt(KEY_VERSION, 0);
                JSONArray items = m.optJSONArray("items");
                if (items == null || version < current) return;
                registry.mergeRemote(items, version);
                app.getSharedPreferences(STATIC_VERSION_PREFS, Context.MODE_PRIVATE)
                        .edit().putInt(KEY_VERSION, version).apply();
            } catch (Exception ignored) { }
        });
    }

    /**
     * The waiter list is taken out under the lock, then delivered outside it on the main thread; a
     * request arriving after removal either finds the file cached or starts a new download.
     */
    private void finish(Map<String, List<Callback>> inFlight, String key, boolean ok) {
        List<Callback> waiters;
        synchronized (inFlight) {
            waiters = inFlight.remove(key);
        }
        if (waiters == null) return;
        main.post(() -> {
            for (Callback c : waiters) c.onReady(ok);
        });
    }

    private JSONObject fetchManifest(String path) {
        HttpURLConnection c = null;
        InputStream in = null;
        try {
            // The path is appended to the base URL with one slash, so path must not start with a
            // slash.
            URL url = new URL(ServerConfig.baseUrl() + "/" + path);
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent", "WaraChat/1.0");
            // Any status other than 200 counts as no manifest, as does any exception below, so the
            // bundled catalog keeps serving.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            in = c.getInputStream();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bout.write(buf, 0, n);
                // Checked after each write, so the buffer may hold up to one extra 8 KiB chunk
                // beyond 2 MiB before giving up.
                if (bout.size() > (2 * 1024 * 1024)) return null; // sanity cap
            }
            // Bytes are decoded as UTF-8; a parse error is caught and returns null.
            return new JSONObject(new String(bout.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) { try { in.close(); } catch (Exception ignored) { } }
            if (c != null) c.disconnect();
        }
    }

    private boolean download(String relPath, File dest, long maxBytes) throws Exception {
        String url = ServerConfig.baseUrl() + "/" + relPath;
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream out = null;
        // The partial file sits beside dest, so renameTo moves it within the same directory and
        // dest only ever appears complete.
        File tmp = new File(dest.getAbsolutePath() + ".part");
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent", "WaraChat/1.0");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Checked before writing, so the temp file never exceeds the cap, e.g. with a 1
                // MiB cap of 1,048,576 bytes, the chunk that brings the total to 1,056,768 is
                // never written.
                if (total > maxBytes) {
                    out.close(); out = null;
                    return false; // over cap: partial discarded below
                }
                out.write(buf, 0, n);
            }
            out.flush();
            out.close(); out = null;
            // Bodies under 64 bytes are rejected; the finally block then deletes the temp file.
            if (total < 64) return false;
            return tmp.renameTo(dest);
        } finally {
            if (out != null) { try { out.close(); } catch (Exception ignored) { } }
            if (in != null) { try { in.close(); } catch (Exception ignored) { } }
            if (c != null) c.disconnect();
            // Deletes the .part file after any failure, including a non-200 status, an oversize or
            // short body, an exception or a failed rename, whenever dest does not already exist.
            if (tmp.exists() && !dest.exists()) tmp.delete(); // clean partials
        }
    }
}
