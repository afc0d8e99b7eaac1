/*
 * Builds reusable screen pieces: a root column with a WaraBackground, a header with a back button,
 * a title block and a green “24/7” pill, section labels with a trailing rule, and glass or foil
 * cards. Every size goes through dp, which rounds density-scaled values to whole pixels. Callers
 * add the returned views to the root themselves. depth gives views elevation and tinted shadows,
 * press adds a sink-and-tilt touch response, and animateIn plays a staggered entrance. All three
 * cast the view's context to Activity, so they need views built with an Activity.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SupportUi {

    private SupportUi() {
    }

    /**
     * Rounds value times screen density to whole pixels: 16 at density 2.625 gives 42.0, while 1
     * at density 0.4 rounds to 0, which is why one-pixel strokes below are wrapped in Math.max(1,
     * ...).
     */
    static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    static LinearLayout screen(Activity activity) {
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Clipping is off so that children scaled up or raised by animation are not cut off at the
        // column's bounds.
        root.setClipChildren(false);
        root.setBackground(new WaraBackground(activity.getResources().getDisplayMetrics().density));
        return root;
    }

    /**
     * back runs only when the arrow is tapped, so it must be non-null by then. The kicker sits
     * small and letter-spaced above the larger title.
     */
    static LinearLayout header(Activity activity, String kicker, String title, String subtitle,
                               Runnable back) {
        final LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 8));
        header.setClipChildren(false);

        final LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);

        final TextView backButton = Ui.text(activity, "‹", 30, ThemeColors.GOLD_BRIGHT, true);
        backButton.setGravity(Gravity.CENTER);
        backButton.setIncludeFontPadding(false);
        backButton.setBackground(Lux.glassSoft(activity, 22));
        backButton.setElevation(dp(activity, 5));
        backButton.setContentDescription("Back");
        // The click still fires even though press installs a touch listener, because that listener
        // returns false and leaves the event unconsumed.
        backButton.setOnClickListener(view -> back.run());
        press(backButton);
        row.addView(backButton, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));

        final LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(activity, 12), 0, dp(activity, 8), 0);
        final TextView crest = Ui.text(activity, kicker, 9, ThemeColors.GOLD_LIGHT, true);
        crest.setLetterSpacing(0.16f);
        texts.addView(crest);
        final TextView titleView = Ui.text(activity, title, 23, Color.WHITE, true);
        titleView.setIncludeFontPadding(false);
        texts.addView(titleView);
        // Zero width with weight 1 gives the title block all the space between the 42dp back
        // button and the pill, so a long title is squeezed rather than pushing the pill off the
        // row.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                1));

        final TextView badge = Ui.text(activity, "●  24/7", 9, ThemeColors.GREEN_ONLINE, true);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5));
        final GradientDrawable pillFill = new GradientDrawable();
        pillFill.setColor(ThemeColors.withAlpha(ThemeColors.GREEN_ONLINE, 22));
        pillFill.setCornerRadius(dp(activity, 14));
        pillFill.setStroke(Math.max(1, dp(activity, 1)),
                ThemeColors.withAlpha(ThemeColors.GREEN_ONLINE, 125));
        badge.setBackground(pillFill);
        row.addView(badge);

        header.addView(row);

        final TextView sub = Ui.text(activity, subtitle, 11.5f, ThemeColors.TEXT_MUTED, false);
        // The 54dp left padding is the 42dp back button plus the title block's 12dp left padding,
        // so the subtitle lines up under the title text.
        sub.setPadding(dp(activity, 54), dp(activity, 3), 0, 0);
        header.addView(sub);

        // gold hairline under header
        final View line = new View(activity);
        // The gradient runs from gold through purple to fully transparent, left to right, so the
        // rule fades out toward the right edge.
        final GradientDrawable lg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 150),
                        ThemeColors.withAlpha(ThemeColors.PURPLE_BRIGHT, 110), 0x00000000});
        line.setBackground(lg);
        // -1 is MATCH_PARENT. The height stays at least one pixel even where dp(1) rounds to 0.
        final LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(-1,
                Math.max(1, dp(activity, 1)));
        hl.topMargin = dp(activity, 10);
        header.addView(line, hl);
        return header;
    }

    static LinearLayout section(Activity activity, String label) {
        final LinearLayout box = new LinearLayout(activity);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(activity, 3), dp(activity, 15), dp(activity, 3), dp(activity, 7));
        final TextView text = Ui.text(activity, label, 10, ThemeColors.GOLD_LIGHT, true);
        text.setLetterSpacing(0.13f);
        box.addView(text);
        final View rule = new View(activity);
        rule.setBackgroundColor(ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 58));
        // Zero width with weight 1 stretches the rule over whatever space the label leaves in the
        // row, starting 10dp after the label.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                Math.max(1, dp(activity, 1)), 1);
        lp.leftMargin = dp(activity, 10);
        box.addView(rule, lp);
        return box;
    }

    static LinearLayout glassCard(Activity activity, boolean gold) {
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 15), dp(activity, 14), dp(activity, 15), dp(activity, 14));
        card.setBackground(gold ? Lux.glassGold(activity, 22) : Lux.glass(activity, 22));
        // Gold cards get more elevation (10dp against 7dp) so they sit visibly above plain glass
        // ones.
        depth(card, gold ? 10 : 7);
        return card;
    }

    static LinearLayout goldCard(Activity activity) {
        final LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 17), dp(activity, 16), dp(activity, 17), dp(activity, 16));
        card.setBackground(Lux.foil(activity, 24, ThemeColors.GOLD_BRIGHT, ThemeColors.PURPLE_BRIGHT));
        depth(card, 14);
        return card;
    }

    static TextView icon(Activity activity, String glyph, int color, int sizeDp) {
        // sizeDp only scales the glyph here, to 42% of it (40 gives 16.8). The oval fill fades
        // from alpha 70 to 15 of the color toward the bottom right and stretches to whatever size
        // the caller lays the view out at.
        final TextView icon = Ui.text(activity, glyph, sizeDp * 0.42f, color);
        icon.setGravity(Gravity.CENTER);
        final GradientDrawable orb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ThemeColors.withAlpha(color, 70), ThemeColors.withAlpha(color, 15)});
        orb.setShape(GradientDrawable.OVAL);
        orb.setStroke(Math.max(1, dp(activity, 1)), ThemeColors.withAlpha(color, 135));
        icon.setBackground(orb);
        Lux.glowText(icon, ThemeColors.withAlpha(color, 160), 5);
        return icon;
    }

    /** 3D depth: elevation + colored shadows (Android 9+) + camera distance. */
    static void depth(View view, float elevationDp) {
        // Throws ClassCastException if the view was created with a context that is not an
        // Activity.
        final Activity activity = (Activity) view.getContext();
        // A large camera distance flattens the perspective of rotationX, so tilts from press look
        // shallow instead of warped.
        view.setCameraDistance(dp(activity, 2600));
        view.setElevation(dp(activity, elevationDp));
        // Tinted outline shadow colors exist only from API 28. Older versions keep the default
        // shadow colors at the same elevation.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineSpotShadowColor(ThemeColors.withAlpha(ThemeColors.PURPLE_BRIGHT, 95));
            view.setOutlineAmbientShadowColor(ThemeColors.withAlpha(ThemeColors.GOLD_BRIGHT, 38));
        }
    }

    /** 3D press: recess + tilt on touch, ease back on release. */
    static void press(View view) {
        final Activity activity = (Activity) view.getContext();
        final float lift = 7;
        view.setCameraDistance(dp(activity, 2600));
        // Replaces any touch listener already on the view. Returning false lets the view's own
        // handling run, so clicks still register.
        view.setOnTouchListener((target, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Cancelling first keeps a release animation still running from an earlier
                    // quick tap from fighting the new press.
                    target.animate().cancel();
                    target.animate().scaleX(0.975f).scaleY(0.975f).rotationX(2.2f)
                            .translationZ(dp(activity, lift)).setStartDelay(0).setDuration(90)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // UP and CANCEL both restore the rest pose, so a gesture taken over by a
                    // parent also returns the view to rest.
                    target.animate().rotationX(0f).scaleX(1f).scaleY(1f).translationZ(0f)
                            .setStartDelay(0).setDuration(190).setInterpolator(new DecelerateInterpolator(1.7f))
                            .start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    /** Staggered entrance: fade + rise + micro scale, index-delayed. */
    static void animateIn(View view, int index) {
        final Activity activity = (Activity) view.getContext();
        // The start state is applied immediately, so the view is hidden from its first frame while
        // its delayed animation waits.
        view.setAlpha(0f);
        view.setTranslationY(dp(activity, 20));
        view.setScaleX(0.97f);
        view.setScaleY(0.97f);
        view.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(Math.max(0, index) * 45L).setDuration(340)
                .setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }

    static void fill(Activity activity, Drawable background, View view) {
        // A null view is skipped.
        if (view != null) view.setBackground(background);
    }
}
