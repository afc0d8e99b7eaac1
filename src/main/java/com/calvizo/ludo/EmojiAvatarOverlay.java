package com.calvizo.ludo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * When a user sends an emoji, that emoji briefly bursts from the avatar view
 * passed in, then fades out with a scale/opacity exit.
 *
 *  - Uses the same Lottie/PNG emoji asset as the chat, falling back to the glyph.
 *  - Stays inside the activity window (a FrameLayout added to the root view).
 *  - Won't stack: restarting for the same avatar cancels the previous burst.
 *  - Bails out cleanly if the avatar is not attached or no emoji is present.
 */
public final class EmojiAvatarOverlay {

    // Pop in with a springy overshoot, hold visibly, then scale up and fade out.
    private static final int POP_MS = 240;
    /**
     * Timeline: the pop lasts 240 ms, the hold timer starts when the pop ends, then the fade lasts
     * 420 ms. That is about 240 + 2350 + 420 = 3010 ms from start to removal.
     */
    private static final int HOLD_MS = 2350;
    private static final int FADE_MS = 420;
    /**
     * Used both as the retry delay in start() and as the follow interval. Ten retries at 80 ms
     * means start() gives up after about 800 ms.
     */
    private static final int TICK_MS = 80;

    /**
     * Every timer is posted to this one handler so finish() can remove the tick and fade tasks by
     * reference.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // One in-flight overlay per avatar view → repeat sends restart, not stack.
    private static final Map<View, Overlay> ACTIVE = new HashMap<>();

    /**
     * Everything finish() needs to tear a burst down. The finished flag makes teardown run once,
     * whichever of tick, fade or cancel reaches it first.
     */
    private static final class Overlay {
        final View anchor;
        final ViewGroup root;       // root view of the window
        final FrameLayout host;     // the burst view we animate + reposition
        final View content;         // lottie/image/text inside the host
        final Bitmap bitmap;        // recycled on cleanup (may be null)
        final int size;
        boolean finished;
        Runnable tickTask;
        Runnable fadeTask;
        ObjectAnimator sway;

        Overlay(View anchor, ViewGroup root, FrameLayout host, View content,
                Bitmap bitmap, int size) {
            this.anchor = anchor;
            this.root = root;
            this.host = host;
            this.content = content;
            this.bitmap = bitmap;
            this.size = size;
        }
    }

    private EmojiAvatarOverlay() {}

