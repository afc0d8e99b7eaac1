/*
 * Holds the app's colour palette and small factories that build styled views and drawables, mostly
 * by delegating to Ui, StatusUi and Premium3D and then adding gradients, strokes and padding.
 * Sizes pass through dp, so callers give density-independent values. Lookup helpers map rarity,
 * frame and category strings to colours, labels and glyphs, and each falls back to a default for
 * unknown input.
 */
package com.calvizo.ludo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CpTheme {
    /**
     * Shared palette; CpRingView also reads GOLD for its ring gradient and CYAN as its default gem
     * colour.
     */
    static final int BG = Color.rgb(11, 16, 32);
    static final int SURFACE = Color.rgb(23, 27, 43);
    static final int GOLD = Color.rgb(214, 168, 79);
    static final int GOLD_LIGHT = Color.rgb(242, 210, 136);
    static final int CYAN = Color.rgb(143, 231, 242);
    static final int RUBY = Color.rgb(217, 106, 131);
    static final int TEXT = Color.rgb(246, 241, 228);
    static final int MUTED = Color.rgb(168, 158, 145);
    static final int GREEN = Color.rgb(80, 210, 150);
    static final int PURPLE = Color.rgb(168, 85, 247);
    static final int ORANGE = Color.rgb(238, 145, 64);

    /**
     * The private constructor leaves the class with only static members.
     */
    private CpTheme() {
    }

    /**
     * Stacks a dark vertical gradient with a diagonal wash of translucent gold, ruby and cyan,
     * which draws on top because later LayerDrawable layers are painted over earlier ones.
     */
    static Drawable background(Activity activity) {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.rgb(18, 24, 45), BG, Color.rgb(8, 11, 22)});
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.argb(72, 214, 168, 79), Color.argb(22, 217, 106, 131),
                        Color.TRANSPARENT, Color.argb(30, 143, 231, 242)});
        return new LayerDrawable(new Drawable[]{base, glow});
    }

    static LinearLayout header(Activity activity, String kicker, String title, Runnable onBack) {
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(activity, 14), dp(activity, 14), dp(activity, 14), dp(activity, 8));
        FrameLayout back = StatusUi.iconCircle(activity, R.drawable.ic_arrow_back_white,
                GOLD, RUBY, 40, "Back");
        // With a null onBack, the back circle is still shown but has no click listener.
        if (onBack != null) back.setOnClickListener(v -> onBack.run());
        head.addView(back, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));
        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(activity, 12), 0, 0, 0);
        // A small, letter-spaced kicker sits above the larger bold title inside the vertical
        // column.
        TextView k = text(activity, kicker, 9f, GOLD_LIGHT, true);
        k.setLetterSpacing(0.18f);
        titles.addView(k);
        titles.addView(text(activity, title, 21f, TEXT, true));
        head.addView(titles, Ui.weight());
        return head;
    }

    static LinearLayout card(Activity activity) {
        LinearLayout c = Premium3D.card(activity, GOLD, RUBY);
        // Replaces whatever background Premium3D.card set with the glass fill at a 20 dp radius.
        c.setBackground(glass(activity, GOLD, RUBY, 20f));
        return c;
    }

    static GradientDrawable glass(Activity activity, int accentA, int accentB, float radiusDp) {
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.argb(228, 29, 35, 55), Color.argb(238, 18, 23, 39), Color.argb(246, 12, 16, 28)});
        fill.setCornerRadius(dp(activity, radiusDp));
        // The border mixes channels from both accents: red from accentA, green from accentB and a
        // fixed blue of 170, so GOLD with RUBY gives argb(145, 214, 106, 170).
        fill.setStroke(Math.max(1, dp(activity, 1)),
                Color.argb(145, Color.red(accentA), Color.green(accentB), 170));
        return fill;
    }

    static TextView text(Activity activity, String s, float size, int color) {
        return Ui.text(activity, s, size, color, false);
    }

    static TextView text(Activity activity, String s, float size, int color, boolean bold) {
        return Ui.text(activity, s, size, color, bold);
    }

    static TextView kicker(Activity activity, String s) {
        TextView t = text(activity, s, 9.5f, GOLD_LIGHT, true);
        t.setLetterSpacing(0.14f);
        return t;
    }

    static LinearLayout button(Activity activity, String label, int colorA, int colorB, int icon) {
        // A nonzero icon resource hands the whole button to StatusUi.actionButton, while 0 means a
        // text-only button built here.
        if (icon != 0) return StatusUi.actionButton(activity, icon, label, colorA, colorB);
        LinearLayout b = new LinearLayout(activity);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 12));
        b.setBackground(StatusUi.vibrantBg(activity, colorA, colorB, 18f));
        b.setElevation(dp(activity, 7));
        b.addView(text(activity, label, 13f, Color.WHITE, true));
        Premium3D.press(b);
        return b;
    }

    static TextView pill(Activity activity, String text, int color) {
        TextView v = text(activity, text, 10f, color, true);
        v.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(activity, 20));
        // The fill and border use the same hue as the text, at alpha 28 for the fill and 150 for
        // the border, which gives a tinted capsule.
        bg.setColor(Color.argb(28, Color.red(color), Color.green(color), Color.blue(color)));
        bg.setStroke(Math.max(1, dp(activity, 1)),
                Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
        v.setBackground(bg);
        return v;
    }

    static LinearLayout progress(Activity activity, int percent, int colorA, int colorB) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackground(round(Color.argb(80, 255, 255, 255), dp(activity, 5)));
        // Percent is clamped to 1..100, so 0 still shows a sliver (weights 1 and 99) and 150 fills
        // the bar (weights 100 and 0).
        int p = Math.max(1, Math.min(100, percent));
        View fill = new View(activity);
        fill.setBackground(StatusUi.vibrantBg(activity, colorA, colorB, 5f));
        bar.addView(fill, new LinearLayout.LayoutParams(0, dp(activity, 7), p));
        View rest = new View(activity);
        // An empty view with the leftover weight takes the rest of the row, so the fill's share of
        // the width is p out of 100.
        bar.addView(rest, new LinearLayout.LayoutParams(0, dp(activity, 7), 100 - p));
        return bar;
    }

    /**
     * The radius here is in raw pixels, unlike in glass, so callers convert it with dp first, as
     * progress does.
     */
    static GradientDrawable round(int color, int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(radius);
        return bg;
    }

    static int rarityColor(String rarity) {
        // The comparison ignores case, and null or any unknown rarity falls through to RUBY.
        if ("mythic".equalsIgnoreCase(rarity)) return CYAN;
        if ("legendary".equalsIgnoreCase(rarity)) return GOLD;
        if ("epic".equalsIgnoreCase(rarity)) return Color.rgb(192, 132, 252);
        return RUBY;
    }

    static int frameColor(String key) {
        if (key == null) return GOLD;
        // The checks run in order and are case-sensitive, so a key containing both words, such as
        // royal_diamond, resolves to CYAN from the first match.
        if (key.contains("diamond")) return CYAN;
        if (key.contains("royal")) return GOLD;
        if (key.contains("ruby") || key.contains("pink")) return RUBY;
        if (key.contains("cyan")) return CYAN;
        return GOLD;
    }

    static String categoryLabel(String category) {
        if ("frame".equals(category)) return "FRAMES";
        if ("badge".equals(category)) return "BADGES";
        if ("title".equals(category)) return "TITLES";
        if ("heart".equals(category)) return "HEARTS";
        if ("entry".equals(category)) return "ENTRY EFFECTS";
        if ("ring".equals(category)) return "RINGS";
        // Only the exact lowercase keys above get custom labels; any other category is upper-cased
        // with the default locale, and null becomes COSMETICS.
        return category == null ? "COSMETICS" : category.toUpperCase();
    }

    static String cosmeticGlyph(String category) {
        if ("badge".equals(category)) return "♛";
        if ("title".equals(category)) return "✦";
        if ("heart".equals(category)) return "♥";
        if ("entry".equals(category)) return "✧";
        if ("ring".equals(category)) return "◯";
        // Frames, null and unknown categories all share this fallback glyph.
        return "❖";
    }

    static int dp(Activity activity, float v) {
        return Ui.dp(activity, v);
    }
}
