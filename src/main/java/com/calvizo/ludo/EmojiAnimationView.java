package com.calvizo.ludo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

/**
 * One animated emoji instance.
 *
 * <p>The visual is a stack:</p>
 *
 * <ol>
 *   <li>Unicode fallback text, shown until the animation is ready,</li>
 *   <li>the lottie overlay above it, shown once its composition is loaded.</li>
 * </ol>
 *
 * <p>A view never owns a running animation -- it asks the engine
 * ({@code AnimatedEmojiEngine#acquire}) for a slot when its composition becomes
 * ready and while visible, pauses and releases the slot when scrolled off-screen
 * or hidden, and releases on detach or finish. Runs are finite:
 * {@link LottieAnimationView#setRepeatCount} plus an {@code AnimatorListener}
 * that resets the frame and releases the slot.</p>
 */
public class EmojiAnimationView extends FrameLayout {

    private final EmojiAnimationRegistry.Entry entry;
    private final EmojiAnimationRegistry registry;
    private final AnimatedEmojiEngine engine;
    private final String playKey;
    private final EmojiMessageRenderer.PlaybackTracker tracker;

    private final TextView fallback;
    private final LottieAnimationView lottie;

    private boolean started;
    private boolean finished;
    private boolean paused;
    private boolean suppressPlay;

    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    private final android.graphics.Rect visible = new android.graphics.Rect();
    private android.view.ViewTreeObserver observer;
    private android.view.ViewTreeObserver.OnScrollChangedListener scrollListener;

