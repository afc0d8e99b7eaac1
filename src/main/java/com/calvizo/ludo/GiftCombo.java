/*
 * Shows a floating gift-resend pill at the bottom end of an Activity's content frame, with at most
 * one per Activity, and sends gifts through a caller-supplied Sender. show finds or attaches the
 * view for an Activity, then bind resets the labels, combo count and timer and fades the pill in.
 * Touch events drive runnables on one main-thread Handler: a short press sends once on release,
 * while a longer press starts holdStart, which then chains repeat until release. Each send result
 * is posted back to the main thread to raise the combo or show an error, while tick counts down a
 * visibility window and hides the view when it runs out.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Lightweight floating gift-send control.
 * <p>
 * A single tap resends, while holding keeps sending after a short press delay.
 * The countdown only measures seconds since the last send.
 */
public final class GiftCombo extends LinearLayout {

    /**
     * Reports whether one send was accepted. On failure, a non-empty error replaces the detail
     * line, while a null or empty error changes nothing.
     */
    public interface Result {
        void onResult(boolean ok, String error);
    }

    /**
     * The combo grows only when the callback reports success. The callback may run on any thread
     * because resend re-posts its body to the main thread.
     */
    public interface Sender {
        void send(Result callback);
    }

    /**
     * Integer division gives the 5-second window that every reset of seconds uses.
     */
    private static final long WINDOW_MS = 5_000L;
    private static final long LONG_PRESS_MS = 420L;
    private static final long REPEAT_MS = 550L;
    /**
     * Attempts closer together than this are dropped: after a send at 1000 ms, a tap at 1100 ms is
     * ignored (100 < 120), and one at 1130 ms goes through.
     */
    private static final long TAP_THROTTLE_MS = 120L;

    /**
     * Entries are removed on detach so a finished Activity can be collected, with at most one
     * combo view per Activity.
     */
    private static final WeakHashMap<Activity, GiftCombo> ACTIVE = new WeakHashMap<>();

    private final WeakReference<Activity> activityRef;
    /**
     * Touch events, runnables and send results all run on this main-looper thread, so the flags
     * below are read and written on one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView iconView;
    private final TextView titleView;
    private final TextView detailView;
    private final TextView timerView;
    private final TextView countView;

    private Sender sender;
    private String normalDetail = "";
    /**
     * Reset to 1 by each bind, so the first accepted send shows ×2.
     */
    private int combo = 1;
    private int seconds = (int) (WINDOW_MS / 1000L);
    private long lastSendAt = 0L;
    /**
     * pressing means a finger is down; holding means the repeat loop is active; longStarted
     * records that the current press turned into a hold.
     */
    private boolean pressing;
    private boolean holding;
    private boolean longStarted;

    private final Runnable holdStart = new Runnable() {
        @Override public void run() {
            // The finger may have lifted, or the view may have been hidden, during the 420 ms
            // delay.
            if (!pressing || getVisibility() != VISIBLE) return;
            longStarted = true;
            holding = true;
            resend();
            // Removing first keeps a single repeat chain running.
            ui.removeCallbacks(repeat);
            ui.postDelayed(repeat, REPEAT_MS);
        }
    };

