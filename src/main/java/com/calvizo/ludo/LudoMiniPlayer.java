/*
 * Keeps one process-wide minimized-match session and shows it as a tagged pill view added to the
 * content root of whichever activity is passed to attach. The session is the room code, the match
 * id, a weakly held controller and the active flag. minimize stores the session and then attaches.
 * attach rebuilds the bubble for each new host but skips the match and Live screens. Tapping the
 * pill runs restore, which clears the session and relaunches LudoMatchActivity with the saved
 * extras; the X clears it and then notifies the controller. Callers must call attach on new
 * screens and onActivityDestroyed when a host goes away, because nothing here follows the activity
 * lifecycle by itself.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Singleton in-app mini player for Ludo. A floating bubble layered over the
 * current screen lets the user reopen the minimized match or leave it.
 */
public final class LudoMiniPlayer {
    /**
     * View tag set on every bubble, so purge can remove leftover bubbles from a root even when the
     * bubble field no longer points at them.
     */
    private static final String TAG = "wara_ludo_mini_bubble";
    /**
     * Eagerly created single instance reached through get(). Its fields are the shared session
     * state and have no synchronization.
     */
    private static final LudoMiniPlayer INSTANCE = new LudoMiniPlayer();

    public interface Controller {
        /** Fired when the user taps X on the minimized bubble. */
        void onCloseMatchRequested();
    }

    /**
     * Session strings are normalized to empty rather than null, so the intent extras built in
     * restore never receive null from minimize.
     */
    private String code = "";
    private String matchId = "";
    private boolean active;
    /**
     * Activity and controller are held weakly so the singleton does not keep a finished screen or
     * its owner alive. If the controller has been collected, the X only clears the session.
     */
    private WeakReference<Activity> hostActivity = new WeakReference<>(null);
    private WeakReference<Controller> controller = new WeakReference<>(null);
    /**
     * Strong references to the current root and pill. Only detach drops them.
     */
    private ViewGroup host;
    private View bubble;

    public static LudoMiniPlayer get() {
        return INSTANCE;
    }

    private LudoMiniPlayer() {}

    public boolean isActive() {
        return active;
    }

    /**
     * Replaces any previous session, including its controller, so a later clearIfController call
     * from the old owner does nothing.
     */
    public void minimize(Activity activity, String matchCode, String id, Controller owner) {
        code = matchCode == null ? "" : matchCode;
        matchId = id == null ? "" : id;
        controller = new WeakReference<>(owner);
        active = true;
        attach(activity);
    }

    public void clear() {
        active = false;
        code = "";
        matchId = "";
        controller = new WeakReference<>(null);
        detach();
    }

    /** Only the controller that actually started the session may clear it. */
    public void clearIfController(Controller owner) {
        // Compares by identity. A null owner, or any instance other than the stored one, leaves
        // the session untouched, for example an older match screen finishing after a newer
        // minimize.
        if (owner != null && controller.get() == owner) clear();
    }

