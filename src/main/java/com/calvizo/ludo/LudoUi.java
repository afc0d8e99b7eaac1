/*
 * Static palette and view helpers for building the Ludo screens in code: color constants, dp
 * conversion, gradient card backgrounds, and factories for text views, buttons, chips, a
 * back-button header and spacers, plus lookups for pawn colors and rank suffixes. The helpers
 * build on one another: chip uses text and card, header uses text and LudoButton, and sizes go
 * through dp so layouts follow screen density.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class LudoUi {
    public static final int BG = Color.rgb(11, 6, 24);
    public static final int PANEL = Color.rgb(26, 16, 51);
    public static final int PANEL_LIGHT = Color.rgb(36, 20, 71);
    public static final int GOLD = Color.rgb(255, 200, 61);
    public static final int GOLD_LIGHT = Color.rgb(255, 230, 154);
    public static final int PURPLE = Color.rgb(168, 85, 247);
    public static final int TEXT = Color.rgb(255, 247, 255);
    public static final int MUTED = Color.rgb(185, 163, 214);
    public static final int BORDER = Color.rgb(74, 46, 122);
    public static final int DANGER = Color.rgb(255, 64, 91);

    public static final int BLUE_PAWN = Color.rgb(22, 133, 255);
    public static final int RED_PAWN = Color.rgb(255, 51, 79);
    public static final int YELLOW_PAWN = Color.rgb(255, 201, 40);
    public static final int GREEN_PAWN = Color.rgb(24, 217, 138);

    private LudoUi() {}

    /**
     * Rounds to whole pixels: 14 dp at density 2.75 is 38.5, which becomes 39.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable background(Context context) {
        return new WaraBackground(context.getResources().getDisplayMetrics().density);
    }

    /**
     * Three-stop top-to-bottom gradient, lightened above fill and darkened below it. A stroke of 0
     * means no border; otherwise the border is 1 dp but never under 1 px.
     */
    public static GradientDrawable card(Context context, int fill, float radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        Lux.lighten(fill, 0.06f),
                        fill,
                        Lux.darken(fill, 0.08f)
                });
        drawable.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0) drawable.setStroke(Math.max(1, dp(context, 1)), stroke);
        return drawable;
    }

    /**
     * Non-bold text keeps the default typeface; setTextSize reads the size as scaled pixels.
     */
    public static TextView text(Context context, CharSequence value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return view;
    }

    public static TextView button(Activity activity, String label, boolean gold) {
        LudoButton button = new LudoButton(activity, gold ? LudoButton.STYLE_GOLD : LudoButton.STYLE_PURPLE);
        button.setText(label);
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        return button;
    }

    /**
     * A 9 sp bold label on a PANEL card with 20 dp corners, whose border uses the same color as
     * the text.
     */
    public static TextView chip(Context context, String label, int color) {
        TextView chip = text(context, label, 9, color, true);
        chip.setGravity(Gravity.CENTER);
        chip.setLetterSpacing(0.08f);
        chip.setPadding(dp(context, 9), dp(context, 4), dp(context, 9), dp(context, 4));
        chip.setBackground(card(context, PANEL, 20, color));
        return chip;
    }

    /**
     * back is run on every click without a null check, so callers must pass a runnable.
     */
    public static LinearLayout header(Activity activity, String title, String subtitle, Runnable back) {
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity, 6), dp(activity, 10), dp(activity, 12), dp(activity, 8));

        LudoButton backButton = new LudoButton(activity, LudoButton.STYLE_BACK);
        backButton.setText("‹");
        backButton.setTextSize(32);
        backButton.setGravity(Gravity.CENTER);
        backButton.setPadding(0, 0, 0, dp(activity, 2));
        backButton.setContentDescription("Back");
        backButton.setActionDelay(760L);
        backButton.setOnClickListener(v -> back.run());
        header.addView(backButton, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));

        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(activity, 10), 0, dp(activity, 6), 0);
        TextView heading = text(activity, title, 18, GOLD_LIGHT, true);
        heading.setLetterSpacing(0.06f);
        heading.setSingleLine(true);
        labels.addView(heading);
        // The subtitle row is added only for non-empty text, so a null or "" subtitle leaves the
        // title alone.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = text(activity, subtitle, 9, MUTED, false);
            sub.setLetterSpacing(0.04f);
            labels.addView(sub);
        }
        // Zero width with weight 1 lets the labels take all the space left beside the 42 dp back
        // button.
        header.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return header;
    }

    /**
     * Any value other than "red", "yellow" or "green", including null, maps to BLUE_PAWN.
     */
    public static int pawnColor(String color) {
        if ("red".equals(color)) return RED_PAWN;
        if ("yellow".equals(color)) return YELLOW_PAWN;
        if ("green".equals(color)) return GREEN_PAWN;
        return BLUE_PAWN;
    }

    /**
     * A 1 px wide empty view of the given dp height, giving a vertical gap in a vertical layout.
     */
    public static void addSpacer(LinearLayout parent, int heightDp) {
        View spacer = new View(parent.getContext());
        parent.addView(spacer, new LinearLayout.LayoutParams(1, dp(parent.getContext(), heightDp)));
    }

    /**
     * Only 1, 2 and 3 get their own suffixes; every other value gets "th", so 4 gives "4th" and 0
     * gives "0th".
     */
    public static String ordinal(int rank) {
        if (rank == 1) return "1st";
        if (rank == 2) return "2nd";
        if (rank == 3) return "3rd";
        return rank + "th";
    }
}