    /**
     * Burst {@code content}'s first emoji out of {@code avatarView}. Safe to call
     * from any thread; the view work runs on the main thread. Silently no-ops if
     * the avatar isn't laid out/attached or no emoji is present.
     */
    public static void play(View avatarView, String content) {
        if (avatarView == null || content == null || content.isEmpty()) return;
        final String emoji = firstEmoji(content);
        if (emoji == null) return;
        // The emoji was already extracted on the calling thread. Re-posting play() repeats those
        // checks on the main thread, where the views and ACTIVE are touched.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> play(avatarView, content));
            return;
        }
        start(avatarView, emoji, 0);
    }

    /** First emoji segment in a (plain-text) chat message, in order, or null. */
    private static String firstEmoji(String content) {
        for (EmojiParser.Segment s : EmojiParser.parse(content)) {
            if (s.emoji) return s.text;
        }
        return null;
    }

    /**
     * attempt counts retries. After 10 the burst is dropped without notice.
     */
    private static void start(View anchor, String emoji, int attempt) {
        if (!anchor.isAttachedToWindow() || anchor.getWidth() <= 0 || anchor.getHeight() <= 0) {
            // Avatar not laid out yet — retry briefly.
            if (attempt < 10) anchor.postDelayed(() -> start(anchor, emoji, attempt + 1), TICK_MS);
            return;
        }
        Context ctx = anchor.getContext();
        AnimatedEmojiEngine engine = AnimatedEmojiEngine.get(ctx);
        EmojiAnimationRegistry lottieReg = EmojiAnimationRegistry.get(ctx);

        EmojiAnimationRegistry.Entry entry = lottieReg.lookup(emoji);
        if (entry != null && engine.isEnabled()) {
            // The composition can arrive later, so attachment is checked again inside the
            // callback. A null composition falls back to PNG or glyph.
            lottieReg.loadComposition(ctx, entry, comp -> {
                if (comp == null) { staticOrGlyph(anchor, ctx, emoji); return; }
                if (!anchor.isAttachedToWindow()) return;
                LottieAnimationView lv = new LottieAnimationView(ctx);
                lv.setComposition(comp);
                lv.setRepeatCount(LottieDrawable.INFINITE);
                lv.setSpeed(engine.speed());
                lv.playAnimation();
                // A Lottie view owns no bitmap of ours, so there is nothing to recycle.
                show(anchor, lv, null);
            });
            return;
        }
        staticOrGlyph(anchor, ctx, emoji);
    }

    /** Synchronous fallback: static PNG → plain glyph. */
    private static void staticOrGlyph(View anchor, Context ctx, String emoji) {
        if (!anchor.isAttachedToWindow()) return;
        EmojiStaticRegistry reg = EmojiStaticRegistry.get(ctx);
        String canon = EmojiParser.canonical(emoji);
        // Both checks must pass: the registry must know the emoji, and its file must be present on
        // disk.
        if (reg.has(emoji) && EmojiAssetManager.get(ctx).isStaticAvailable(canon)) {
            File f = EmojiAssetManager.get(ctx).staticFile(canon);
            Bitmap bmp = (f != null && f.exists())
                    ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
            if (bmp != null) {
                ImageView iv = new ImageView(ctx);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageBitmap(bmp);
                // The overlay now owns bmp and recycles it in finish().
                show(anchor, iv, bmp);
                return;
            }
        }
        // Last resort: render the emoji glyph itself, sized off the avatar.
        TextView tv = new TextView(ctx);
        tv.setText(emoji);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xFFFFFFFF);
        // Text size is in pixels, 1.05 times the larger avatar side, with a floor of 24 px. A 48
        // px avatar gives 50.4 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                Math.max(24f, Math.max(anchor.getWidth(), anchor.getHeight()) * 1.05f));
        tv.setIncludeFontPadding(false);
        show(anchor, tv, null);
        // Fetch the static asset for next time.
        if (reg.has(emoji)) {
            // The callback is empty. This burst stays a glyph, and only later bursts can use the
            // downloaded PNG.
            EmojiAssetManager.get(ctx).ensureStaticAvailable(canon, ok -> { });
        }
    }

    // ── Compose a burst view at the avatar and animate it ─────────────────
    private static void show(View anchor, View content, Bitmap bitmap) {
        View decorView = anchor.getRootView();
        // The burst is added to the root view, so that root must be able to hold children.
        if (!(decorView instanceof ViewGroup) || !anchor.isAttachedToWindow()) {
            // No overlay will own the bitmap, so it is freed here.
            recycle(bitmap);
            return; // no window / not attached
        }
        ViewGroup root = (ViewGroup) decorView;
        // Ends the previous burst for this anchor and drops its ACTIVE entry before the new one is
        // registered.
        cancel(anchor); // don't stack

        int w = Math.max(1, anchor.getWidth());
        int h = Math.max(1, anchor.getHeight());
        // Emoji is a touch larger than the avatar so it reads as a "burst".
        int size = Math.round(Math.max(w, h) * 1.5f);

        FrameLayout host = new FrameLayout(anchor.getContext());
        // Lets the swaying content draw past the square's corners.
        host.setClipChildren(false);
        host.setClickable(false);
        host.setFocusable(false);
        // Elevation plus bringChildToFront keep the burst drawn above the root's other children.
        host.setElevation(dp(anchor.getContext(), 80));
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        host.addView(content, contentLp);

        try {
            // If adding fails, nothing has been registered yet, so only the bitmap needs freeing.
            root.addView(host, size, size);
        } catch (Exception e) {
            recycle(bitmap);
            return;
        }
        root.bringChildToFront(host);

        Overlay ov = new Overlay(anchor, root, host, content, bitmap, size);
        // Registered only after a successful add, so every ACTIVE entry has an attached host.
        ACTIVE.put(anchor, ov);
        // Positioned at once so the first frame is not drawn at the root's origin.
        position(ov);

        // Light "floating" sway for static content only — a Lottie already animates.
        if (!(content instanceof LottieAnimationView)) {
            ObjectAnimator sway = ObjectAnimator.ofFloat(content, "rotation", -6f, 6f);
            sway.setDuration(1600);
            sway.setRepeatCount(ValueAnimator.INFINITE);
            sway.setRepeatMode(ValueAnimator.REVERSE);
            sway.setInterpolator(new LinearInterpolator());
            sway.start();
            ov.sway = sway;
        }

        // Pop-in: quick spring scale + fade from the avatar.
        host.setAlpha(0f);
        // Grows from 0.5 to 1.05 with overshoot, then settles to 1.0 over 120 ms.
        host.setScaleX(0.5f);
        host.setScaleY(0.5f);
        host.animate()
                .alpha(1f).scaleX(1.05f).scaleY(1.05f)
                .setDuration(POP_MS).setInterpolator(new OvershootInterpolator(1.9f))
                .withEndAction(() -> {
                    // Once the burst has ended, no hold timer is scheduled.
                    if (ov.finished) return;
                    host.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    ov.fadeTask = () -> fade(ov);
                    MAIN.postDelayed(ov.fadeTask, HOLD_MS);
                })
                .start();

        // Keep following the avatar while it moves.
        ov.tickTask = new Runnable() {
            @Override public void run() {
                if (ov.finished) return;
                // If the host was removed from the window some other way, the overlay is torn down
                // instead of ticking on.
                if (!host.isAttachedToWindow()) { finish(ov); return; }
                position(ov);
                // Reschedules itself every 80 ms until finished or detached.
                MAIN.postDelayed(this, TICK_MS);
            }
        };
        MAIN.post(ov.tickTask);
    }

    private static void fade(Overlay ov) {
        if (ov.finished) return;
        // Stops the settle animation so it does not compete with the fade on scale.
        ov.host.animate().cancel();
        ov.host.animate()
                .alpha(0f).scaleX(1.22f).scaleY(1.22f)
                .setDuration(FADE_MS)
                .withEndAction(() -> finish(ov))
                .start();
    }

    private static void position(Overlay ov) {
        View anchor = ov.anchor;
        if (!anchor.isAttachedToWindow() || !ov.host.isAttachedToWindow()) return;
        int[] aLoc = new int[2];
        int[] rLoc = new int[2];
        anchor.getLocationOnScreen(aLoc);
        ov.root.getLocationOnScreen(rLoc);
        // Centres the square on the anchor, in root coordinates because setX/setY are relative to
        // the parent. Example: anchor at x 100, root at x 0, size 72, width 48 gives left = 100 −
        // 0 − 12 = 88.
        int left = aLoc[0] - rLoc[0] - (ov.size - anchor.getWidth()) / 2;
        int top = aLoc[1] - rLoc[1] - (ov.size - anchor.getHeight()) / 2;
        ov.host.setX(left);
        ov.host.setY(top);
    }

    private static void cancel(View anchor) {
        Overlay prev = ACTIVE.get(anchor);
        if (prev != null) finish(prev);
    }

    /** Tear down an overlay: stop callbacks/animators, detach, free the bitmap. */
    private static void finish(Overlay ov) {
        // Reachable from the tick, the fade's end action and cancel(). Only the first call acts.
        if (ov.finished) return;
        ov.finished = true;
        if (ov.tickTask != null) MAIN.removeCallbacks(ov.tickTask);
        if (ov.fadeTask != null) MAIN.removeCallbacks(ov.fadeTask);
        try { ov.host.animate().cancel(); } catch (Exception ignored) {}
        try { ov.root.removeView(ov.host); } catch (Exception ignored) {}
        if (ov.content instanceof LottieAnimationView) {
            try { ((LottieAnimationView) ov.content).cancelAnimation(); } catch (Exception ignored) {}
        }
        if (ov.sway != null) {
            try { ov.sway.cancel(); } catch (Exception ignored) {}
        }
        recycle(ov.bitmap);
        // Removes the entry only if it still maps to this overlay, so a newer burst for the same
        // anchor is not dropped.
        if (ACTIVE.get(ov.anchor) == ov) ACTIVE.remove(ov.anchor);
    }

    private static void recycle(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            try { bmp.recycle(); } catch (Exception ignored) {}
        }
    }

    /**
     * 80 dp at density 2.75 gives 220 px.
     */
    private static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

}