    /**
     * Returns early when the bubble is already a child of this root. Otherwise it removes the old
     * bubble, purges tagged strays and builds a fresh view whose click handler is bound to this
     * activity.
     */
    public void attach(Activity activity) {
        if (!active || activity == null) return;
        // Never show over the match or Live screens themselves.
        if (activity instanceof LudoMatchActivity || activity instanceof LiveRoomActivity) {
            // Only the view is removed here. The session stays active, so moving on to another
            // screen shows the bubble again.
            detach();
            return;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        if (root == host && bubble != null && bubble.getParent() == root) return;
        detach();
        // Also removes tagged bubbles that the bubble field does not track, so a root never ends
        // up with two.
        purge(root);
        View b = build(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.BOTTOM;
        lp.leftMargin = dp(activity, 12);
        // Bottom margin is 180dp when MiniPlayer reports active and 96dp otherwise, which places
        // this pill higher on screen in that case.
        lp.bottomMargin = dp(activity, MiniPlayer.get().isActive() ? 180 : 96);
        root.addView(b, lp);
        bubble = b;
        host = root;
        hostActivity = new WeakReference<>(activity);
        // Starts fully transparent at 0.92 scale and animates to full over 220ms. detach cancels
        // this animation before removing the view.
        b.setAlpha(0f);
        b.setScaleX(0.92f);
        b.setScaleY(0.92f);
        b.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
    }

    /**
     * Removes the view from whatever parent it has, not only from host, and resets the references.
     * Session fields are left as they are, so active keeps its value.
     */
    public void detach() {
        if (bubble != null) {
            bubble.animate().cancel();
            ViewGroup parent = bubble.getParent() instanceof ViewGroup ? (ViewGroup) bubble.getParent() : null;
            if (parent != null) parent.removeView(bubble);
        }
        bubble = null;
        host = null;
        hostActivity = new WeakReference<>(null);
    }

    /** Detaches the bubble if it is hosted by the given activity. */
    public void onActivityDestroyed(Activity activity) {
        // Compares identity with the weakly held host. Once that activity is collected, get
        // returns null, so only a null argument would match.
        if (hostActivity.get() == activity) detach();
    }

    /**
     * Iterates backward so that removeViewAt does not shift the indices of children still to be
     * checked.
     */
    private void purge(ViewGroup root) {
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (TAG.equals(root.getChildAt(i).getTag())) root.removeViewAt(i);
        }
    }

    /**
     * Copies the session into locals and clears it before navigating. The bubble disappears, and a
     * second tap on a lingering view finds active false and only detaches.
     */
    private void restore(Activity activity) {
        if (!active) {
            // Nothing to restore, just go back to a sane state.
            detach();
            return;
        }
        String c = code;
        String m = matchId;
        Controller owner = controller.get();
        active = false;
        code = "";
        matchId = "";
        controller = new WeakReference<>(null);
        detach();
        try {
            Intent i = new Intent(activity, LudoMatchActivity.class);
            i.putExtra("ludo_code", c);
            i.putExtra("ludo_match_id", m);
            // REORDER_TO_FRONT with SINGLE_TOP brings an existing LudoMatchActivity task entry
            // forward instead of stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        } catch (Exception fail) {
            // Couldn't navigate back — restore the session state so the
            // user isn't left with nothing.
            active = true;
            code = c;
            matchId = m;
            controller = new WeakReference<>(owner);
            // attach must re-add the bubble here because detach already removed it above.
            attach(activity);
        }
    }

    private void closeFromBubble() {
        // The owner is read before clear, which replaces the weak reference with an empty one;
        // reading it afterwards would always give null.
        Controller owner = controller.get();
        // Remove the bubble and clear session state first so it can't be
        // double-tapped, then notify the controller.
        clear();
        if (owner != null) owner.onCloseMatchRequested();
    }

    /**
     * Builds the horizontal pill: a badge, a column holding the LUDO chip and the room title, and
     * a close button. The whole pill reopens the match, and the lambda captures this activity as
     * the one restore starts the intent from.
     */
    private View build(Activity activity) {
        LinearLayout pill = new LinearLayout(activity);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(activity, 6), dp(activity, 6), dp(activity, 6), dp(activity, 6));
        pill.setMinimumHeight(dp(activity, 72));
        // This tag is how purge recognizes the view.
        pill.setTag(TAG);
        pill.setClickable(true);
        pill.setFocusable(true);
        pill.setContentDescription("Minimized Ludo match. Tap to reopen.");

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ThemeColors.withAlpha(LudoUi.PANEL, 248), ThemeColors.withAlpha(LudoUi.BG, 252)});
        bg.setCornerRadius(dp(activity, 34));
        bg.setStroke(dp(activity, 1), ThemeColors.withAlpha(LudoUi.GOLD, 210));
        pill.setBackground(bg);
        pill.setElevation(dp(activity, 14));
        // Ripple clipped to the pill shape.
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dp(activity, 34));
        mask.setColor(Color.WHITE);
        mask.setStroke(dp(activity, 1), LudoUi.GOLD);
        // Any Throwable from setting the foreground, such as a missing method on older platforms,
        // just leaves the pill without a ripple.
        try {
            pill.setForeground(new RippleDrawable(
                    ColorStateList.valueOf(ThemeColors.withAlpha(Color.WHITE, 70)), null, mask));
        } catch (Throwable ignored) {
        }

        TextView badge = new TextView(activity);
        badge.setText("L");
        badge.setTextSize(21);
        badge.setTextColor(LudoUi.GOLD_LIGHT);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(LudoUi.card(activity, LudoUi.PANEL_LIGHT, 12, LudoUi.GOLD));
        pill.addView(badge, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams colp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        colp.leftMargin = dp(activity, 10);
        colp.rightMargin = dp(activity, 4);
        col.setLayoutParams(colp);
        TextView chip = new TextView(activity);
        chip.setText("LUDO");
        chip.setTextSize(9);
        chip.setTextColor(LudoUi.GOLD);
        chip.setTypeface(null, Typeface.BOLD);
        chip.setLetterSpacing(0.14f);
        col.addView(chip);
        TextView title = new TextView(activity);
        title.setText(matchTitle());
        title.setTextSize(14);
        title.setTextColor(Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Caps the title at 160dp and ellipsizes it, so a long room code cannot keep widening the
        // pill.
        title.setMaxWidth(dp(activity, 160));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(activity, 2);
        title.setLayoutParams(titleLp);
        col.addView(title);
        pill.addView(col);

        // Close match via the controller. Visually separated from the reopen
        // area with spacing and a circular background so a stray tap is harder.
        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextSize(15);
        close.setTextColor(ThemeColors.withAlpha(Color.WHITE, 215));
        close.setGravity(Gravity.CENTER);
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(ThemeColors.withAlpha(Color.BLACK, 105));
        close.setBackground(closeBg);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(dp(activity, 36), dp(activity, 36));
        closeLp.leftMargin = dp(activity, 4);
        closeLp.rightMargin = dp(activity, 4);
        close.setLayoutParams(closeLp);
        close.setContentDescription("Leave match");
        // The close view handles its own click, so a tap on it does not also trigger the pill's
        // restore listener.
        close.setOnClickListener(v -> closeFromBubble());
        pill.addView(close);

        pill.setOnClickListener(v -> restore(activity));
        return pill;
    }

    private String matchTitle() {
        // Example: code "A7" gives "Room A7", and an empty code gives "Ludo match".
        if (code == null || code.isEmpty()) return "Ludo match";
        return "Room " + code;
    }

    private int dp(Context context, int value) {
        // Converts dp to pixels with rounding. Example: 12 at density 2.75 gives 33.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