    public EmojiAnimationView(Context ctx, EmojiAnimationRegistry.Entry entry,
                              String unicodeFallback, int sizePx, int fallbackTextSizeSp,
                              int fallbackColor, String playKey,
                              EmojiMessageRenderer.PlaybackTracker tracker) {
        super(ctx);
        this.entry = entry;
        registry = EmojiAnimationRegistry.get(ctx);
        engine = AnimatedEmojiEngine.get(ctx);
        // Normalised to an empty string so the tracker is never asked about a null key.
        this.playKey = playKey != null ? playKey : "";
        this.tracker = tracker;
        // children are never clipped
        setClipChildren(false);
        setClipToPadding(false);

        // 1) unicode fallback, shown until the animation is ready.
        fallback = new TextView(ctx);
        fallback.setText(unicodeFallback != null ? unicodeFallback : "");
        fallback.setTextSize(fallbackTextSizeSp);
        fallback.setTextColor(fallbackColor);
        fallback.setGravity(Gravity.CENTER);
        fallback.setIncludeFontPadding(false);
        addView(fallback, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // 2) animation overlay: hidden until a composition is set; any failure
        // brings the fallback back.
        lottie = new LottieAnimationView(ctx);
        lottie.setVisibility(GONE);
        lottie.setRepeatCount(engine.loopCount());
        lottie.setSpeed(engine.speed());
        // A failed load hides the overlay, brings the fallback back and gives up any slot held, so
        // a broken asset never keeps a slot.
        lottie.setFailureListener(err -> {
            lottie.setVisibility(GONE);
            fallback.setVisibility(VISIBLE);
            engine.release(this);
        });
        lottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once set, neither startIfPossible nor updatePlayback will play or resume again,
                // so each view runs its animation at most once.
                finished = true;
                engine.release(EmojiAnimationView.this);
                // Reset to the first frame and keep the overlay visible; errors
                // here are ignored.
                try {
                    lottie.setProgress(0f);
                    lottie.setVisibility(VISIBLE);
                } catch (Exception ignored) { }
            }
        });
        addView(lottie, new LayoutParams(sizePx, sizePx, Gravity.CENTER));

        setContentDescription(unicodeFallback != null ? unicodeFallback : "");
        load();
    }

    private void load() {
        // With the engine disabled no composition is requested, and the fallback text stays the
        // only visual.
        if (!engine.isEnabled()) return; // fallback only
        registry.loadComposition(getContext(), entry, comp -> {
            // A null composition leaves the fallback showing and the overlay hidden.
            if (comp == null) return;
            lottie.setComposition(comp);
            // Loop count and speed are read from the engine again here, so settings changed since
            // construction take effect.
            lottie.setRepeatCount(engine.loopCount());
            lottie.setSpeed(engine.speed());
            fallback.setVisibility(GONE);
            lottie.setVisibility(VISIBLE);
            // A null tracker means every view is allowed to play.
            if (tracker != null && !tracker.shouldPlay(playKey)) {
                // Tracker says not to play: keep the static first frame; no
                // slot, nothing runs.
                suppressPlay = true;
                lottie.setProgress(0f);
            } else {
                startIfPossible();
            }
        });
    }

    private void startIfPossible() {
        if (finished || suppressPlay || !engine.isEnabled()) return;
        // Marking paused lets updatePlayback start this view later, when a scroll brings it on
        // screen.
        if (!isOnScreen()) { paused = true; return; }

        if (started) {
            // An already started run only resumes if it was paused, the overlay is showing and the
            // engine grants a slot again.
            if (paused && lottie.getVisibility() == VISIBLE && engine.acquire(this)) {
                paused = false;
                lottie.resumeAnimation();
            }
            return;
        }
        // The started flag stays false, so a later call can still try to acquire.
        if (!engine.acquire(this)) return; // no slot: keep the static frame
        started = true;
        paused = false;
        lottie.playAnimation();
    }

    private boolean isOnScreen() {
        if (!isShown() || getWindowVisibility() != VISIBLE) return false;
        // Both sides must be over 2 px; a sliver of 2 px or less at a screen edge counts as off
        // screen.
        return getGlobalVisibleRect(visible) && visible.width() > 2 && visible.height() > 2;
    }

    /** Called on scroll changes and when the window becomes visible. */
    private void updatePlayback() {
        // Only a started, unfinished run with the overlay showing is paused or resumed here; its
        // slot is released while off screen.
        if (started && !finished && lottie.getVisibility() == VISIBLE) {
            boolean vis = isOnScreen();
            if (!vis && !paused) {
                paused = true;
                lottie.pauseAnimation();
                engine.release(this);
            } else if (vis && paused) {
                if (engine.acquire(this)) {
                    paused = false;
                    lottie.resumeAnimation();
                }
                // else: stays paused and retries on the next scroll tick
            }
        } else if (paused && !started && !finished && isOnScreen()) {
            // A view whose first start was deferred because it was off screen starts here.
            startIfPossible();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        observer = getViewTreeObserver();
        // The listener is kept in a field so the same instance can be removed on detach.
        scrollListener = this::updatePlayback;
        try { observer.addOnScrollChangedListener(scrollListener); } catch (Exception ignored) { }
        // Posted rather than run directly, so the on-screen check happens on a later main-loop
        // turn after attachment.
        ui.post(this::startIfPossible);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // Removing a listener from a ViewTreeObserver that is no longer alive throws, hence
            // the isAlive check.
            if (observer != null && observer.isAlive() && scrollListener != null) {
                observer.removeOnScrollChangedListener(scrollListener);
            }
        } catch (Exception ignored) { }
        observer = null;
        scrollListener = null;
        // Drops pending start and update posts so a detached view cannot acquire a slot
        // afterwards.
        ui.removeCallbacksAndMessages(null);
        try { lottie.pauseAnimation(); } catch (Exception ignored) { }
        engine.release(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            // paused is set so updatePlayback resumes the run when the window is shown again.
            paused = true;
            try { lottie.pauseAnimation(); } catch (Exception ignored) { }
            engine.release(this);
        } else {
            ui.post(this::updatePlayback);
        }
    }

    /** Drop composition + slot and show the fallback again. */
    public void releaseComposition() {
        engine.release(this);
        // Marks the view finished so no later start or resume path replays it.
        finished = true;
        try {
            lottie.cancelAnimation();
            lottie.clearAnimation();
            lottie.setImageDrawable(null);
        } catch (Exception ignored) { }
        try { lottie.setVisibility(GONE); fallback.setVisibility(VISIBLE); } catch (Exception ignored) { }
    }
}
