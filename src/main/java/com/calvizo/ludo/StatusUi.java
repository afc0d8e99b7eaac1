/*
 * Builds the styled views and layered drawables used on status screens: gradient backgrounds, a
 * "vibrant" face made of a colour fill, a white top highlight and a gradient rim stroke, plus
 * medal circles, action buttons, chips, icon tags and round glass buttons built on that face or on
 * Premium3D.glassBg. Each widget builder ends by passing its view to Premium3D.press. Chips are
 * built with the icon at child index 0 and the label at index 1, and setChipText depends on that
 * order. setChipStyle can be called again later to switch a chip between its active and inactive
 * looks.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StatusUi {
    private StatusUi() {}

    /**
     * Delegates to Premium3D.dp; most pixel sizes in this class are computed through it.
     */
    static int dp(Context context, float value) {
        return Premium3D.dp(context, value);
    }

    /**
     * Missing colours fall back to PINK, PURPLE and CYAN, so background(activity, GREEN) uses
     * GREEN, PURPLE, CYAN and an empty call uses all three defaults.
     */
    static Drawable background(Activity activity, int... colors) {
        int first = colors.length > 0 ? colors[0] : Premium3D.PINK;
        int second = colors.length > 1 ? colors[1] : Premium3D.PURPLE;
        int third = colors.length > 2 ? colors[2] : Premium3D.CYAN;
        // The first colour appears twice, strong at the top and faint near the bottom, and the
        // last stop is fully transparent so the base layer shows through lower down.
        GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Lux.alpha(first, 0x4E), Lux.alpha(second, 0x36),
                        Lux.alpha(third, 0x3A), Lux.alpha(first, 0x18), 0x00000000});
        // Layer order matters: WaraBackground is drawn first and the translucent overlay tints it.
        return new LayerDrawable(new Drawable[]{new WaraBackground(activity.getResources().getDisplayMetrics().density), overlay});
    }

    /** Full-brightness gradient used as a colored button/chip face. */
    static Drawable vibrantBg(Context context, int a, int b, float cornerDp) {
        // One radius is shared by fill, highlight and rim so the three layers' corners line up.
        int radius = dp(context, cornerDp);
        GradientDrawable fill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{Lux.lighten(a, 0.14f), a, b, Lux.darken(b, 0.16f)});
        fill.setCornerRadius(radius);
        // White sheen runs from alpha 0x69 (105/255) at the top to fully transparent, which gives
        // the face a glossy upper half.
        GradientDrawable topHighlight = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(0x69, 0xFF, 0xFF, 0xFF), Color.argb(0x1E, 0xFF, 0xFF, 0xFF),
                        0x00000000});
        topHighlight.setCornerRadius(radius);
        // Stroke width never drops below 1 px; the rim colours are strongly lightened versions of
        // a and b so the edge reads as a light catch.
        Lux.GradientStrokeDrawable rim = new Lux.GradientStrokeDrawable(radius,
                Math.max(1f, dp(context, 1.2f)), Lux.alpha(Lux.lighten(a, 0.55f), 0xEB),
                Lux.alpha(Lux.lighten(b, 0.30f), 0xAA));
        return new LayerDrawable(new Drawable[]{fill, topHighlight, rim});
    }

    /** Circular medal: gradient fill + top gloss + rim light, with a white icon on top. */
    static FrameLayout iconCircle(Activity activity, int iconRes, int a, int b,
                                  int diameterDp, String contentDescription) {
        FrameLayout frame = new FrameLayout(activity);
        // Half the diameter in pixels; fill and gloss are OVAL shapes, so only the rim stroke
        // needs the radius explicitly.
        int radius = dp(activity, diameterDp / 2f);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Lux.lighten(a, 0.22f), a, b, Lux.darken(b, 0.18f)});
        fill.setShape(GradientDrawable.OVAL);
        GradientDrawable gloss = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(0x87, 0xFF, 0xFF, 0xFF), Color.argb(0x1E, 0xFF, 0xFF, 0xFF),
                        0x00000000});
        gloss.setShape(GradientDrawable.OVAL);
        Lux.GradientStrokeDrawable rim = new Lux.GradientStrokeDrawable(radius,
                Math.max(1f, dp(activity, 1.3f)), Lux.alpha(Lux.lighten(a, 0.60f), 0xF5),
                Lux.alpha(Lux.lighten(b, 0.38f), 0xBE));
        frame.setBackground(new LayerDrawable(new Drawable[]{fill, gloss, rim}));

        ImageView image = new ImageView(activity);
        image.setImageResource(iconRes);
        image.setColorFilter(Color.WHITE);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Padding is 27% of the diameter on each side; if dp returns 96 for 48 dp, the inset is
        // round(25.92) = 26 and the icon gets 44 px.
        int inset = Math.round(dp(activity, diameterDp) * 0.27f);
        image.setPadding(inset, inset, inset, inset);
        frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        frame.setContentDescription(contentDescription);
        frame.setElevation(dp(activity, 9));
        // A large camera distance flattens the perspective of any rotationX/rotationY applied to
        // the frame.
        frame.setCameraDistance(dp(activity, 3200));
        Premium3D.press(frame);
        return frame;
    }

    static LinearLayout actionButton(Activity activity, int iconRes, String label, int a, int b) {
        LinearLayout button = new LinearLayout(activity);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 11));
        button.setBackground(vibrantBg(activity, a, b, 18));
        button.setElevation(dp(activity, 7));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.WHITE);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconLp =
                new LinearLayout.LayoutParams(dp(activity, 19), dp(activity, 19));
        iconLp.rightMargin = dp(activity, 8);
        button.addView(icon, iconLp);
        // The label becomes the second child, after the icon.
        button.addView(Ui.text(activity, label, 13, Color.WHITE, true));
        // Content description repeats the label so the whole row is announced as one control.
        button.setContentDescription(label);
        Premium3D.press(button);
        return button;
    }

    /**
     * Status chip with a white icon. Active chips get the vibrant face, inactive ones the glass face.
     */
    static LinearLayout chip(Activity activity, int iconRes, String label,
                             int a, int b, boolean active) {
        LinearLayout chip = new LinearLayout(activity);
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(activity, 14), dp(activity, 9), dp(activity, 14), dp(activity, 9));
        chip.setElevation(dp(activity, active ? 6 : 2));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setColorFilter(Color.WHITE);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams iconLp =
                new LinearLayout.LayoutParams(dp(activity, 17), dp(activity, 17));
        iconLp.rightMargin = dp(activity, 7);
        // Icon must stay at index 0; setChipText reads the label from index 1.
        chip.addView(icon, iconLp);

        TextView text = Ui.text(activity, label, 12.5f, Color.WHITE, true);
        chip.addView(text);
        // Background goes through setChipStyle so the first build and later toggles produce the
        // same look.
        setChipStyle(activity, chip, a, b, active);
        Premium3D.press(chip);
        return chip;
    }

    /**
     * Replaces the background on every call, choosing the vibrant face (elevation 6 dp) when
     * active and the glass face (2 dp) otherwise.
     */
    static void setChipStyle(Activity activity, LinearLayout chip, int a, int b, boolean active) {
        chip.setBackground(active ? vibrantBg(activity, a, b, 18) : Premium3D.glassBg(activity, a, b, 18));
        chip.setElevation(dp(activity, active ? 6 : 2));
    }

    static void setChipText(LinearLayout chip, String label) {
        // Null chips or views with fewer than two children are ignored without error.
        if (chip == null || chip.getChildCount() < 2) return;
        View child = chip.getChildAt(1);
        if (child instanceof TextView) ((TextView) child).setText(label);
    }

    static TextView iconTag(Activity activity, int iconRes, String label, int a, int b) {
        TextView tag = Ui.text(activity, label, 12, Color.WHITE, true);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(dp(activity, 12), dp(activity, 7), dp(activity, 12), dp(activity, 7));
        // The icon is drawn as a left compound drawable, and the next lines tint it white and
        // space it from the text.
        tag.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        tag.setCompoundDrawablePadding(dp(activity, 6));
        tag.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
        tag.setBackground(vibrantBg(activity, a, b, 15));
        tag.setElevation(dp(activity, 5));
        Premium3D.press(tag);
        return tag;
    }

    static TextView roundGlassButton(Activity activity, String glyph, int a, int b, int diameterDp) {
        TextView button = Ui.text(activity, glyph, 20, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        // diameterDp only sets the corner radius; the caller decides the view's size, and it is
        // round only when that size is diameterDp square.
        button.setBackground(Premium3D.glassBg(activity, a, b, diameterDp / 2f));
        button.setContentDescription(glyph);
        button.setElevation(dp(activity, 5));
        Premium3D.press(button);
        return button;
    }

    static void animateIn(View view, int delay) {
        Premium3D.animateIn(view, delay);
    }

    /** A richer companion color for vibrant two-tone actions and chips. */
    static int partnerColor(int primary) {
        // Matching uses exact int equality, so a colour with altered alpha or any unlisted colour
        // falls through to PURPLE; the pairs aren't symmetric, e.g. PINK maps to ORANGE but ORANGE
        // maps to GOLD.
        if (primary == Premium3D.PINK) return Premium3D.ORANGE;
        if (primary == Premium3D.ORANGE) return Premium3D.GOLD;
        if (primary == Premium3D.GOLD) return Premium3D.ORANGE;
        if (primary == Premium3D.CYAN) return Premium3D.BLUE;
        if (primary == Premium3D.BLUE) return Premium3D.CYAN;
        if (primary == Premium3D.PURPLE) return Premium3D.PINK;
        if (primary == Premium3D.GREEN) return Premium3D.TEAL;
        if (primary == Premium3D.TEAL) return Premium3D.GREEN;
        if (primary == Premium3D.MAGENTA) return Premium3D.PURPLE;
        if (primary == ThemeColors.RED_ERROR) return Premium3D.PINK;
        return Premium3D.PURPLE;
    }
}