    /**
     * Holding for 2 s sends at about 420, 970 and 1520 ms; the post due at 2070 ms is removed on
     * release. resend may still drop one of these through the throttle.
     */
    private final Runnable repeat = new Runnable() {
        @Override public void run() {
            if (!holding) return;
            resend();
            ui.postDelayed(this, REPEAT_MS);
        }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returns without reposting, which ends the chain until resetWindow starts it again.
            if (getVisibility() != VISIBLE) return;
            if (holding) {
                // Do not expire while the user is holding.
                seconds = (int) (WINDOW_MS / 1000L);
                paintTimer();
                ui.postDelayed(this, 1_000L);
                return;
            }
            // Starting from 5, ticks at 1 to 4 s show 4, 3, 2 and 1, and the tick at 5 s hides the
            // view. A send resets seconds without moving the tick's phase, so the view hides 4 to
            // 5 s after the last send.
            if (seconds <= 1) {
                hide();
                return;
            }
            seconds--;
            paintTimer();
            ui.postDelayed(this, 1_000L);
        }
    };

    private GiftCombo(Activity activity) {
        super(activity);
        this.activityRef = new WeakReference<>(activity);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(9), dp(8), dp(9), dp(8));
        setClipChildren(false);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Gift combo. Tap to resend, hold to keep sending.");

        GradientDrawable bg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {Color.rgb(38, 17, 69), Color.rgb(66, 27, 102), Color.rgb(94, 42, 91)});
        bg.setCornerRadius(dp(18));
        bg.setStroke(dp(1), 0xCCFFD66B);
        setBackground(bg);
        setElevation(dp(30));

        iconView = new TextView(activity);
        iconView.setTextSize(23);
        iconView.setGravity(Gravity.CENTER);
        addView(iconView, new LayoutParams(dp(38), dp(38)));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        col.setPadding(dp(8), 0, dp(8), 0);
        titleView = new TextView(activity);
        titleView.setTextSize(12.5f);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(null, android.graphics.Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(titleView);
        detailView = new TextView(activity);
        detailView.setTextSize(9.5f);
        detailView.setTextColor(Color.rgb(208, 192, 235));
        detailView.setSingleLine(true);
        detailView.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(detailView);
        addView(col, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout right = new LinearLayout(activity);
        right.setOrientation(VERTICAL);
        right.setGravity(Gravity.CENTER);
        timerView = new TextView(activity);
        timerView.setTextSize(11f);
        timerView.setTypeface(null, android.graphics.Typeface.BOLD);
        timerView.setTextColor(Color.rgb(39, 22, 5));
        timerView.setGravity(Gravity.CENTER);
        GradientDrawable timerBg = new GradientDrawable();
        timerBg.setColor(Color.rgb(255, 211, 92));
        timerBg.setCornerRadius(dp(10));
        timerView.setBackground(timerBg);
        right.addView(timerView, new LayoutParams(dp(36), dp(26)));
        countView = new TextView(activity);
        countView.setTextSize(10f);
        countView.setTypeface(null, android.graphics.Typeface.BOLD);
        countView.setTextColor(Color.rgb(255, 226, 143));
        countView.setGravity(Gravity.CENTER);
        countView.setPadding(0, dp(3), 0, 0);
        right.addView(countView, new LayoutParams(dp(36), LayoutParams.WRAP_CONTENT));
        addView(right, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Returns true for every action so this view keeps getting the rest of the gesture.
        setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressing = true;
                    longStarted = false;
                    ui.removeCallbacks(holdStart);
                    ui.postDelayed(holdStart, LONG_PRESS_MS);
                    return true;
                case MotionEvent.ACTION_UP:
                    pressing = false;
                    ui.removeCallbacks(holdStart);
                    // A hold has already sent from holdStart, so skipping the tap send avoids an
                    // extra gift on release.
                    boolean wasHold = longStarted;
                    stopHold();
                    if (!wasHold) resend();
                    resetWindow();
                    // Dispatches a click so click listeners and accessibility services see the
                    // tap.
                    performClick();
                    return true;
                // A cancelled gesture sends nothing but still restarts the window.
                case MotionEvent.ACTION_CANCEL:
                    pressing = false;
                    ui.removeCallbacks(holdStart);
                    stopHold();
                    resetWindow();
                    return true;
                default:
                    return true;
            }
        });
    }

    public static GiftCombo show(Activity activity, String icon, String name, int qty,
                                  String target, Sender sender) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || sender == null) {
            return null;
        }
        GiftCombo view = ACTIVE.get(activity);
        // A view that was detached is replaced with a fresh one rather than reused.
        if (view == null || view.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Returns null when the content root is not a FrameLayout, as well as for a finishing
            // or destroyed Activity or a null sender.
            if (!(content instanceof FrameLayout)) return null;
            view = new GiftCombo(activity);
            // Width is 248 dp, capped to the screen width minus 24 dp. At density 2 on a 720 px
            // screen, min(496, 672) gives 496 px.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    Math.min(dp(activity, 248), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24)),
                    LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            lp.rightMargin = dp(activity, 12);
            lp.bottomMargin = dp(activity, 112);
            ((FrameLayout) content).addView(view, lp);
            ACTIVE.put(activity, view);
        }
        view.bind(icon, name, qty, target, sender);
        return view;
    }

    private void bind(String icon, String name, int qty, String target, Sender nextSender) {
        this.sender = nextSender;
        iconView.setText(icon == null || icon.isEmpty() ? "\uD83C\uDF81" : icon);
        // A qty of 0 or less is shown as ×1.
        titleView.setText((name == null || name.isEmpty() ? "Gift" : name) + " ×" + Math.max(1, qty));
        normalDetail = "To " + (target == null || target.isEmpty() ? "recipient" : target);
        detailView.setText(normalDetail);
        combo = 1;
        paintCount(false);
        seconds = (int) (WINDOW_MS / 1000L);
        paintTimer();
        holding = false;
        pressing = false;
        longStarted = false;

        setVisibility(VISIBLE);
        // Cancelling stops a running hide fade, so its end action does not set the view to GONE
        // after it is shown again.
        animate().cancel();
        setAlpha(0f);
        setTranslationY(dp(22));
        setScaleX(0.9f);
        setScaleY(0.9f);
        animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(240L).setInterpolator(new OvershootInterpolator(1.3f)).start();
        resetWindow();
    }

    private void resend() {
        long now = SystemClock.uptimeMillis();
        // lastSendAt starts at 0, so the first call passes once uptime exceeds the throttle.
        if (now - lastSendAt < TAP_THROTTLE_MS) return;
        lastSendAt = now;
        // The local countdown is only a visibility window and is refreshed on
        // every send attempt.
        seconds = (int) (WINDOW_MS / 1000L);
        paintTimer();
        if (sender == null) return;
        // Results from an earlier sender still land here after a rebind and update the current
        // combo.
        sender.send((ok, error) -> ui.post(() -> {
            Activity activity = activityRef.get();
            // Results that arrive after the Activity is finishing or destroyed are ignored.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            if (ok) {
                // Neither outcome stops the local countdown. Accepted sends
                // increase the combo, while errors replace the detail line.
                combo++;
                detailView.setText(normalDetail);
                paintCount(true);
                seconds = (int) (WINDOW_MS / 1000L);
                paintTimer();
            } else if (error != null && !error.isEmpty()) {
                detailView.setText(error);
                seconds = (int) (WINDOW_MS / 1000L);
                paintTimer();
            }
        }));
    }

    /**
     * Removing tick first keeps a single countdown chain, and the first decrement comes one full
     * second later.
     */
    private void resetWindow() {
        ui.removeCallbacks(tick);
        seconds = (int) (WINDOW_MS / 1000L);
        paintTimer();
        ui.postDelayed(tick, 1_000L);
    }

    /**
     * Leaves longStarted unchanged, so the release handler can still read it afterwards.
     */
    private void stopHold() {
        holding = false;
        ui.removeCallbacks(repeat);
    }

    private void paintTimer() {
        // Clamps to 0 so a negative value never shows.
        timerView.setText(Math.max(0, seconds) + "s");
    }

    /**
     * With animate, the count pops to 1.35× and settles back, as a sign of an accepted send.
     */
    private void paintCount(boolean animate) {
        countView.setText("×" + combo);
        if (!animate) return;
        countView.animate().cancel();
        countView.setScaleX(1.35f);
        countView.setScaleY(1.35f);
        countView.animate().scaleX(1f).scaleY(1f).setDuration(190L)
                .setInterpolator(new OvershootInterpolator(1.7f)).start();
    }

    /**
     * The view stays attached and registered in ACTIVE, so the next show reuses it.
     */
    private void hide() {
        ui.removeCallbacks(tick);
        ui.removeCallbacks(repeat);
        ui.removeCallbacks(holdStart);
        holding = false;
        pressing = false;
        animate().cancel();
        animate().alpha(0f).translationY(dp(18)).scaleX(0.94f).scaleY(0.94f)
                .setDuration(200L).withEndAction(() -> setVisibility(GONE)).start();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears every pending runnable, including result posts still queued from send callbacks.
        ui.removeCallbacksAndMessages(null);
        holding = false;
        pressing = false;
        Activity activity = activityRef.get();
        // Removes the entry only while it still maps to this view, so a replacement registered for
        // the same Activity is kept.
        if (activity != null && ACTIVE.get(activity) == this) ACTIVE.remove(activity);
    }

    private static int dp(Context context, float value) {
        // Rounds density times dp: 9 dp at density 2.75 is 24.75, which becomes 25 px.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    private int dp(float value) { return dp(getContext(), value); }
}
