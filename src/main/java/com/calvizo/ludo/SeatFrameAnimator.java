/*
 * Decodes each animated seat-frame resource once on a background thread, then advances it on the
 * main thread and redraws its current frame into one shared bitmap per resource. Views call
 * frame() from their draw to get that bitmap, and the first call for a resource also starts its
 * decode. Views call register() and unregister() as they come on or off screen. A Choreographer
 * callback redraws every loaded entry once per display frame, invalidates the registered views,
 * and re-posts itself only while at least one view is registered. Entry fields are changed only on
 * the main thread, and the loader hands its results back through the main Handler.
 */
package com.calvizo.ludo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One-decode, many-views animation for the seat-frame images.
 *
 * Each animated frame is decoded ONCE (process-wide, cached), ticked forward
 * manually, and the SAME current bitmap is stamped into EVERY matching seat
 * view. One decode, one bitmap, N draws — the animation cost is paid once no
 * matter how many seats use a frame.
 *
 * The texture is capped to {@link #MAX_FRAME_WIDTH} px wide so the many
 * on-board copies stay light.
 *
 * Older devices (no AnimatedImageDrawable) get a null frame here; callers
 * fall back to a static drawable. All draws happen on the main thread.
 */
final class SeatFrameAnimator {

    /** Max decoded frame width; wider sources are decoded scaled down to this. */
    private static final int MAX_FRAME_WIDTH = 720;

    /**
     * Per-resource state. bitmap is non-null only after a successful decode and start. failed
     * never resets, so a resource that failed is never decoded again and frame() keeps returning
     * null for it.
     */
    private static final class Entry {
        Drawable drawable;
        Bitmap bitmap;
        Canvas canvas;
        boolean loading;
        boolean failed;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread, so decodes run one after another rather than in parallel. It runs below normal
     * priority so it yields to the UI thread.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "seat-frame-loader");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    /**
     * Keyed by drawable resource id. Entries are never removed here, so a decoded drawable and its
     * bitmap stay cached for the life of the process.
     */
    private static final Map<Integer, Entry> ENTRIES = new HashMap<>();
    /**
     * Backed by a WeakHashMap, so a view that is garbage collected without calling unregister()
     * simply drops out of the set.
     */
    private static final Set<SeatFrameView> VIEWS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * True while a TICK callback is posted and has not yet run; this keeps at most one callback
     * pending.
     */
    private static boolean ticking = false;
    private static final Choreographer.FrameCallback TICK = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // A posted frame callback runs only once, so the flag is cleared first and
            // ensureTicker() at the end can post the next one. If no views are registered, the
            // method returns with the flag clear, and the next register() restarts the loop.
            ticking = false;
            if (VIEWS.isEmpty()) return; // nothing visible — stop ticking, costs nothing
            for (Entry entry : ENTRIES.values()) {
                if (entry.bitmap == null || entry.canvas == null || entry.drawable == null) continue;
                // The bitmap is cleared to transparent first; otherwise the previous frame would
                // show through the transparent areas of the new one.
                entry.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                try {
                    entry.drawable.draw(entry.canvas);
                } catch (Throwable drawError) {
                    // A draw failure retires the entry for good: with bitmap null, frame() returns
                    // null and views fall back to their static drawable.
                    entry.failed = true;
                    entry.drawable = null;
                    entry.bitmap = null;
                    entry.canvas = null;
                }
            }
            invalidateViews();
            ensureTicker();
        }
    };

    private SeatFrameAnimator() {
    }

    /** Latest animation frame for {@code res}, or null until decoded / on error. */
    static Bitmap frame(Context context, int res) {
        // Below API 28 there is no AnimatedImageDrawable, and res 0 means the caller has no
        // animated resource.
        if (Build.VERSION.SDK_INT < 28 || res == 0) return null;
        Entry entry = ENTRIES.get(res);
        if (entry == null) {
            entry = new Entry();
            // The entry is stored before loading starts. Later calls during the decode find it and
            // return its still-null bitmap instead of starting a second decode.
            ENTRIES.put(res, entry);
            startLoad(context, res, entry);
            return null;
        }
        return entry.bitmap; // null while loading (static placeholder shows)
    }

    /** Called by a seat view when it becomes visible — gets a frame to draw. */
    static void register(SeatFrameView view) {
        if (view == null) return;
        VIEWS.add(view);
        ensureTicker();
    }

    /** Called by a seat view when it hides / detaches. */
    static void unregister(SeatFrameView view) {
        if (view == null) return;
        VIEWS.remove(view);
    }

    private static void startLoad(Context context, int res, Entry entry) {
        if (entry.loading || entry.failed) return;
        entry.loading = true;
        // Only the application context is captured by the background task.
        Context app = context.getApplicationContext();
        LOADER.execute(() -> {
            AnimatedImageDrawable animated;
            Bitmap bitmap;
            try {
                ImageDecoder.Source source = ImageDecoder.createSource(app.getResources(), res);
                Drawable decoded = ImageDecoder.decodeDrawable(source, (decoder, info, source1) -> {
                    int width = info.getSize().getWidth();
                    int height = info.getSize().getHeight();
                    // Decode straight at a capped size — never hold the source-size bitmap in memory.
                    if (width > MAX_FRAME_WIDTH) {
                        // This keeps the aspect ratio: a 1080x1920 source gets scale 720/1080 =
                        // 0.667 and decodes at 720x1280.
                        int targetHeight = Math.max(1, Math.round(height * (MAX_FRAME_WIDTH / (float) width)));
                        decoder.setTargetSize(MAX_FRAME_WIDTH, targetHeight);
                    }
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); // we blit with a software Canvas
                });
                if (!(decoded instanceof AnimatedImageDrawable)) {
                    throw new IllegalStateException("not an animated image");
                }
                animated = (AnimatedImageDrawable) decoded;
                // createBitmap rejects a zero size, hence the floor of 1.
                int width = Math.max(1, animated.getIntrinsicWidth());
                int height = Math.max(1, animated.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (Throwable decodeError) {
                // This is posted to the main thread because Entry fields are only changed there.
                // failed stops any later startLoad, and frame() keeps returning null.
                MAIN.post(() -> {
                    entry.loading = false;
                    entry.failed = true;
                    invalidateViews();
                });
                return;
            }
            // Results are published on the main thread, so TICK, which reads the same fields
            // there, never sees a half-filled entry.
            MAIN.post(() -> {
                entry.loading = false;
                entry.drawable = animated;
                entry.bitmap = bitmap;
                entry.canvas = new Canvas(bitmap);
                try {
                    animated.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    animated.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    animated.setVisible(true, false);
                    animated.start();
                } catch (Throwable startError) {
                    // If starting the animation fails, the bitmap is dropped, so TICK skips this
                    // entry and frame() returns null.
                    entry.failed = true;
                    entry.bitmap = null;
                }
                invalidateViews();
                ensureTicker();
            });
        });
    }

    private static void ensureTicker() {
        // Repeated calls from register() and from TICK collapse into a single pending callback.
        if (ticking) return;
        ticking = true;
        Choreographer.getInstance().postFrameCallback(TICK);
    }

    private static void invalidateViews() {
        for (SeatFrameView view : VIEWS) {
            // Registered views that are no longer attached to a window are skipped.
            if (view == null || !view.isAttachedToWindow()) continue;
            view.invalidate();
        }
    }
}
