package com.calvizo.ludo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

/**
 * App-wide loading indicator — a thin gold indeterminate progress stripe
 * at the top of the content root, driven by a shared depth counter so
 * overlapping requests keep it on and it only hides once the last one ends.
 */
public final class LoadingBar {
    private static final String TAG = "wara_loading_bar";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Only changed inside MAIN.post callbacks, so every read and write happens on the main thread
     * without locking.
     */
    private static int active = 0;
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static WeakReference<View> bar = new WeakReference<>(null);

    private LoadingBar() {}

    /** Binds the stripe to the given Activity. */
    public static void attach(Activity a) {
        if (a == null) return;
        current = new WeakReference<>(a);
        ensureBar(a);
    }

    public static void detach(Activity a) {
        // Clears the binding only when the same activity detaches. A late detach from an old
        // activity cannot wipe a newer one's binding.
        if (current.get() == a) {
            current = new WeakReference<>(null);
            bar = new WeakReference<>(null);
        }
    }

    /** Increment: show the stripe. */
    public static void begin() {
        MAIN.post(() -> {
            // The count goes up even with no activity attached, so a later end() still balances
            // it.
            active++;
            Activity a = current.get();
            if (a == null) return;
            View view = ensureBar(a);
            if (view == null) return;
            view.animate().cancel();
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
        });
    }

    /** Decrement: hide when the counter hits 0, after a short delay and
     *  fade-out so a fast sequence of overlapping calls doesn't flicker. */
    public static void end() {
        MAIN.post(() -> {
            // Extra end() calls cannot push the count below zero.
            if (active > 0) active--;
            if (active != 0) return;
            MAIN.postDelayed(() -> {
                // Checked again after the 220 ms delay and again when the fade finishes. A begin()
                // in between keeps the bar shown.
                if (active != 0) return;
                View view = bar.get();
                if (view == null) return;
                view.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                    if (active == 0) view.setVisibility(View.GONE);
                }).start();
            }, 220);
        });
    }

    private static View ensureBar(Activity a) {
        ViewGroup root = a.findViewById(android.R.id.content);
        if (root == null) return null;
        // Reuses the tagged view, so attaching again never stacks a second stripe.
        View existing = root.findViewWithTag(TAG);
        if (existing != null) {
            bar = new WeakReference<>(existing);
            return existing;
        }

        // 3dp indeterminate horizontal stripe, gold tint, hidden until
        // begin() shows it. Positioned at the top of the content root.
        ProgressBar progress = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setTag(TAG);
        progress.setVisibility(View.GONE);
        try {
            progress.setIndeterminateTintList(ColorStateList.valueOf(ThemeColors.GOLD_BRIGHT));
        } catch (Throwable ignored) {
            // If setting the tint list throws, this tints the drawable directly instead.
            try { progress.getIndeterminateDrawable().setTint(ThemeColors.GOLD_BRIGHT); } catch (Throwable ignored2) {}
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 3));
        lp.gravity = Gravity.TOP;
        root.addView(progress, lp);
        bar = new WeakReference<>(progress);
        return progress;
    }

    private static int dp(Activity a, float v) {
        // For example, density 2.75 × 3 = 8.25, which rounds to 8 px.
        return Math.round(a.getResources().getDisplayMetrics().density * v);
    }
}
