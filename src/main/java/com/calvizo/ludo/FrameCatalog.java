/*
 * Keeps process-wide caches of frame colours, animated flags and the active frame for each avatar
 * URL. These caches are filled by background threads that call ApiClient. preload starts a
 * one-time store fetch, then loads the active frames and starts a polling loop on the main looper.
 * When each active-frames attempt ends, watched CircleAvatar instances and registered Runnables
 * are notified on the main thread. Lookups such as frameForAvatar, colorOf and isAnimated read
 * under a lock on each map and return defaults for anything unknown.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FrameCatalog {
    /**
     * Set before the store thread starts, so a second preload call never starts another fetch; a
     * failed fetch is not retried because the flag stays true.
     */
    private static volatile boolean loaded = false;
    /**
     * True once any active-frames attempt has finished, even a failed one; while false,
     * frameForAvatar answers "".
     */
    private static volatile boolean framesLoaded = false;
    /**
     * Guards against two active-frames fetches overlapping; it is cleared only by the fetch thread
     * when it finishes.
     */
    private static volatile boolean framesLoading = false;
    private static volatile boolean polling = false;

    private static final HashMap<String, Integer> COLORS = new HashMap<>();
    private static final HashSet<String> ANIMATED = new HashSet<>();
    private static final HashMap<String, String> FRAME_BY_URL = new HashMap<>();
    /**
     * Weak keys let an avatar be garbage collected without being unregistered.
     */
    private static final Set<CircleAvatar> WATCHERS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * A copy-on-write list lets listeners add or remove themselves while the main-thread
     * notification loop is iterating.
     */
    private static final List<Runnable> LOAD_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FrameCatalog() {}

    public static void preload(Context ctx) {
        if (!loaded) {
            loaded = true;
            new Thread(() -> {
                String res = ApiClient.get("/api/store");
                if (res == null) return;
                try {
                    JSONArray arr = new JSONObject(res).optJSONArray("items");
                    if (arr == null) return;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject it = arr.optJSONObject(i);
                        // Only "items" entries with category "frame", a non-empty code and a meta
                        // object contribute colours or animated flags.
                        if (it == null || !"frame".equals(it.optString("category", ""))) {
                            continue;
                        }
                        String code = it.optString("code", "");
                        if (code.isEmpty()) continue;
                        JSONObject meta = it.optJSONObject("meta");
                        if (meta == null) continue;
                        String hex = meta.optString("color", "");
                        if (!hex.isEmpty()) {
                            try {
                                synchronized (COLORS) {
                                    // Color.parseColor throws on a malformed value; the inner
                                    // catch drops only that colour, and the animated flag below is
                                    // still read.
                                    COLORS.put(code, Color.parseColor(hex));
                                }
                            } catch (Exception ignored) {}
                        }
                        if (meta.optBoolean("animated", false)) {
                            synchronized (ANIMATED) {
                                ANIMATED.add(code);
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }, "frame-catalog").start();
        }

        // Runs on every preload call, but returns early when frames are already loaded or a load
        // is in flight.
        loadActiveFrames(false);
        startPolling();
    }

    public static void refreshCrown(Context ctx) {
        // Clearing the flag makes frameForAvatar return "" until the forced reload finishes; if a
        // load is already running, the forced call returns early and that running thread sets the
        // flag back to true.
        framesLoaded = false;
        loadActiveFrames(true);
    }

    /**
     * synchronized makes the check-and-set of framesLoading atomic across callers.
     */
    private static synchronized void loadActiveFrames(boolean force) {
        if (framesLoading) return;
        if (!force && framesLoaded) return;
        framesLoading = true;
        new Thread(() -> {
            String res = null;
            try {
                res = ApiClient.get("/api/frames/active");
            } catch (Exception ignored) {}

            Map<String, String> next = new HashMap<>();
            // Stays false on a null response, bad JSON or a body with neither "frames" nor "urls",
            // so a failed fetch keeps the previous map instead of wiping it.
            boolean parsed = false;
            if (res != null) {
                try {
                    JSONObject root = new JSONObject(res);
                    JSONArray arr = root.optJSONArray("frames");
                    if (arr != null) {
                        parsed = true;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject row = arr.optJSONObject(i);
                            if (row == null) continue;
                            String key = key(row.optString("url", ""));
                            String code = row.optString("frame", "");
                            if (!key.isEmpty() && !code.isEmpty()) {
                                next.put(key, code);
                            }
                        }
                    } else {
                        // A bare list of URLs all get the default crown frame
                        JSONArray urls = root.optJSONArray("urls");
                        if (urls != null) {
                            parsed = true;
                            for (int i = 0; i < urls.length(); i++) {
                                String key = key(urls.optString(i, ""));
                                if (!key.isEmpty()) {
                                    next.put(key, "gold_crown_host");
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            if (parsed) {
                // Clearing and refilling under one lock means a reader sees either the whole old
                // map or the whole new one.
                synchronized (FRAME_BY_URL) {
                    FRAME_BY_URL.clear();
                    FRAME_BY_URL.putAll(next);
                }
            }

            // Set even when parsing failed, so lookups resume against whatever map is held.
            framesLoaded = true;
            framesLoading = false;
            // Listeners run after every attempt, including failed ones, so they cannot assume the
            // map changed.
            MAIN.post(() -> {
                for (CircleAvatar avatar : WATCHERS) {
                    if (avatar != null) avatar.onFrameCatalogLoaded();
                }
                for (Runnable listener : LOAD_LISTENERS) {
                    if (listener != null) listener.run();
                }
            });
        }, "frame-active").start();
    }

    private static void startPolling() {
        // Only one loop is ever started: the first refresh comes after 10 s, then every 30 s;
        // nothing in this class removes the callback.
        if (polling) return;
        polling = true;
        MAIN.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tick that finds a fetch in flight skips this round but still schedules the
                // next one.
                if (!framesLoading) loadActiveFrames(true);
                MAIN.postDelayed(this, 30000L);
            }
        }, 10000L);
    }

    static void watch(CircleAvatar avatar) {
        if (avatar != null) WATCHERS.add(avatar);
    }

    static void addFrameLoadedListener(Runnable listener) {
        // The contains check keeps the same Runnable from running twice per load.
        if (listener != null && !LOAD_LISTENERS.contains(listener)) {
            LOAD_LISTENERS.add(listener);
        }
    }

    static void removeFrameLoadedListener(Runnable listener) {
        if (listener != null) LOAD_LISTENERS.remove(listener);
    }

    static String frameForAvatar(String url) {
        if (!framesLoaded) return "";
        String key = key(url);
        if (key.isEmpty()) return "";
        synchronized (FRAME_BY_URL) {
            String code = FRAME_BY_URL.get(key);
            return code == null ? "" : code;
        }
    }

    // Normalizes an avatar URL to its "/uploads/..." path so host differences don't matter
    private static String key(String url) {
        if (url == null) return "";
        String clean = url.trim();
        if (clean.isEmpty()) return "";
        int at = clean.indexOf("/uploads/");
        return at >= 0 ? clean.substring(at) : clean;
    }

    public static int colorOf(Context ctx, String code) {
        Integer c = null;
        if (code != null) {
            synchronized (COLORS) {
                c = COLORS.get(code);
            }
        }
        // A null or unknown code, or a lookup made before the store fetch has stored colours, gets
        // ThemeColors.CYAN_BRIGHT.
        return c != null ? c : ThemeColors.CYAN_BRIGHT;
    }

    public static boolean isAnimated(String code) {
        if (code == null) return false;
        synchronized (ANIMATED) {
            return ANIMATED.contains(code);
        }
    }

    static View ringFor(Context ctx, String code) {
        View view = new View(ctx);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(0);
        // The stroke is 2 dp but never under 2 px: a density of 1.5 gives 3 px, and a density of
        // 0.75 rounds 1.5 to 2 px. A fill colour of 0 leaves the ring transparent inside.
        ring.setStroke(Math.max(2, Math.round(ctx.getResources().getDisplayMetrics().density * 2f)), colorOf(ctx, code));
        view.setBackground(ring);
        return view;
    }
}
