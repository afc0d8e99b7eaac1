/*
 * Manages a single full-screen offline view placed on the activity's android.R.id.content frame.
 * sync() finds it again by its view tag, which keeps repeated calls idempotent: it adds the view
 * only when none is present and removes it once connectivity is back. An unready NetworkMonitor is
 * treated as online, so the overlay only ever appears once monitoring reports offline. The retry
 * button re-checks connectivity and calls sync() again. The globe's pulse animation follows the
 * overlay's attach state, so it stops when the overlay is removed.
 */
package com.calvizo.ludo;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A full-screen dark "no internet" overlay with a pulsing ring globe and a
 * retry button. It covers the whole content area and swallows touches, so
 * nothing underneath is interactable while offline.
 *
 * Call {@link #sync(Activity)} to add or remove it according to the current
 * connectivity reported by {@link NetworkMonitor}.
 */
public final class OfflineOverlay {

    /**
     * Serves as the view tag; findViewWithTag matches it by equals, and it lets sync() locate an
     * overlay added by an earlier call.
     */
    private static final String TAG = "wara_offline_overlay";

    private OfflineOverlay() {}

    /** Adds the overlay to the Activity root if we're offline, else removes it. */
    public static void sync(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        ViewGroup root;
        // Any exception from the lookup makes sync() a silent no-op.
        try { root = activity.findViewById(android.R.id.content); } catch (Exception e) { return; }
        if (root == null) return;
        // A monitor that is not yet ready counts as online, so nothing is shown before
        // connectivity is known.
        boolean online = !NetworkMonitor.isReady() || NetworkMonitor.get().isOnline();
        // findViewWithTag searches the content frame and all its descendants.
        View existing = root.findViewWithTag(TAG);
        if (online) {
            if (existing != null) root.removeView(existing);
        } else {
            // Repeated offline calls must not stack a second overlay.
            if (existing == null) {
                // Added last, the overlay draws above the existing children; FrameLayout params
                // suit the content frame it is added to.
                root.addView(build(activity), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    // ------------------------------------------------------------------
    // builder
    // ------------------------------------------------------------------
    private static View build(Activity a) {
        FrameLayout root = new FrameLayout(a);
        // Without this tag sync() could not find or remove the overlay later.
        root.setTag(TAG);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeColors.BG_NAVY, ThemeColors.CARD_NAVY}));
        // Clickable and focusable make the overlay itself consume input instead of letting it
        // reach the views behind.
        root.setClickable(true);
        root.setFocusable(true);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(a, 32), 0, dp(a, 32), 0);

        // ---- glowing ring globe ----
        FrameLayout globe = new FrameLayout(a);
        TextView ring = new TextView(a);
        ring.setBackground(neonRing(ThemeColors.BG_NAVY2, ThemeColors.CARD_NAVY,
                new int[]{ThemeColors.BLUE, ThemeColors.CYAN_BRIGHT}));
        globe.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        TextView globeText = new TextView(a);
        globeText.setText("🌐"); globeText.setTextSize(46);
        globeText.setGravity(Gravity.CENTER);
        globe.addView(globeText, new FrameLayout.LayoutParams(-1, -1));
        // The ring and emoji both fill this 128dp square, so the glyph centres inside the ring.
        col.addView(globe, new LinearLayout.LayoutParams(dp(a, 128), dp(a, 128)));

        // ---- title ----
        TextView title = new TextView(a);
        title.setText("No Internet Connection");
        title.setTextSize(21); title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setLetterSpacing(0.02f);
        // -2 is WRAP_CONTENT for width and height.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = dp(a, 26); col.addView(title, tp);

        // ---- subtitle ----
        TextView sub = new TextView(a);
        sub.setText("You're offline. Check your Wi-Fi or mobile data, then try again.");
        sub.setTextSize(13); sub.setTextColor(ThemeColors.TEXT_MUTED);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(dp(a, 3), 1f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.topMargin = dp(a, 10); sp.leftMargin = dp(a, 8); sp.rightMargin = dp(a, 8);
        col.addView(sub, sp);

        // ---- neon retry button ----
        TextView retry = new TextView(a);
        retry.setText("RETRY");
        retry.setTextSize(14); retry.setTypeface(null, Typeface.BOLD);
        retry.setTextColor(Color.WHITE); retry.setLetterSpacing(0.1f);
        retry.setGravity(Gravity.CENTER);
        retry.setPadding(dp(a, 44), dp(a, 13), dp(a, 44), dp(a, 13));
        retry.setBackground(gradRounded(ThemeColors.BLUE, ThemeColors.CYAN_BRIGHT, 26));
        retry.setOnClickListener(v -> {
            // This needs the monitor to be ready and online; an unready monitor shows "Still
            // offline" here, even though sync() would count it as online.
            if (NetworkMonitor.isReady() && NetworkMonitor.get().isOnline()) {
                sync(a); // re-evaluate, which removes the overlay
            } else {
                Toast.makeText(a, "Still offline", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = dp(a, 30); col.addView(retry, rp);

        // Only the content column is centred, while the overlay frame itself fills the screen.
        root.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // subtle pulse on the globe
        ObjectAnimator pulse = ObjectAnimator.ofFloat(globe, View.ALPHA, 1f, 0.55f);
        pulse.setDuration(1400); pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setInterpolator(new AccelerateDecelerateInterpolator());
        pulse.start();
        // Cancelling on detach stops a removed overlay from animating forever; on re-attach the
        // pulse restarts only if it is not already running.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { if (!pulse.isStarted()) pulse.start(); }
            @Override public void onViewDetachedFromWindow(View v) { pulse.cancel(); }
        });

        return root;
    }

    // ------------------------------------------------------------------
    // drawables
    // ------------------------------------------------------------------

    /** Three stacked circles: a soft glow, a gradient ring and a dark fill. */
    private static Drawable neonRing(int fillTop, int fillBottom, int[] ringColors) {
        // The glow layer takes the full bounds, so it shows as the outermost halo.
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{withAlpha(ThemeColors.CYAN_BRIGHT, 70), withAlpha(ThemeColors.BLUE, 30)});
        glow.setShape(GradientDrawable.OVAL);
        GradientDrawable ringShape = new GradientDrawable(GradientDrawable.Orientation.TL_BR, ringColors);
        ringShape.setShape(GradientDrawable.OVAL);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{fillTop, fillBottom});
        fill.setShape(GradientDrawable.OVAL);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{glow, ringShape, fill});
        // Insets are raw pixels, not dp: the ring shows as a band from 1px to 4px in, about 3px
        // wide, and the dark fill covers the rest.
        int inset1 = 1, inset2 = 4;
        ld.setLayerInset(1, inset1, inset1, inset1, inset1);
        ld.setLayerInset(2, inset2, inset2, inset2, inset2);
        return ld;
    }

    private static GradientDrawable gradRounded(int c0, int c1, int radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c0, c1});
        // Scales by the system display density rather than the activity's, so 26 becomes 26 ×
        // density pixels without rounding.
        d.setCornerRadius(radiusDp * Resources.getSystem().getDisplayMetrics().density);
        return d;
    }

    private static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
}
